/*
 * Static accessor that returns the change-model notification service held by the Activator's
 * default instance.
 */
package org.welmevex.services.repository.changemodelnotification.provider.cxf.api;

import org.welmevex.repositorychangemodelnotification.RepositoryChangeModelNotification;
import org.welmevex.services.repository.changemodelnotification.provider.cxf.Activator;

public class ChangeModelNotificationService {
	public static RepositoryChangeModelNotification getService() {
		return Activator.getDefault().getChangeModelNotificationService();
	}
}
