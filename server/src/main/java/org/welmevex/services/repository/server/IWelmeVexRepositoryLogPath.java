/*
 * One path changed in a revision, with its change action and, where set, the path and revision it
 * was copied from.
 */
package org.welmevex.services.repository.server;

public interface IWelmeVexRepositoryLogPath
{

	public String getPath();

	public void setPath(String path);

	public WelmeVexRepositoryNodeChangeType getAction();

	public void setAction(WelmeVexRepositoryNodeChangeType action);

	public String getCopiedFromPath();

	public void setCopiedFromPath(String copiedFromPath);

	public String getCopiedFromRevision();

	public void setCopiedFromRevision(String copiedFromRevision);

}
