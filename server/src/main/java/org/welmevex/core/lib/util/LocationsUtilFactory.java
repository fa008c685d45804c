/*
 * Eagerly creates one shared instance that hands out the same LocationsUtil each time; that
 * LocationsUtil rereads the file on every call, so sharing it keeps no stale values.
 */
package org.welmevex.core.lib.util;

public class LocationsUtilFactory {

	private static final LocationsUtilFactory instance = new LocationsUtilFactory();

	private final LocationsUtil locationsUtil = new LocationsUtil();

	public static LocationsUtilFactory getInstance() {
		return instance;
	}

	public LocationsUtil getLocationsUtil() {
		return locationsUtil;
	}

}
