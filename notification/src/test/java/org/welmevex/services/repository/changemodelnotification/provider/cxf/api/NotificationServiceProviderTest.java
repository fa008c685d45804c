/*
 * Checks that NotificationServiceProvider gives null until services are registered in a Felix
 * framework started with the Activator, then gives the very instances registered, and null again
 * once the change model service is unregistered. The number after "test" in each method name
 * orders them under NAME_ASCENDING, so the check without Felix runs before any start.
 */
package org.welmevex.services.repository.changemodelnotification.provider.cxf.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.welmevex.repositorychangemodelnotification.RepositoryChangeModelNotification;
import org.welmevex.repositorynotification.RepositoryNotification;
import org.welmevex.services.repository.changemodelnotification.provider.cxf.Activator;

// The Activator keeps its instance static: the test before start must run first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotificationServiceProviderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void test1ProviderReturnsNullBeforeStart() {
		assertNull(NotificationServiceProvider.getChangeModelNotificationService());
		assertNull(NotificationServiceProvider.getRepositoryNotificationService());
	}

	@Test(timeout = 60000)
	public void test2ProviderReturnsServicesRegisteredInFelix() throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		// Each run gets its own empty framework storage from the TemporaryFolder rule.
		config.put(Constants.FRAMEWORK_STORAGE, folder.getRoot().getPath());
		config.put("felix.systembundle.activators", Collections.singletonList(new Activator()));
		Felix felix = new Felix(config);
		felix.start();
		try {
			// The framework has started but nothing is registered yet, so both lookups still give
			// null.
			assertNull(NotificationServiceProvider.getChangeModelNotificationService());
			assertNull(NotificationServiceProvider.getRepositoryNotificationService());
			// A lambda compiles here because RepositoryChangeModelNotification has a single
			// abstract method.
			RepositoryChangeModelNotification changeModelNotification = (messageID, modelLocation, changeModelContent) -> {};
			// RepositoryNotification declares no methods, so an empty anonymous class implements
			// it.
			RepositoryNotification notification = new RepositoryNotification() {};
			ServiceRegistration<RepositoryChangeModelNotification> registration = felix.getBundleContext().registerService(RepositoryChangeModelNotification.class, changeModelNotification, null);
			felix.getBundleContext().registerService(RepositoryNotification.class, notification, null);
			assertSame(changeModelNotification, NotificationServiceProvider.getChangeModelNotificationService());
			assertSame(changeModelNotification, ChangeModelNotificationService.getService());
			assertSame(notification, NotificationServiceProvider.getRepositoryNotificationService());
			registration.unregister();
			// Only the change model service is unregistered; the repository notification stays
			// registered until felix.stop.
			assertNull(NotificationServiceProvider.getChangeModelNotificationService());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the framework running.
			felix.stop();
			felix.waitForStop(10000);
		}
	}
}
