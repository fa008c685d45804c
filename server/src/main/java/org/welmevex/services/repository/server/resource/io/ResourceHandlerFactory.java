/*
 * Finds the resource handler registered for a content type through the Eclipse extension registry.
 * One shared instance reads the extensions of a single extension point on first use. Each lookup
 * walks their configuration elements, compares content types ignoring case, and creates the
 * configured handler class.
 */
package org.welmevex.services.repository.server.resource.io;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ResourceHandlerFactory
{

	private static final String EXTENSION_POINT_ID = "org.welmevex.services.repository.server.resource.io";

	private static ResourceHandlerFactory _instance;
	protected IExtension[] extensions;

	private ResourceHandlerFactory()
	{
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance, and initialize finishes
	 * before that instance is returned.
	 */
	public synchronized static ResourceHandlerFactory getInstance()
	{
		if (_instance == null)
		{
			_instance = new ResourceHandlerFactory();
			_instance.initialize();
		}
		return _instance;
	}

	/**
	 * Each match creates a new handler object from the handlerClass attribute, and the first
	 * matching element wins. For example, "XML" matches an element declaring "xml". The method
	 * returns null when nothing matches.
	 */
	public IResourceHandler getResourceHandlerForContentType(String contentType)
	{
		for (IExtension element : extensions)
		{
			for (IConfigurationElement el : element.getConfigurationElements())
			{
				String currentContentType = el
						.getAttribute(IResourceHandler.PROP_CONTENT_TYPE);

				if (currentContentType.toLowerCase().equals(
						contentType.toLowerCase()))
				{
					try
					{
						return (IResourceHandler) el
								.createExecutableExtension(IResourceHandler.PROP_HANDLER_CLASS);
					}
					catch (CoreException e)
					{
						// Failures in creating the handler are rethrown unchecked, so callers need
						// not handle CoreException.
						throw new RuntimeException(e);
					}
				}
			}
		}
		return null;
	}

	protected void initialize()
	{
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Without a platform registry the array is left empty, so every later lookup returns null.
		if (registry == null)
		{
			extensions = new IExtension[0];
			return;
		}
		IExtensionPoint extensionPoint = registry
				.getExtensionPoint(EXTENSION_POINT_ID);
		extensions = extensionPoint.getExtensions();
	}

}
