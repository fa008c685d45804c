package org.welmevex.dosgi.repository.descriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The references into a model (incoming) and the models it refers to (outgoing).
 */
public class DependenciesInfo
{

	private List<IncomingReferencesInfo> incomingReferencesInfos;

	private List<OutgoingReferencesInfo> outgoingReferencesInfos;

	/**
	 * The live list: entries are added to it directly.
	 */
	public List<IncomingReferencesInfo> getIncomingReferencesInfos()
	{
		if (incomingReferencesInfos == null)
		{
			incomingReferencesInfos = new ArrayList<IncomingReferencesInfo>();
		}
		return incomingReferencesInfos;
	}

	/**
	 * The live list: entries are added to it directly.
	 */
	public List<OutgoingReferencesInfo> getOutgoingReferencesInfos()
	{
		if (outgoingReferencesInfos == null)
		{
			outgoingReferencesInfos = new ArrayList<OutgoingReferencesInfo>();
		}
		return outgoingReferencesInfos;
	}

}
