package org.welmevex.services.repository.server;

import java.util.Date;
import java.util.Map;

public interface IWelmeVexRepositoryLogEntry
{

	/**
	 * The paths changed in this revision, keyed by path.
	 */
	public Map<String, IWelmeVexRepositoryLogPath> getChangedPaths();

	public String getRevision();

	public String getAuthor();

	public Date getDate();

	public String getMessage();

	public boolean hasChildren();

}
