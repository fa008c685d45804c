package org.welmevex.core.lib.configuration;

/**
 * Thrown when the WelmeVex configuration cannot be read.
 */
public class WelmeVexException extends Exception {

	private static final long serialVersionUID = 1L;

	public WelmeVexException(String message, Throwable cause) {
		super(message, cause);
	}

}
