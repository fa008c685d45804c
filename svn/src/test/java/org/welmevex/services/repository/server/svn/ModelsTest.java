/*
 * Tests model-level operations on library models typed by the metamodel stored once per class. It
 * covers creating an empty model from a root class, checking whole resources in and out at head or
 * an older revision, low-level byte check-in and check-out of a whole model or of one object
 * chosen by fragment, and which calls create and which only update. The books and name helpers
 * read features reflectively, because the library classes exist only as dynamic EMF.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.services.repository.server.common.AbstractWelmeVexRepository;

public class ModelsTest extends RepositoryTestSupport {

	private static final OptionsMap OPTIONS = AbstractWelmeVexRepository.getDefaultOptionsMap();

	@BeforeClass
	public static void metamodel() throws Exception {
		storeLibraryMetamodel();
	}

	@SuppressWarnings("unchecked")
	private static List<EObject> books(Resource resource) {
		EObject library = resource.getContents().get(0);
		return (List<EObject>) library.eGet(library.eClass().getEStructuralFeature("books"));
	}

	private static Object name(EObject book) {
		return book.eGet(book.eClass().getEStructuralFeature("name"));
	}

	@Test
	public void createModelThenCheckInAndCheckOutHeadAndOlderRevision() throws Exception {
		URI uri = URI.createURI("http://host/m/a.library");
		// The root class URI MM#//Library chooses the class of the new model's single root.
		Resource created = repository.createModel(ADMIN, null, uri, URI.createURI(MM + "#//Library"), "create", OPTIONS);
		EObject library = created.getContents().get(0);
		assertEquals("Library", library.eClass().getName());
		// Revision right after creation, when the library has no books; the older-revision
		// checkout below uses it.
		String firstRevision = repository.info(ADMIN, uri, "-1").get(0).getRevision();

		EClass bookClass = (EClass) library.eClass().getEPackage().getEClassifier("Book");
		// The book is created through the package's own factory, so it gets the dynamic Book class
		// of the stored metamodel.
		EObject book = bookClass.getEPackage().getEFactoryInstance().create(bookClass);
		book.eSet(bookClass.getEStructuralFeature("name"), "b1");
		books(created).add(book);
		repository.checkInModel(ADMIN, created, "one book", OPTIONS);

		List<EObject> head = books(repository.checkOutModel(ADMIN, uri));
		assertEquals(1, head.size());
		assertEquals("b1", name(head.get(0)));
		// Checking out at firstRevision still gives the empty library after the later check-in.
		assertTrue(books(repository.checkOutModel(ADMIN, uri, firstRevision, new HashMap<String, Object>())).isEmpty());
	}

	@Test
	public void checkOutModelLowLevelWholeModelAndOneObject() throws Exception {
		URI uri = URI.createURI("http://host/m/low.library");
		repository.createModelwithContent(ADMIN, uri, dataSource(library("<books name=\"b1\"/><books name=\"b2\"/>")), false, "create", OPTIONS);

		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		repository.checkOutModelLowLevel(ADMIN, uri, "-1", new HashMap<String, Object>(), whole);
		// A low-level checkout of the whole model returns exactly the stored text.
		assertEquals(read(uri.toString(), "-1"), whole.toString("UTF-8"));

		ByteArrayOutputStream object = new ByteArrayOutputStream();
		// //@books.1 selects the second book, counting from 0; it is written as the root of the
		// output, so neither the Library root nor the first book appears.
		repository.checkOutModelLowLevel(ADMIN, uri.appendFragment("//@books.1"), "-1", new HashMap<String, Object>(), object);
		String xmi = object.toString("UTF-8");
		assertTrue(xmi, xmi.contains("<library:Book") && xmi.contains("name=\"b2\""));
		assertFalse(xmi, xmi.contains("Library") || xmi.contains("b1"));
	}

	@Test
	public void createModelwithContentLeavesAnExistingModelAsItIs() throws Exception {
		URI uri = URI.createURI("http://host/m/content.library");
		String content = library("<books name=\"b1\"/>");
		// Both calls return "OK", but the second, on an existing model, leaves the first content
		// unchanged.
		assertEquals("OK", repository.createModelwithContent(ADMIN, uri, dataSource(content), false, "create", OPTIONS));
		assertEquals(content, read(uri.toString(), "-1"));
		assertEquals("OK", repository.createModelwithContent(ADMIN, uri, dataSource(library("")), false, "again", OPTIONS));
		assertEquals(content, read(uri.toString(), "-1"));
	}

	@Test
	public void checkInModelLowLevelReplacesTheContent() throws Exception {
		URI uri = URI.createURI("http://host/m/lowin.library");
		repository.createModelwithContent(ADMIN, uri, dataSource(library("<books name=\"b1\"/>")), false, "create", OPTIONS);
		// The low-level check-in replaces rather than merges: two books where there was one, with
		// "y" at index 1.
		repository.checkInModelLowLevel(ADMIN, uri, dataSource(library("<books name=\"x\"/><books name=\"y\"/>")), false, "replace", OPTIONS);
		List<EObject> books = books(repository.checkOutModel(ADMIN, uri));
		assertEquals(2, books.size());
		assertEquals("y", name(books.get(1)));
	}

	@Test
	public void refusesWrongUsersAndWritesOnlyWhereTheModeAllows() throws Exception {
		URI uri = URI.createURI("http://host/m/rules.library");
		URI root = URI.createURI(MM + "#//Library");
		try {
			// A wrong password is refused for createModel, and an unknown user is refused even for
			// a read; neither call leaves the model behind.
			repository.createModel(session("Admin", "wrong"), null, uri, root, "create", OPTIONS);
			fail();
		} catch (RepositoryAuthentificationException expected) {
		}
		try {
			repository.checkOutModelLowLevel(session("Nobody", "x"), uri, "-1", new HashMap<String, Object>(), new ByteArrayOutputStream());
			fail();
		} catch (RepositoryAuthentificationException expected) {
		}
		assertFalse(repository.exists(ADMIN, uri, "-1"));

		// checkInModel only updates: a model that is not stored is not created
		try {
			// An empty resource at a path that is not stored.
			repository.checkInModel(ADMIN, new XMIResourceImpl(uri), "update", OPTIONS);
			fail();
		} catch (RepositoryRuntimeException expected) {
		}
		assertFalse(repository.exists(ADMIN, uri, "-1"));

		// createModel only creates: a stored model is not overwritten
		repository.createModelwithContent(ADMIN, uri, dataSource(library("<books name=\"b1\"/>")), false, "create", OPTIONS);
		try {
			// Refused even though the content would only be a new empty library; the single stored
			// book below shows nothing was written.
			repository.createModel(ADMIN, null, uri, root, "create again", OPTIONS);
			fail();
		} catch (RepositoryRuntimeException expected) {
		}
		assertEquals(1, books(repository.checkOutModel(ADMIN, uri)).size());

		try {
			// Checking out a model that was never stored throws RepositoryRuntimeException.
			repository.checkOutModel(ADMIN, URI.createURI("http://host/m/missing.library"));
			fail();
		} catch (RepositoryRuntimeException expected) {
		}
	}
}
