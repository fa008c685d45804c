package org.welmevex.dosgi.repository.descriptor;

/**
 * A model that a model refers to.
 */
public class OutgoingReferencesInfo
{

	private String modelUrl;

	public String getModelUrl()
	{
		return modelUrl;
	}

	public void setModelUrl(String modelUrl)
	{
		this.modelUrl = modelUrl;
	}

}
