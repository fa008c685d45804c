package org.welmevex.services.repository.server;

import java.util.Collection;

public interface IWelmeVexElementWithProperties
{

	public Collection<IWelmeVexProperty> getProperties();

	public void setProperties(Collection<IWelmeVexProperty> properties);

	/**
	 * Returns the value of the property with this key, or null when there is none.
	 */
	public String getValueForKey(String key);

}
