package org.welmevex.services.repository.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;

/**
 * Lets a resource set read the models and metamodels stored in the repository: a URI that exists
 * in the repository is read from its latest revision, with the session given here. Other URIs are
 * left to the handlers after this one.
 */
public class WelmeVexURIHandler extends URIHandlerImpl
{

	private final IWelmeVexRepository repository;

	private final IWelmeVexSession session;

	public WelmeVexURIHandler(IWelmeVexRepository repository, IWelmeVexSession session)
	{
		this.repository = repository;
		this.session = session;
	}

	public IWelmeVexSession getSession()
	{
		return session;
	}

	/**
	 * A URI the repository cannot check, e.g. one of another scheme, counts as not stored there.
	 */
	@Override
	public boolean canHandle(URI uri)
	{
		try
		{
			return repository.exists(session, uri, "-1");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try
		{
			repository.checkOutFile(session, uri, "-1", new HashMap<String, Object>(), content);
		}
		catch (RepositoryAuthentificationException e)
		{
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		catch (NonExistingResourceException e)
		{
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		return new ByteArrayInputStream(content.toByteArray());
	}

}
