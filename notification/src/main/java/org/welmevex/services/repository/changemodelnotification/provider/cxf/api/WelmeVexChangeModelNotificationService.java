/*
 * Subclass of the notification implementation exposed under the RepositoryChangeModelNotification
 * service name, whose commit operation only prints its arguments to standard output.
 */
package org.welmevex.services.repository.changemodelnotification.provider.cxf.api;

import javax.activation.DataHandler;
import javax.jws.WebService;

import org.welmevex.repositorychangemodelnotification.RepositoryChangeModelNotificationImpl;

@WebService(serviceName = "RepositoryChangeModelNotification", portName = "RepositoryChangeModelNotificationSOAP")
public class WelmeVexChangeModelNotificationService extends
		RepositoryChangeModelNotificationImpl {
	
	@Override
	public void commitChangeModel(String messageID, String modelUri,
			DataHandler changeModelContent) {
		System.out.println(messageID);
		System.out.println(modelUri);
		// println calls the DataHandler's toString, so the change-model content itself is never
		// read here.
		System.out.println(changeModelContent);
	}
	
}
