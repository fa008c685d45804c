package org.welmevex.dosgi.repository.descriptor;

/**
 * The session's user is unknown, gave a wrong password or lacks the rights for the operation.
 */
public class RepositoryAuthentificationException extends Exception
{

	private static final long serialVersionUID = 1L;

	public RepositoryAuthentificationException(String message)
	{
		super(message);
	}

	public RepositoryAuthentificationException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
