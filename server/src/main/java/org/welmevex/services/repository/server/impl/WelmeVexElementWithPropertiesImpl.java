/*
 * Holds a collection of key/value properties and looks up a value by key with a linear scan.
 */
package org.welmevex.services.repository.server.impl;

import java.util.Collection;

import org.welmevex.services.repository.server.IWelmeVexElementWithProperties;
import org.welmevex.services.repository.server.IWelmeVexProperty;

public class WelmeVexElementWithPropertiesImpl implements IWelmeVexElementWithProperties
{

	private Collection<IWelmeVexProperty> properties;

	public Collection<IWelmeVexProperty> getProperties()
	{
		return properties;
	}

	public void setProperties(Collection<IWelmeVexProperty> properties)
	{
		this.properties = properties;
	}

	/**
	 * Returns the value of the first property whose key equals the given key, so a duplicate key
	 * later in the collection is never reached; null means no collection was set or no key
	 * matched.
	 */
	public String getValueForKey(String key)
	{
		if (properties != null)
		{
			for (IWelmeVexProperty property : properties)
			{
				if (key.equals(property.getKey()))
				{
					return property.getValue();
				}
			}
		}
		return null;
	}

}
