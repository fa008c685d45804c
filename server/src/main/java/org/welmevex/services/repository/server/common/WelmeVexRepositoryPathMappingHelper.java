/*
 * Turns repository path URIs, possibly percent-encoded twice, into plain slash-rooted paths.
 */
package org.welmevex.services.repository.server.common;

import org.eclipse.emf.common.util.URI;

public class WelmeVexRepositoryPathMappingHelper {

	private WelmeVexRepositoryPathMappingHelper (){}

	/*
	 * for example converting path from http%253A%252F%252Ftest.example%252Fpathmap0.ecoremappingmodel to /test.example/pathmap0.ecoremappingmodel
	 */
	public static String normalizePathfromURIString(String pathUri)
	{
		// the path may be encoded twice
		pathUri = URI.decode(URI.decode(pathUri));
		if (pathUri.equals("http:/")) {
			return "/";
		}
		
		if (pathUri.startsWith("http:/"))
		{
			return pathUri.substring("http:/".length(), pathUri.length());
		}
		
		return pathUri;
	}

	public static String normalizePathfromURI(URI pathUri)
	{
		return normalizePathfromURIString(pathUri.toString());
	}
}
