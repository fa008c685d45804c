/*
 * Tests committing a serialized EMF change description against a stored Ecore model: the
 * repository must apply it, check in the result and notify registered listeners. A listener
 * registered once for the whole class appends every commit notification to the shared notified
 * list, which each test that counts notifications clears before it commits. Models are built with
 * storeEcore, raw change descriptions are wrapped by description and sent by commit, and await
 * polls the head revision until the applied change shows up.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.ChangePackage;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.services.repository.server.IWelmeVexRepositoryListener;
import org.welmevex.services.repository.server.IWelmeVexSession;

public class ChangeModelCommitTest extends RepositoryTestSupport {

	/**
	 * Static because the static listener writes to it; it keeps entries across tests, so a test
	 * must clear it before relying on its size.
	 */
	private static final List<String> notified = new ArrayList<String>();

	@BeforeClass
	public static void listen() {
		// Only commit notifications are recorded; create, update and delete callbacks are ignored.
		repository.addWelmeVexRepositoryListener(new IWelmeVexRepositoryListener() {
			public void createModel(URI modelUri, IWelmeVexSession session) {
			}
			public void updateModel(URI modelUri, IWelmeVexSession session) {
			}
			public void deleteModel(URI modelUri, IWelmeVexSession session) {
			}
			// Records "messageID uri content" with the content read as UTF-8; if reading fails the
			// exception text is recorded instead, so the test's assertion message shows the cause.
			public void commitChangeModelNotification(String messageID, URI modelUri, DataHandler content) {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					content.writeTo(out);
					notified.add(messageID + " " + modelUri + " " + out.toString("UTF-8"));
				} catch (Exception e) {
					notified.add(e.toString());
				}
			}
		});
	}

	@Test
	public void appliesRecordedChangeAndNotifies() throws Exception {
		// The stored model holds one class, Foo.
		String model = storeEcore("m", "Foo");
		// the client records its change on a copy of the stored model
		ResourceSet client = new ResourceSetImpl();
		// The "*" key maps every extension to XMI, so both the .ecore copy and change.xmi load and
		// save as XMI.
		client.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		Resource copy = client.createResource(URI.createURI(model));
		// Loads the head revision ("-1") of the stored model into the client copy.
		copy.load(new ByteArrayInputStream(read(model, "-1").getBytes("UTF-8")), null);
		EPackage ePackage = (EPackage) copy.getContents().get(0);
		// The recorder is attached before the edits so that the added class and the rename both
		// land in the description.
		ChangeRecorder recorder = new ChangeRecorder(copy);
		EClass added = EcoreFactory.eINSTANCE.createEClass();
		added.setName("Added");
		ePackage.getEClassifiers().add(added);
		// Added was appended at the end, so index 0 is still Foo, which becomes Bar.
		ePackage.getEClassifiers().get(0).setName("Bar");
		ChangeDescription change = recorder.endRecording();
		// The recorded description leads from the edited copy back to the original;
		// applyAndReverse restores the copy and flips the description so it leads from the stored
		// model forward to Added plus Bar.
		change.applyAndReverse();
		Resource changeResource = client.createResource(URI.createURI("change.xmi"));
		changeResource.getContents().add(change);
		ByteArrayOutputStream xmi = new ByteArrayOutputStream();
		changeResource.save(xmi, null);
		// the repository runs where the client does not: nothing has registered the change package there
		EPackage.Registry.INSTANCE.remove(ChangePackage.eNS_URI);

		notified.clear();
		// The commit is identified as m1; that ID must come back in the notification.
		assertTrue(repository.commitChangeModel(ADMIN, "m1", URI.createURI(model), dataSource(xmi.toString("UTF-8"))));
		assertEquals(1, notified.size());
		// The notification carries the ID, the model URI and the change description as XML text.
		assertTrue(notified.get(0), notified.get(0).startsWith("m1 " + model + " <?xml") && notified.get(0).contains("ChangeDescription"));
		String content = await(model, "Added");
		// Bar present and Foo absent proves the rename was applied to the stored class rather than
		// a new class being added.
		assertTrue(content, content.contains("name=\"Bar\"") && !content.contains("Foo"));
	}

	@Test
	public void listChangesMoveAndRemove() throws Exception {
		// Traced on A B C D: MOVE 0→2 gives B C A D, MOVE 0→9 is skipped, REMOVE 9 drops D leaving
		// B C A, REMOVE 0 gives C A, and the final add puts E at 0: E C A.
		String model = storeEcore("l", "A", "B", "C", "D");
		// A moves behind C; a move past the end is skipped; a remove past the end takes the last (D); then B goes
		commit(model, "<objectChanges><key href=\"" + model + "#/\"/><value featureName=\"eClassifiers\"><listChanges kind=\"MOVE\" index=\"0\" moveToIndex=\"2\"/><listChanges kind=\"MOVE\" index=\"0\" moveToIndex=\"9\"/><listChanges kind=\"REMOVE\" index=\"9\"/><listChanges kind=\"REMOVE\" index=\"0\"/><listChanges index=\"0\" referenceValues=\"//@objectsToAttach.0\"/></value></objectChanges><objectsToAttach xsi:type=\"ecore:EClass\" name=\"E\"/>");
		String content = await(model, "\"E\"");
		// Checks exactly the traced order E, C, A with B and D gone.
		assertTrue(content, content.indexOf("\"E\"") < content.indexOf("\"C\"") && content.indexOf("\"C\"") < content.indexOf("\"A\"") && !content.contains("\"B\"") && !content.contains("\"D\""));
	}

	@Test
	public void failedCommitNotifiesNobodyAndLeavesNothingBehind() throws Exception {
		String model = storeEcore("e", "Foo");
		// Addresses Foo by its fragment //Foo and sets its name feature to Bar.
		String rename = "<objectChanges><key href=\"" + model + "#//Foo\"/><value featureName=\"name\" dataValue=\"Bar\"/></objectChanges>";
		notified.clear();
		try {
			// the rename is applied before the second element is found missing
			commit(model, rename + rename.replace("Foo\"", "Nope\""));
			fail();
		} catch (RepositoryRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("cannot be resolved"));
		}
		// A failed commit must send no notification.
		assertTrue(notified.isEmpty());
		// the next commit checks in its own model only
		String other = storeEcore("o", "Foo");
		// The same rename retargeted from e.ecore to o.ecore.
		commit(other, rename.replace("/e.ecore", "/o.ecore"));
		await(other, "Bar");
		// The partly applied rename of the failed commit never reached the repository: its head
		// still holds Foo.
		assertTrue(read(model, "-1").contains("Foo"));
	}

	private static String storeEcore(String name, String... classNames) throws Exception {
		String uri = "http://localhost/change/" + name + ".ecore", classes = "";
		for (String className : classNames) {
			classes += "<eClassifiers xsi:type=\"ecore:EClass\" name=\"" + className + "\"/>";
		}
		createFile(uri, ecore(name, "http://" + name, classes));
		return uri;
	}

	/** A change description in the form ChangeRecorder writes it. */
	private static String description(String changes) {
		// Declares the xmi, xsi, change and ecore namespaces so fragments such as
		// xsi:type="ecore:EClass" in objectsToAttach resolve.
		return "<?xml version=\"1.0\" encoding=\"ASCII\"?>\n<change:ChangeDescription xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:change=\"http://www.eclipse.org/emf/2003/Change\" xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\">" + changes + "</change:ChangeDescription>";
	}

	private static void commit(String model, String changes) throws Exception {
		// The boolean result is not checked here; callers observe the outcome through await or an
		// exception.
		repository.commitChangeModel(ADMIN, "c", URI.createURI(model), dataSource(description(changes)));
	}

	/** The changed model is checked in on the manager's own thread: waits (at most 10 s) for it. */
	private static String await(String model, String text) throws Exception {
		String content = read(model, "-1");
		// Re-reads the head every 100 ms until the text appears or the deadline passes; on timeout
		// the last content is returned so the caller's assertion prints it.
		for (long end = System.currentTimeMillis() + 10000; !content.contains(text) && System.currentTimeMillis() < end; Thread.sleep(100)) {
			content = read(model, "-1");
		}
		return content;
	}
}
