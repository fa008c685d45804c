/*
 * One key and value pair from an element's property collection.
 */
package org.welmevex.services.repository.server;

public interface IWelmeVexProperty
{

	public String getKey();

	public String getValue();

}
