/*
 * Bundle activator that, on start, opens OSGi service trackers for the two notification interfaces
 * and keeps itself in a static field so other code can ask it for whichever matching service is
 * currently registered. start must run before the getters are used, and stop closes both trackers.
 */
package org.welmevex.services.repository.changemodelnotification.provider.cxf;

import org.welmevex.repositorychangemodelnotification.RepositoryChangeModelNotification;
import org.welmevex.repositorynotification.RepositoryNotification;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	// The shared instance
	private static Activator plugin;
	
	/**
	 * With a null customizer the tracker follows every registered service under this interface
	 * name, unchanged.
	 */
	private ServiceTracker<RepositoryNotification, RepositoryNotification> notificationServiceTracker;
	
	private ServiceTracker<RepositoryChangeModelNotification, RepositoryChangeModelNotification> changeModelNotificationServiceTracker;

	public void start(BundleContext context) throws Exception {
		plugin = this;
		notificationServiceTracker = new ServiceTracker<RepositoryNotification, RepositoryNotification>(
				context, RepositoryNotification.class, null);
		changeModelNotificationServiceTracker = new ServiceTracker<RepositoryChangeModelNotification, RepositoryChangeModelNotification>(
				context, RepositoryChangeModelNotification.class, null);
		// Tracking only begins on open; before it getService returns null.
		notificationServiceTracker.open();
		changeModelNotificationServiceTracker.open();
	}

	public void stop(BundleContext context) throws Exception {
		if (notificationServiceTracker != null) {
			notificationServiceTracker.close();
		}
		if (changeModelNotificationServiceTracker != null) {
			changeModelNotificationServiceTracker.close();
		}
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns one tracked service or null if none is registered; closed trackers also yield null.
	 */
	public RepositoryNotification getRepositoryNotificationService() {
		return notificationServiceTracker.getService();
	}
	
	public RepositoryChangeModelNotification getChangeModelNotificationService() {
		return changeModelNotificationServiceTracker.getService();
	}
}
