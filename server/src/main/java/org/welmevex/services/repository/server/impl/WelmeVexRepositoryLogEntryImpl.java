/*
 * Mutable record of one repository log entry: revision, author, date, message, the changed paths
 * keyed by string, and a flag saying whether the entry has child entries. Values come from the
 * constructor or the setters and are returned exactly as stored, with no validation.
 */
package org.welmevex.services.repository.server.impl;

import java.util.Date;
import java.util.Map;

import org.welmevex.services.repository.server.IWelmeVexRepositoryLogEntry;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogPath;

public class WelmeVexRepositoryLogEntryImpl implements IWelmeVexRepositoryLogEntry
{

	/**
	 * Kept by reference, so later changes the caller makes to the map show through
	 * getChangedPaths.
	 */
	private Map<String, IWelmeVexRepositoryLogPath> changedPaths;

	private Date date;

	private String revision;

	private String author;

	private String message;

	private boolean myHasChildren;

	/**
	 * All six values are stored as passed, so a null author, date or message is returned as null.
	 */
	public WelmeVexRepositoryLogEntryImpl(
			Map<String, IWelmeVexRepositoryLogPath> changedPaths, String revision,
			String author, Date date, String message, boolean hasChildren)
	{
		super();
		this.changedPaths = changedPaths;
		this.date = date;
		this.revision = revision;
		this.author = author;
		this.message = message;
		this.myHasChildren = hasChildren;
	}

	/**
	 * Reports only the stored flag; it does not look at changedPaths.
	 */
	public boolean hasChildren()
	{
		return myHasChildren;
	}

	public void setHasChildren(boolean hasChildren)
	{
		this.myHasChildren = hasChildren;
	}
	
	public String getAuthor()
	{
		return author;
	}

	public Map<String, IWelmeVexRepositoryLogPath> getChangedPaths()
	{
		return changedPaths;
	}

	public Date getDate()
	{
		return date;
	}

	public String getMessage()
	{
		return message;
	}

	public String getRevision()
	{
		return revision;
	}

	public void setAuthor(String author)
	{
		this.author = author;

	}

	public void setDate(Date date)
	{
		this.date = date;

	}

	public void setMessage(String message)
	{
		this.message = message;

	}

	public void setRevision(String revision)
	{
		this.revision = revision;
	}

}
