/*
 * Checked exception with no message or cause; callers learn only its type.
 */
package org.welmevex.dosgi.repository.descriptor;

public class InvalidValueException extends Exception
{

	private static final long serialVersionUID = 1L;

}
