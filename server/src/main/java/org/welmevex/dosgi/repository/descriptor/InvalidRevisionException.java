/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package org.welmevex.dosgi.repository.descriptor;

public class InvalidRevisionException extends Exception
{

	private static final long serialVersionUID = 1L;

}
