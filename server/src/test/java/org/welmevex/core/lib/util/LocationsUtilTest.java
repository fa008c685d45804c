/*
 * Checks that LocationsUtil reads the properties file named by a system property on every call, so
 * a rewritten file is seen without any reload. A second test checks that a path to a missing file
 * raises WelmeVexException.
 */
package org.welmevex.core.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.welmevex.core.lib.configuration.WelmeVexException;

public class LocationsUtilTest {

	private final LocationsUtil locationsUtil = LocationsUtilFactory.getInstance().getLocationsUtil();

	@After
	public void clearProperty() {
		// Clears the path after each test so that one test's file does not leak into the other
		// test or into later tests in the same JVM.
		System.clearProperty(LocationsUtil.LOCATIONS_FILE_PROPERTY);
	}

	@Test
	public void readsTheFileNamedByTheSystemPropertyOnEveryCall() throws Exception {
		File file = File.createTempFile("locations", ".properties");
		file.deleteOnExit();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("svnRepositoryLocation=file:///tmp/repo\nsvnRepositoryLocation.SVNUserName=alice\n");
		}
		System.setProperty(LocationsUtil.LOCATIONS_FILE_PROPERTY, file.getPath());
		assertEquals("file:///tmp/repo", locationsUtil.getSVNLocation());
		// Expects a location's property to be found under the key made of the location name, a dot
		// and the property name.
		assertEquals("alice", locationsUtil.getLocationPropertyValue("svnRepositoryLocation", "SVNUserName"));
		// The file has no key for the repository location, so null is expected.
		assertNull(locationsUtil.getRepositoryLocation());

		// The same file is rewritten, and the next call must return the new value.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("svnRepositoryLocation=file:///tmp/other\n");
		}
		assertEquals("file:///tmp/other", locationsUtil.getSVNLocation());
	}

	@Test(expected = WelmeVexException.class)
	public void aMissingFileIsAnError() throws Exception {
		System.setProperty(LocationsUtil.LOCATIONS_FILE_PROPERTY, new File("no-such-dir", "locations.properties").getPath());
		locationsUtil.getSVNLocation();
	}

}
