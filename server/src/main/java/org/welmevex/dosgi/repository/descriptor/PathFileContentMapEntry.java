package org.welmevex.dosgi.repository.descriptor;

import javax.activation.DataHandler;

/**
 * A file of a commit: its repository path and its content.
 */
public class PathFileContentMapEntry
{

	private String path;

	private DataHandler fileContent;

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public DataHandler getFileContent()
	{
		return fileContent;
	}

	public void setFileContent(DataHandler fileContent)
	{
		this.fileContent = fileContent;
	}

}
