/*
 * Checked exception with no message or cause; its type alone signals the failure.
 */
package org.welmevex.dosgi.repository.descriptor;

public class InvalidServiceDescriptionException extends Exception
{

	private static final long serialVersionUID = 1L;

}
