/*
 * Mutable record of one changed path in a log entry: the path, the kind of change, and the source
 * path and revision of a copy. Every field starts null and is set only through its setter, since
 * no constructor takes values.
 */
package org.welmevex.services.repository.server.impl;

import org.welmevex.services.repository.server.IWelmeVexRepositoryLogPath;
import org.welmevex.services.repository.server.WelmeVexRepositoryNodeChangeType;

public class WelmeVexRepositoryLogPathImpl implements IWelmeVexRepositoryLogPath
{

	private WelmeVexRepositoryNodeChangeType action;

	/**
	 * Nothing ties the copy source fields to a particular action value, and they stay null unless
	 * set.
	 */
	private String copiedFromPath;

	private String copiedFromRevision;

	private String path;

	public WelmeVexRepositoryNodeChangeType getAction()
	{
		return action;
	}

	public String getCopiedFromPath()
	{
		return copiedFromPath;
	}

	public String getCopiedFromRevision()
	{
		return copiedFromRevision;
	}

	public String getPath()
	{
		return path;
	}

	public void setAction(WelmeVexRepositoryNodeChangeType action)
	{
		this.action = action;

	}

	public void setCopiedFromPath(String copiedFromPath)
	{
		this.copiedFromPath = copiedFromPath;

	}

	public void setCopiedFromRevision(String copiedFromRevision)
	{
		this.copiedFromRevision = copiedFromRevision;

	}

	public void setPath(String path)
	{
		this.path = path;

	}

}
