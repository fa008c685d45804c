package org.welmevex.services.repository.server;

import java.util.Date;

/**
 * A file or directory of the repository, with its properties.
 */
public interface IWelmeVexDirEntry extends IWelmeVexElementWithProperties
{

	public String getName();

	public void setName(String name);

	public WelmeVexNodeKind getKind();

	public long getSize();

	public String getRevision();

	public Date getCreationDate();

	public String getLastAuthor();

	public String getCommitMessage();

	/**
	 * The repository URI of the entry, e.g. "http://host/path".
	 */
	public String getUrl();

	public void setUrl(String url);

	/**
	 * Returns the value of the named property, or null when the entry does not have it.
	 */
	public String getProperty(String name);

}
