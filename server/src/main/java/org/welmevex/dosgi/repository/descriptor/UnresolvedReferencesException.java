/*
 * Checked exception with no message or cause, since it declares no constructors.
 */
package org.welmevex.dosgi.repository.descriptor;

public class UnresolvedReferencesException extends Exception
{

	private static final long serialVersionUID = 1L;

}
