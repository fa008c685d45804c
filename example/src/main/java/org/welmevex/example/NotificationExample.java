package org.welmevex.example;

import java.io.Closeable;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.cxf.attachment.ByteDataSource;
import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;
import org.welmevex.repositorychangemodelnotification.RepositoryChangeModelNotification;
import org.welmevex.repositorychangemodelnotification.RepositoryChangeModelNotification_Service;
import org.welmevex.services.repository.changemodelnotification.provider.cxf.Activator;
import org.welmevex.services.repository.changemodelnotification.provider.cxf.api.NotificationServiceProvider;

/**
 * Starts Felix with the Activator, registers the JMS client port as the change model notification
 * service and sends one notification through NotificationServiceProvider. The server (and its
 * broker on localhost:61616) must be running; it prints the notification.
 */
public class NotificationExample {

	public static void main(String[] args) throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put("felix.systembundle.activators", Collections.singletonList(new Activator()));
		Felix felix = new Felix(config);
		felix.start();
		RepositoryChangeModelNotification port = new RepositoryChangeModelNotification_Service().getRepositoryChangeModelNotificationSOAP();
		felix.getBundleContext().registerService(RepositoryChangeModelNotification.class, port, null);

		NotificationServiceProvider.getChangeModelNotificationService().commitChangeModel("example-1",
				"http://localhost/models/example.xmi", new DataHandler(new ByteDataSource("<change/>".getBytes(), "text/xml")));
		System.out.println("Notification sent");

		felix.stop();
		felix.waitForStop(10000);
		// Closes the port's JMS connection, so the program ends.
		((Closeable) port).close();
	}
}
