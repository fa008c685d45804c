/*
 * Checked exception whose only content is the message passed to its constructor.
 */
package org.welmevex.dosgi.repository.descriptor;

public class NonExistingResourceException extends Exception
{

	private static final long serialVersionUID = 1L;

	public NonExistingResourceException(String message)
	{
		super(message);
	}

}
