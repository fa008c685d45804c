package org.welmevex.dosgi.repository.descriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a service published in the repository's status model; the entry
 * "effectiveServiceAddress" gives its location.
 */
public class ServiceProperties
{

	private String serviceInterface;

	private String serviceName;

	private List<MapEntry> entries;

	public String getServiceInterface()
	{
		return serviceInterface;
	}

	public void setServiceInterface(String serviceInterface)
	{
		this.serviceInterface = serviceInterface;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * The live list: entries are added to it directly.
	 */
	public List<MapEntry> getEntries()
	{
		if (entries == null)
		{
			entries = new ArrayList<MapEntry>();
		}
		return entries;
	}

}
