/*
 * Log entry for a repository revision that also records the preceding revision and that revision's
 * date, handing every other field to the base entry.
 */
package org.welmevex.services.repository.server.impl;

import java.util.Date;
import java.util.Map;

import org.welmevex.services.repository.server.IWelmeVexExtendedRepositoryLogEntry;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogPath;

public class WelmeVexExtendedRepositoryLogEntryImpl extends WelmeVexRepositoryLogEntryImpl
		implements IWelmeVexExtendedRepositoryLogEntry
{

	private Date previousRevisionDate;

	private String previousRevision;

	/**
	 * The base constructor takes its arguments in a different order and has no previous-revision
	 * pair, so the arguments are rearranged here; both previous values are stored unchecked and
	 * may be null.
	 */
	public WelmeVexExtendedRepositoryLogEntryImpl(
			Map<String, IWelmeVexRepositoryLogPath> changedPaths, String revision,
			String author, Date date, String previousRevision, Date previousRevisionDate, String message,
			boolean hasChildren)
	{
		super(changedPaths, revision, author, date, message, hasChildren);
		this.previousRevision = previousRevision;
		this.previousRevisionDate = previousRevisionDate;
	}

	public Date getPreviousRevisionDate()
	{
		return previousRevisionDate;
	}

	public void setPreviousRevisionDate(Date previousRevisionDate)
	{
		this.previousRevisionDate = previousRevisionDate;
	}

	public String getPreviousRevision() {
		return previousRevision;
	}

	public void setPreviousRevision(String previousRevision) {
		this.previousRevision = previousRevision;
	}


}
