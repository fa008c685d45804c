package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;

import org.eclipse.emf.common.util.URI;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.MapEntry;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.ServiceProperties;
import org.welmevex.services.repository.server.IWelmeVexRepositoryListener;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.common.AccessManager;

import status.Service;
import status.StatusModel;

public class ServicesAndListenersTest extends RepositoryTestSupport {

	@Test
	public void publishesServicesInStatusModel() throws Exception {
		// Taken before any publish: the repository was opened earlier in openRepository, so its
		// startup must be at or below this, while each service's startup must be at or above it.
		long before = System.currentTimeMillis();
		assertTrue(repository.publishService(ADMIN, service("IFoo", "foo", "http://localhost:8080/foo")));
		// A second service for the same interface is also accepted, yet the assertions below
		// expect one entry holding the first name and address, foo and its URL.
		assertTrue(repository.publishService(ADMIN, service("IFoo", "foo2", "http://localhost:8080/foo2")));
		StatusModel status = repository.getStatusModel(ADMIN);
		assertTrue(status.getStartup() > 0 && status.getStartup() <= before);
		// Both locations come from the locations.properties that openRepository wrote.
		assertEquals("http://localhost/repository", status.getLocation());
		assertEquals("https://localhost/repository", status.getSecureLocation());
		assertEquals(1, status.getServices().size());
		Service service = status.getServices().get(0);
		// Comparing one list of four values shows every mismatch in a single failure message; the
		// last value is the startup check turned into a boolean.
		assertEquals(Arrays.asList("IFoo", "foo", "http://localhost:8080/foo", true), Arrays.asList(service.getInterface(), service.getName(), service.getLocation(), service.getStartup() >= before));

		// The service is matched by interface alone, with name and address null; once it is gone,
		// the same call at the next check returns false.
		assertTrue(repository.unpublishService(ADMIN, service("IFoo", null, null)));
		assertTrue(repository.getStatusModel(ADMIN).getServices().isEmpty());
		assertFalse(repository.unpublishService(ADMIN, service("IFoo", null, null)));
		// a wrong password, and a user who may only read the status model, change nothing
		IWelmeVexSession reader = addUser("statusReader", "pw", ".*/current\\.status", AccessManager.READ);
		// The rule's pattern and READ mask let this user read the status model.
		assertTrue(repository.getStatusModel(reader).getServices().isEmpty());
		// Each session must throw RepositoryAuthentificationException; fail() is reached only if
		// publishService returns normally.
		for (IWelmeVexSession session : Arrays.asList(session("Admin", "wrong"), reader)) {
			try {
				repository.publishService(session, service("IBar", "bar", null));
				fail();
			} catch (RepositoryAuthentificationException e) {
			}
		}
		// Neither rejected call may have left an entry behind.
		assertTrue(repository.getStatusModel(ADMIN).getServices().isEmpty());
	}

	@Test
	public void listenersHearModelEventsWithTheUriAskedFor() throws Exception {
		final List<String> events = new ArrayList<String>();
		IWelmeVexRepositoryListener listener = new IWelmeVexRepositoryListener() {
			public void createModel(URI modelUri, IWelmeVexSession session) {
				add("create ", modelUri);
			}
			public void updateModel(URI modelUri, IWelmeVexSession session) {
				add("update ", modelUri);
			}
			public void deleteModel(URI modelUri, IWelmeVexSession session) {
				add("delete ", modelUri);
			}
			public void commitChangeModelNotification(String messageID, URI modelUri, DataHandler content) {
			}
			// Filtering the system URIs keeps the expected list to the four file events whatever
			// else is created during the test.
			private void add(String event, URI modelUri) {
				// the system models (users, locks) are created on first use
				if (!modelUri.toString().startsWith("http://www.welmevex.org/system/")) {
					events.add(event + modelUri);
				}
			}
		};
		assertTrue(repository.addWelmeVexRepositoryListener(listener));
		// Registering the same listener again returns false; a second registration would record
		// each event twice.
		assertFalse(repository.addWelmeVexRepositoryListener(listener));
		createFile("http://localhost/ev/a.txt", "A");
		// A check-in over an existing file is reported as an update, not a create.
		repository.checkInFile(ADMIN, URI.createURI("http://localhost/ev/a.txt"), new ByteArrayInputStream("B".getBytes()), "update", new OptionsMap());
		// a folder needed where the file stands: the content goes to a.txt_dir, the event names the URI asked for
		createFile("http://localhost/ev/a.txt/c.txt", "C");
		repository.delete(ADMIN, URI.createURI("http://localhost/ev/a.txt"), "delete", "-1");
		assertEquals(Arrays.asList("create http://localhost/ev/a.txt", "update http://localhost/ev/a.txt", "create http://localhost/ev/a.txt/c.txt", "delete http://localhost/ev/a.txt"), events);

		// After removal the listener hears nothing more, so the list keeps its four events after
		// b.txt is created.
		assertTrue(repository.removeWelmeVexRepositoryListener(listener));
		assertFalse(repository.removeWelmeVexRepositoryListener(listener));
		createFile("http://localhost/ev/b.txt", "B");
		assertEquals(4, events.size());
	}

	/**
	 * Builds the properties with one effectiveServiceAddress entry, whose value may be null as in
	 * the unpublish and rejected calls.
	 */
	private static ServiceProperties service(String serviceInterface, String name, String address) {
		ServiceProperties properties = new ServiceProperties();
		properties.setServiceInterface(serviceInterface);
		properties.setServiceName(name);
		MapEntry entry = new MapEntry();
		entry.setKey("effectiveServiceAddress");
		entry.setValue(address);
		properties.getEntries().add(entry);
		return properties;
	}
}
