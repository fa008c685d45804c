/*
 * Gives code without a bundle context static access to the notification services held by the
 * activator's trackers.
 */
package org.welmevex.services.repository.changemodelnotification.provider.cxf.api;

import org.welmevex.repositorychangemodelnotification.RepositoryChangeModelNotification;
import org.welmevex.repositorynotification.RepositoryNotification;
import org.welmevex.services.repository.changemodelnotification.provider.cxf.Activator;

public class NotificationServiceProvider {

	public static RepositoryChangeModelNotification getChangeModelNotificationService() {
		Activator activator = Activator.getDefault();
		// Null before the bundle's start has run, in which case no service can be looked up and
		// null is returned.
		if (activator == null)
			return null;
		else
			return activator.getChangeModelNotificationService();
	}
	
	public static RepositoryNotification getRepositoryNotificationService() {
		Activator activator = Activator.getDefault();
		if (activator == null)
			return null;
		else
			return activator.getRepositoryNotificationService();
	}
}
