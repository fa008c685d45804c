package org.welmevex.core.lib.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.welmevex.core.lib.configuration.WelmeVexException;

/**
 * Reads the repository locations from the Java properties file named by the system property
 * "welmevex.locations". Keys: svnRepositoryLocation, repositoryLocation, secureRepositoryLocation,
 * and "location.property" for a property of a location, e.g. svnRepositoryLocation.SVNUserName.
 * The file is read on every call. Without the system property, or without the key, the value is
 * null (not configured); a file that cannot be read gives a WelmeVexException.
 */
public class LocationsUtil {

	public static final String LOCATIONS_FILE_PROPERTY = "welmevex.locations";

	public String getSVNLocation() throws WelmeVexException {
		return getValue("svnRepositoryLocation");
	}

	public String getRepositoryLocation() throws WelmeVexException {
		return getValue("repositoryLocation");
	}

	public String getSecureRepositoryLocation() throws WelmeVexException {
		return getValue("secureRepositoryLocation");
	}

	public String getLocationPropertyValue(String location, String property) throws WelmeVexException {
		return getValue(location + "." + property);
	}

	private String getValue(String key) throws WelmeVexException {
		String fileName = System.getProperty(LOCATIONS_FILE_PROPERTY);
		if (fileName == null) {
			return null;
		}
		Properties locations = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			locations.load(in);
		} catch (IOException e) {
			throw new WelmeVexException("cannot read the locations file '" + fileName + "'", e);
		}
		return locations.getProperty(key);
	}

}
