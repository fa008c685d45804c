/*
 * Static helpers that compare parts of an EMF URI with expected values, where a null expectation
 * matches only a URI lacking that part.
 */
package org.welmevex.services.repository.server.common;

import org.eclipse.emf.common.util.URI;

public class RepositoryUtil {

	public static boolean fileExtensionEquals(URI uri, String fileExtension) {

		if (fileExtension == null) {
			if (uri.fileExtension() == null) {
				return true;
			} else {
				return false;
			}
		}


		return fileExtension.equals(uri.fileExtension());

	}


	public static boolean authorityEquals(URI uri, String authority) {

		if (authority == null) {
			if (uri.authority() == null) {
				return true;
			} else {
				return false;
			}
		}


		return authority.equals(uri.authority());

	}

	public static boolean uriStartsWith(URI uri, String start) {
		return uri.toString().startsWith(start);
	}

	public static boolean isPathMapURI(URI uri) {
		return "pathmap".equals(uri.scheme());
	}


	/**
	 * True if any entry matches; an empty array gives false, and a null entry matches URIs without
	 * an authority.
	 */
	public static boolean authorityIsIn(URI uri, String[] authorities) {
		for (String authority : authorities) {
			if (authorityEquals(uri, authority)) {
				return true;
			}

		}

		return false;
	}


}
