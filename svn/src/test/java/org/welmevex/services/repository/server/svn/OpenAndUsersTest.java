/*
 * Checks how the repository is opened and how users and access rules apply. The SVN factory must
 * be installed and create its store folder, the factories' default repository must be a single
 * instance, and a missing or incomplete locations file must yield null or an exception. The user
 * model with an Admin account is created on first use, and sessions are checked against
 * regular-expression rules on URLs for reading, writing and references resolved while loading.
 * noLocationOrNoFolder changes the system property naming the locations file and restores it in
 * finally.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.junit.Test;
import org.welmevex.core.lib.util.LocationsUtil;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.model.user.User;
import org.welmevex.model.user.UserModel;
import org.welmevex.services.repository.server.IRepositoryFactory;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.RepositoryFactoryFactory;
import org.welmevex.services.repository.server.common.AccessManager;
import org.welmevex.services.repository.server.common.WelmeVexRepositoryFactory;

public class OpenAndUsersTest extends RepositoryTestSupport {

	private static final URI USERS = URI.createURI("http://www.welmevex.org/system/model/WelmeVex.user");

	@Test
	public void opensThroughTheFactory() throws Exception {
		boolean found = false;
		for (IRepositoryFactory factory : RepositoryFactoryFactory.getInstance().getInstalledRepositoryFactories()) {
			// Any installed factory may match; once found is true it stays true.
			found |= factory instanceof WelmeVexSVNRepositoryFactory;
		}
		assertTrue(found);
		assertTrue(repository instanceof SVNWelmeVexRepository);
		// the folder did not exist: created on demand
		assertTrue(new File(folder, "svn/format").exists());
		// Each factory's default repository is the same instance on every call.
		assertSame(WelmeVexRepositoryFactory.getDefaultWelmeVexRepository(), WelmeVexRepositoryFactory.getDefaultWelmeVexRepository());
		assertSame(WelmeVexSVNRepositoryFactory.getDefaultWelmeVexRepository(), WelmeVexSVNRepositoryFactory.getDefaultWelmeVexRepository());
	}

	@Test
	public void noLocationOrNoFolder() throws Exception {
		File other = Files.createTempDirectory("welmevex").toFile();
		try {
			// A locations file with only repositoryLocation and no svnRepositoryLocation yields
			// null, as does having no locations property at all.
			writeLocations(other, "repositoryLocation=http://localhost/repository\n");
			assertNull(WelmeVexRepositoryFactory.createWelmeVexRepository());
			System.clearProperty(LocationsUtil.LOCATIONS_FILE_PROPERTY);
			assertNull(WelmeVexRepositoryFactory.createWelmeVexRepository());
			// With svnRepositoryLocation pointing at a folder that does not exist, the call with
			// false throws RepositoryRuntimeException and leaves the folder absent.
			writeLocations(other, "svnRepositoryLocation=" + URI.createFileURI(new File(other, "svn").getPath()) + "\n");
			try {
				WelmeVexRepositoryFactory.createWelmeVexRepository(false);
				fail();
			} catch (RepositoryRuntimeException e) {
				assertFalse(new File(other, "svn").exists());
			}
		} finally {
			// Done in finally so that the property points at the shared folder's locations file
			// again even when an assertion fails.
			System.setProperty(LocationsUtil.LOCATIONS_FILE_PROPERTY, new File(folder, "locations.properties").getPath());
		}
	}

	@Test
	public void userModelOnFirstUse() throws Exception {
		// The built-in Admin account authenticates on first use; a wrong password or an unknown
		// user gives false instead of throwing.
		assertTrue(repository.authenticate("Admin", "WelmeVex"));
		assertFalse(repository.authenticate("Admin", "wrong"));
		assertFalse(repository.authenticate("Nobody", "WelmeVex"));
		assertTrue(repository.exists(ADMIN, URI.createURI("http://www.welmevex.org/system/model/user.ecore"), "-1"));
		User admin = ((UserModel) repository.checkOutModel(ADMIN, USERS).getContents().get(0)).getOwnedUser().get(0);
		assertEquals("Admin", admin.getName());
		// Admin's rule ".*" matches every URL.
		assertEquals(".*", admin.getOwnedRule().get(0).getRule());
	}

	@Test
	public void sessionsAreCheckedAgainstTheRules() throws Exception {
		createFile("http://host/pub/open.txt", "open");
		createFile("http://host/pub/closed.txt", "closed");
		// a reader whose only rule gives read on the folder pub and on what starts with "open" in it
		IWelmeVexSession session = addUser("reader", "pw", ".*/pub(/open.*)?", AccessManager.READ);
		assertTrue(repository.authenticate("reader", "pw"));

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		repository.checkOutFile(session, URI.createURI("http://host/pub/open.txt"), "-1", new HashMap<String, Object>(), content);
		assertEquals("open", content.toString("UTF-8"));
		List<IWelmeVexDirEntry> entries = new ArrayList<IWelmeVexDirEntry>();
		// The listing leaves closed.txt out instead of failing the whole call.
		repository.getDir(session, URI.createURI("http://host/pub"), "-1", false, entries);
		assertEquals(1, entries.size());
		assertEquals("http://host/pub/open.txt", entries.get(0).getUrl());

		refused(session, "http://host/pub/closed.txt", true);
		refused(session, "http://host/pub/open2.txt", false);
		// A wrong password, a null user and an empty password are each refused even for a file the
		// rule allows.
		refused(session("reader", "wrong"), "http://host/pub/open.txt", true);
		refused(session(null, null), "http://host/pub/open.txt", true);
		refused(session("reader", ""), "http://host/pub/open.txt", true);

		// The internal session is not limited by the reader's rules: it sees closed.txt and can
		// write where the reader cannot.
		assertTrue(repository.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, URI.createURI("http://host/pub/closed.txt"), "-1"));
		repository.createFile(AccessManager.INTERNAL_MODEL_BUS_SESSION, URI.createURI("http://host/pub/system.txt"), new ByteArrayInputStream("s".getBytes()), "internal", new OptionsMap());
		assertEquals("s", read("http://host/pub/system.txt", "-1"));

		// references resolve with the rights of the session that loads the model
		storeLibraryMetamodel();
		repository.createModelwithContent(ADMIN, URI.createURI("http://host/lib/a.library"), dataSource(library("<books name=\"b1\"/>")), false, "a", new OptionsMap());
		repository.createModelwithContent(ADMIN, URI.createURI("http://host/pub/open.library"), dataSource(library("<books ref=\"../lib/a.library#//@books.0\"/>")), false, "b", new OptionsMap());
		assertFalse(referencedBook(ADMIN).eIsProxy());
		// For the reader the reference stays an unresolved proxy and the load still succeeds.
		assertTrue(referencedBook(session).eIsProxy());
	}

	private static EObject referencedBook(IWelmeVexSession session) throws Exception {
		// The first content of the root is the model's only book.
		EObject book = repository.checkOutModel(session, URI.createURI("http://host/pub/open.library")).getContents().get(0).eContents().get(0);
		return (EObject) book.eGet(book.eClass().getEStructuralFeature("ref"));
	}

	/** Reading (or writing) uri in the session is refused. */
	private static void refused(IWelmeVexSession session, String uri, boolean read) throws Exception {
		try {
			// read chooses checkOutFile, otherwise createFile; a call that succeeds reaches fail,
			// whose AssertionError is not caught, and any other exception type also escapes.
			if (read) {
				repository.checkOutFile(session, URI.createURI(uri), "-1", new HashMap<String, Object>(), new ByteArrayOutputStream());
			} else {
				repository.createFile(session, URI.createURI(uri), new ByteArrayInputStream("x".getBytes()), "refused", new OptionsMap());
			}
			fail(uri);
		} catch (RepositoryAuthentificationException e) {
			// expected
		}
	}
}
