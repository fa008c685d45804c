package org.welmevex.dosgi.repository.descriptor;

/**
 * Unchecked failure of a repository operation, usually wrapping the exception that caused it.
 */
public class RepositoryRuntimeException extends RuntimeException
{

	private static final long serialVersionUID = 1L;

	public RepositoryRuntimeException()
	{
		super();
	}

	public RepositoryRuntimeException(String message)
	{
		super(message);
	}

	public RepositoryRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
