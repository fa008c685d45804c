package org.welmevex.dosgi.repository.descriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a repository operation, e.g. "Content-Type".
 */
public class OptionsMap
{

	private List<OptionMapEntry> mapEntry;

	/**
	 * The live list: entries are added to it directly.
	 */
	public List<OptionMapEntry> getMapEntry()
	{
		if (mapEntry == null)
		{
			mapEntry = new ArrayList<OptionMapEntry>();
		}
		return mapEntry;
	}

}
