package org.welmevex.services.repository.server.resource.io;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public interface IResourceHandler
{
	/**
	 * Attribute names that ResourceHandlerFactory reads from each extension element: the handler
	 * class to instantiate and the content type it serves.
	 */
	static final String PROP_HANDLER_CLASS = "handlerClass";
	static final String PROP_CONTENT_TYPE = "contentType";
	
	/**
	 * This method is responsible to initialize the resource set. This may involve various tasks like putting resource factories in registry,
	 * putting a package registry in place etc.
	 * @param resourceSet - the resource set
	 */
	public void initResourceSet(ResourceSet resourceSet);
	
	public Resource.Factory createResourceFactory(); 
	
}
