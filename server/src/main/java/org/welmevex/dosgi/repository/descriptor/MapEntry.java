/*
 * Mutable pair of a String key and an untyped value, both null until set.
 */
package org.welmevex.dosgi.repository.descriptor;

public class MapEntry
{

	private String key;

	private Object value;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

}
