/*
 * Checked exception with no message or cause; only its type tells the failure.
 */
package org.welmevex.dosgi.repository.descriptor;

public class LockedException extends Exception
{

	private static final long serialVersionUID = 1L;

}
