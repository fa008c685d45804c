package org.welmevex.services.repository.server;

import java.util.Date;

/**
 * Log entry that also carries the revision before this one and that revision's date (null for
 * the first revision).
 */
public interface IWelmeVexExtendedRepositoryLogEntry extends IWelmeVexRepositoryLogEntry
{

	public String getPreviousRevision();

	public Date getPreviousRevisionDate();

}
