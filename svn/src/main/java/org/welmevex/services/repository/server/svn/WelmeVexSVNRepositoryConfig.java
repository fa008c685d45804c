/*
 * Supplies the SVN repository location and credentials from the location configuration obtained
 * through LocationsUtilFactory, and registers SVNKit's protocol factories once per class loader,
 * so that SVNRepositoryFactory can open repositories by URL.
 */
package org.welmevex.services.repository.server.svn;

import org.welmevex.core.lib.configuration.WelmeVexException;
import org.welmevex.core.lib.util.LocationsUtilFactory;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;

public class WelmeVexSVNRepositoryConfig {

	/**
	 * Overwritten on every getSvnRepositoryLocation call; its value is only ever returned straight
	 * away.
	 */
	private static String welmevexSvnRepositoryLocation;
	/**
	 * Guards setupRepository so the protocol factories are registered only on its first call.
	 */
	private static boolean isSetup = false;

	public static String getSvnRepositoryLocation() throws WelmeVexException {
		welmevexSvnRepositoryLocation = LocationsUtilFactory.getInstance()
				.getLocationsUtil().getSVNLocation();
		return welmevexSvnRepositoryLocation;
	}

	public static String getSvnUserName() throws WelmeVexException {
		// Both credentials are properties of the "svnRepositoryLocation" entry, read afresh on
		// each call.
		return LocationsUtilFactory.getInstance().getLocationsUtil()
				.getLocationPropertyValue("svnRepositoryLocation",
						"SVNUserName");
	}

	public static String getSvnPassword() throws WelmeVexException {
		return LocationsUtilFactory.getInstance().getLocationsUtil()
				.getLocationPropertyValue("svnRepositoryLocation",
						"SVNPassword");
	}

	public static void setupRepository() {
		if (!isSetup) {
			DAVRepositoryFactory.setup();
			SVNRepositoryFactoryImpl.setup();
			FSRepositoryFactory.setup();
			isSetup = true;
		}
	}

}
