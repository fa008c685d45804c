package org.welmevex.services.repository.server;

/**
 * The caller of a repository operation. Its properties carry the user, e.g. the keys "username"
 * and "password".
 */
public interface IWelmeVexSession extends IWelmeVexElementWithProperties
{

	public String getId();

	public void setId(String id);

	public IWelmeVexSession getContext();

	public void setContext(IWelmeVexSession context);

}
