/*
 * Mutable pair of an option name and an untyped value, both null until set; with no equals of its
 * own, entries compare by identity.
 */
package org.welmevex.dosgi.repository.descriptor;

public class OptionMapEntry
{

	private String optionName;

	private Object optionValue;

	public String getOptionName()
	{
		return optionName;
	}

	public void setOptionName(String optionName)
	{
		this.optionName = optionName;
	}

	public Object getOptionValue()
	{
		return optionValue;
	}

	public void setOptionValue(Object optionValue)
	{
		this.optionValue = optionValue;
	}

}
