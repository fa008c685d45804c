/*
 * Holds three strings, each null until set, with equality and hashing over all three, so equal
 * infos count once in a hash-based set.
 */
package org.welmevex.dosgi.repository.descriptor;

import java.util.Objects;

/**
 * An object that refers to a model or to an object of it. Two infos with the same fields are
 * equal.
 */
public class IncomingReferencesInfo
{

	private String referencingObjectUri;

	private String objectTypeUri;

	private String objectName;

	public String getReferencingObjectUri()
	{
		return referencingObjectUri;
	}

	public void setReferencingObjectUri(String referencingObjectUri)
	{
		this.referencingObjectUri = referencingObjectUri;
	}

	public String getObjectTypeUri()
	{
		return objectTypeUri;
	}

	public void setObjectTypeUri(String objectTypeUri)
	{
		this.objectTypeUri = objectTypeUri;
	}

	public String getObjectName()
	{
		return objectName;
	}

	public void setObjectName(String objectName)
	{
		this.objectName = objectName;
	}

	@Override
	public boolean equals(Object object)
	{
		// instanceof also rejects null and accepts instances of subclasses.
		if (!(object instanceof IncomingReferencesInfo))
		{
			return false;
		}
		IncomingReferencesInfo other = (IncomingReferencesInfo) object;
		// Objects.equals treats two null fields as equal.
		return Objects.equals(referencingObjectUri, other.referencingObjectUri)
				&& Objects.equals(objectTypeUri, other.objectTypeUri)
				&& Objects.equals(objectName, other.objectName);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields that equals compares; changing a field after the info is
		// put in a HashSet makes it unfindable there.
		return Objects.hash(referencingObjectUri, objectTypeUri, objectName);
	}

}
