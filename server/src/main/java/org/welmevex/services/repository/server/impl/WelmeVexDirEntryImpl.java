package org.welmevex.services.repository.server.impl;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.emf.common.util.URI;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.IWelmeVexProperty;
import org.welmevex.services.repository.server.WelmeVexNodeKind;

/**
 * Directory entry whose properties are kept as an element with properties. Subclasses fill the
 * fields from the entries of the underlying store.
 */
public class WelmeVexDirEntryImpl extends WelmeVexElementWithPropertiesImpl implements IWelmeVexDirEntry
{

	protected String name;

	protected WelmeVexNodeKind kind;

	protected long size;

	protected String revision;

	protected Date creationDate;

	protected String lastAuthor;

	protected String commitMessage;

	protected String url;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WelmeVexNodeKind getKind()
	{
		return kind;
	}

	public long getSize()
	{
		return size;
	}

	public String getRevision()
	{
		return revision;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public String getLastAuthor()
	{
		return lastAuthor;
	}

	public String getCommitMessage()
	{
		return commitMessage;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getProperty(String name)
	{
		return getValueForKey(name);
	}

	/**
	 * Adds a property; a key that is already there keeps its first value for getProperty.
	 */
	public void addProperty(final String key, final String value)
	{
		if (getProperties() == null)
		{
			setProperties(new ArrayList<IWelmeVexProperty>());
		}
		getProperties().add(new IWelmeVexProperty()
		{
			public String getKey()
			{
				return key;
			}

			public String getValue()
			{
				return value;
			}
		});
	}

	/**
	 * Turns the URL of a node in the store into its repository URI, the reverse of
	 * WelmeVexRepositoryPathMappingHelper: with the repository at the path "/repo",
	 * "file:///repo/host/path" gives "http://host/path" and the repository root gives "http:/".
	 * The URL may be encoded; the segments of the result are encoded once.
	 */
	protected static String convertSVNURLtoWelmeVexURL(String svnUrl, String repositoryLocationPath) throws MalformedURLException
	{
		String decodedUrl = URI.decode(svnUrl);
		int authorityStart = decodedUrl.indexOf("://");
		int pathStart = authorityStart < 0 ? -1 : decodedUrl.indexOf('/', authorityStart + 3);
		String path = pathStart < 0 ? "" : decodedUrl.substring(pathStart);
		if (authorityStart < 0 || !path.startsWith(repositoryLocationPath))
		{
			throw new MalformedURLException("'" + svnUrl + "' is not inside the repository at '" + repositoryLocationPath + "'");
		}
		String welmeVexUrl = "http:/";
		for (String segment : path.substring(repositoryLocationPath.length()).split("/"))
		{
			if (!segment.isEmpty())
			{
				welmeVexUrl += "/" + URI.encodeSegment(segment, false);
			}
		}
		return welmeVexUrl;
	}

}
