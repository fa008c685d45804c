/*
 * Tests moving a library's first book into a file of its own and back, with a second model that
 * references that book. Each test stores a fresh pair under its own folder, so tests do not share
 * models; the library metamodel is stored once for the class. Results are checked both in the raw
 * stored XML and by checking the model out and resolving the book through the repository.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;

/**
 * control and uncontrol of a model's first book; a second model refers to that book.
 */
public class ControlTest extends RepositoryTestSupport {

	@BeforeClass
	public static void metamodel() throws Exception {
		// The library models are typed by this metamodel, so it must be in the repository before
		// any pair is stored or checked out.
		storeLibraryMetamodel();
	}

	@SuppressWarnings("unchecked")
	private static EObject firstBook(URI model) throws Exception {
		// Checks out through the repository so a book held in another file resolves as well; the
		// root is the library and its books list gives the first book.
		EObject library = repository.checkOutModel(ADMIN, model).getContents().get(0);
		return ((List<EObject>) library.eGet(library.eClass().getEStructuralFeature("books"))).get(0);
	}

	@Test
	public void controlMovesTheObjectIntoAFileOfItsOwn() throws Exception {
		URI[] pair = storePair("ctl", true);
		URI file = URI.createURI("http://host/ctl/book.library");
		// The fragment //@books.0 addresses the library's first book.
		repository.control(ADMIN, pair[0].appendFragment("//@books.0"), file, "control");

		assertTrue(read(file.toString(), "-1").contains("<library:Book xmi:version=\"2.0\""));
		assertTrue(read(pair[0].toString(), "-1").contains("<books href=\"book.library#/\"/>"));
		// the referencing model now points at the new file
		assertTrue(read(pair[1].toString(), "-1").contains("<ref href=\"book.library#/\"/>"));
		// The parent records the new file as MB_ChildModel, and the new file records the parent
		// URI plus the moved object's fragment as MB_ParentModel.
		assertEquals(file.toString(), repository.info(ADMIN, pair[0], "-1").get(0).getProperty("MB_ChildModel"));
		assertEquals(pair[0] + "#//@books.0", repository.info(ADMIN, file, "-1").get(0).getProperty("MB_ParentModel"));
		// the parent's reference resolves through the repository
		EObject book = firstBook(pair[0]);
		assertEquals("b1", book.eGet(book.eClass().getEStructuralFeature("name")));
		// The resolved book lives in the new file.
		assertEquals(file, book.eResource().getURI());
	}

	@Test
	public void uncontrolMovesItBackAndDeletesTheFile() throws Exception {
		URI[] pair = storePair("unctl", true);
		URI file = URI.createURI("http://host/unctl/book.library");
		repository.control(ADMIN, pair[0].appendFragment("//@books.0"), file, "control");
		repository.uncontrol(ADMIN, file, "uncontrol");

		assertFalse(repository.exists(ADMIN, file, "-1"));
		// The helper .dependencies file is removed together with the controlled file.
		assertFalse(repository.exists(ADMIN, URI.createURI(file + ".dependencies"), "-1"));
		String parent = read(pair[0].toString(), "-1");
		// The book is inline again and no href is left in the parent.
		assertTrue(parent, parent.contains("<books name=\"b1\"/>") && !parent.contains("href"));
		assertTrue(read(pair[1].toString(), "-1").contains("<ref href=\"a.library#//@books.0\"/>"));
		assertEquals(pair[0], firstBook(pair[0]).eResource().getURI());
	}

	@Test
	public void controlChecksRightsBeforeWriting() throws Exception {
		URI[] pair = storePair("rights", true);
		URI file = URI.createURI("http://host/rights/book.library");
		try {
			// A session with a wrong password must fail authentication before anything is written:
			// no file is created and the book stays inline.
			repository.control(session("Admin", "wrong"), pair[0].appendFragment("//@books.0"), file, "control");
			fail();
		} catch (RepositoryAuthentificationException expected) {
		}
		assertFalse(repository.exists(ADMIN, file, "-1"));
		assertTrue(read(pair[0].toString(), "-1").contains("<books name=\"b1\"/>"));
	}
}
