/*
 * Covers plain files and folders in the SVN-backed repository: creating folders and files,
 * checking files in and out at head ("-1") or at a given revision, existence and kind queries,
 * info, directory listings, deletion, and copy or move with peg revisions in the source URI.
 * Revision numbers are read back through info by the revision helper and fed into later calls, so
 * each test depends on the order of its own commits. The static helpers failsWith, uri and
 * revision are also used by other test classes in this package.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.OptionMapEntry;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.WelmeVexNodeKind;

public class FilesAndFoldersTest extends RepositoryTestSupport {

	@Test
	public void filesAndFolders() throws Exception {
		// Neither d nor e exists beforehand; the listing of d below shows e as DIR, so the missing
		// parent is created as well.
		repository.createDir(ADMIN, uri("http://host/d/e"), "folders", new OptionsMap());
		// A Content-Type option given at creation is stored as the svn:mime-type property, which
		// checkOutFile and info read back below.
		OptionsMap options = new OptionsMap();
		OptionMapEntry contentType = new OptionMapEntry();
		contentType.setOptionName("Content-Type");
		contentType.setOptionValue("text/plain");
		options.getMapEntry().add(contentType);
		repository.createFile(ADMIN, uri("http://host/d/f.txt"), new ByteArrayInputStream("one".getBytes()), "create", options);
		// Revision of the first commit, used below to read the old content "one" and to show the
		// file did not exist one revision earlier.
		String created = revision("http://host/d/f.txt");
		repository.checkInFile(ADMIN, uri("http://host/d/f.txt"), new ByteArrayInputStream("two".getBytes()), "change", new OptionsMap());

		Map<String, Object> properties = new HashMap<String, Object>();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// checkOutFile writes the head content into the stream, fills properties, and returns the
		// revision it read; that value equals both the svn:entry:committed-rev property and the
		// info revision.
		long taken = repository.checkOutFile(ADMIN, uri("http://host/d/f.txt"), "-1", properties, content);
		assertEquals("two", content.toString("UTF-8"));
		assertEquals("text/plain", properties.get("svn:mime-type"));
		assertEquals(String.valueOf(taken), properties.get("svn:entry:committed-rev"));
		assertEquals("one", read("http://host/d/f.txt", created));

		assertTrue(repository.exists(ADMIN, uri("http://host/d/f.txt"), "-1"));
		// created - 1 is the revision just before the file was committed, for example "4" when
		// created is "5", and there the file does not exist.
		assertFalse(repository.exists(ADMIN, uri("http://host/d/f.txt"), String.valueOf(Long.parseLong(created) - 1)));
		assertEquals(Arrays.asList(WelmeVexNodeKind.FILE), repository.checkPath(ADMIN, uri("http://host/d/f.txt"), "-1"));
		assertEquals(Arrays.asList(WelmeVexNodeKind.DIR), repository.checkPath(ADMIN, uri("http://host/d/e"), "-1"));
		// checkPath gives a one-element kind list for an existing path and an empty list for a
		// missing one.
		assertTrue(repository.checkPath(ADMIN, uri("http://host/d/none"), "-1").isEmpty());

		IWelmeVexDirEntry info = repository.info(ADMIN, uri("http://host/d/f.txt"), "-1").get(0);
		assertEquals("f.txt", info.getName());
		assertEquals("http://host/d/f.txt", info.getUrl());
		assertEquals(WelmeVexNodeKind.FILE, info.getKind());
		assertEquals(String.valueOf(taken), info.getRevision());
		// info exposes the mime type under "mime-type", without the "svn:" prefix that the
		// checkout properties use.
		assertEquals("text/plain", info.getProperty("mime-type"));
		// info on a missing path returns an empty list instead of throwing.
		assertTrue(repository.info(ADMIN, uri("http://host/d/none"), "-1").isEmpty());

		// dir sorts the entries, so the expected string does not depend on the order the
		// repository lists them in.
		assertEquals("[http://host/d/e DIR, http://host/d/f.txt FILE]", dir("http://host/d"));
		// getDir on a missing folder returns null.
		assertNull(repository.getDir(ADMIN, uri("http://host/none"), "-1", false, new ArrayList<IWelmeVexDirEntry>()));

		repository.delete(ADMIN, uri("http://host/d/f.txt"), "", "-1");
		assertFalse(repository.exists(ADMIN, uri("http://host/d/f.txt"), "-1"));
		assertEquals("[http://host/d/e DIR]", dir("http://host/d"));
	}

	@Test
	public void missingOrExistingFiles() throws Exception {
		createFile("http://host/m/a.txt", "a");
		// Reading or checking in a missing file, and creating a file that exists, each throw
		// RepositoryRuntimeException; the failed create leaves the content "a" in place.
		failsWith(RepositoryRuntimeException.class, () -> read("http://host/m/none.txt", "-1"));
		failsWith(RepositoryRuntimeException.class, () -> repository.checkInFile(ADMIN, uri("http://host/m/none.txt"), new ByteArrayInputStream("x".getBytes()), "none", new OptionsMap()));
		assertFalse(repository.exists(ADMIN, uri("http://host/m/none.txt"), "-1"));
		failsWith(RepositoryRuntimeException.class, () -> createFile("http://host/m/a.txt", "again"));
		assertEquals("a", read("http://host/m/a.txt", "-1"));
	}

	@Test
	public void copyAndMove() throws Exception {
		createFile("http://host/c/a.txt", "first");
		String first = revision("http://host/c/a.txt");
		repository.checkInFile(ADMIN, uri("http://host/c/a.txt"), new ByteArrayInputStream("second".getBytes()), "second", new OptionsMap());

		// Without query parameters the head of a.txt is copied; the fourth argument false means
		// copy, and the source stays.
		repository.copy(ADMIN, new URI[] { uri("http://host/c/a.txt") }, uri("http://host/copies/b.txt"), false, true, "copy");
		assertEquals("second", read("http://host/copies/b.txt", "-1"));
		// pegRevision and revision in the source's query select the older content "first", while
		// a.txt itself keeps "second".
		repository.copy(ADMIN, new URI[] { uri("http://host/c/a.txt?pegRevision=" + first + "&revision=" + first) }, uri("http://host/copies/old.txt"), false, true, "copy old");
		assertEquals("first", read("http://host/copies/old.txt", "-1"));
		assertEquals("second", read("http://host/c/a.txt", "-1"));

		// With the move flag true the source no longer exists afterwards.
		repository.copy(ADMIN, new URI[] { uri("http://host/copies/b.txt") }, uri("http://host/moved/b.txt"), true, true, "move");
		assertEquals("second", read("http://host/moved/b.txt", "-1"));
		assertFalse(repository.exists(ADMIN, uri("http://host/copies/b.txt"), "-1"));
		String moved = revision("http://host/moved/b.txt");
		// moved is the revision at which the previous move created b.txt, so a move also accepts a
		// source pinned to a revision.
		repository.copy(ADMIN, new URI[] { uri("http://host/moved/b.txt?pegRevision=" + moved + "&revision=" + moved) }, uri("http://host/moved/c.txt"), true, true, "move again");
		assertEquals("second", read("http://host/moved/c.txt", "-1"));
		assertFalse(repository.exists(ADMIN, uri("http://host/moved/b.txt"), "-1"));

		// A missing source gives NonExistingResourceException, an existing target gives
		// RepositoryRuntimeException, and the target keeps its content.
		failsWith(NonExistingResourceException.class, () -> repository.copy(ADMIN, new URI[] { uri("http://host/c/none.txt") }, uri("http://host/copies/x.txt"), false, true, "none"));
		failsWith(RepositoryRuntimeException.class, () -> repository.copy(ADMIN, new URI[] { uri("http://host/c/a.txt") }, uri("http://host/copies/old.txt"), false, true, "exists"));
		assertEquals("first", read("http://host/copies/old.txt", "-1"));
	}

	/**
	 * Lets the lambdas passed to failsWith throw checked exceptions, which Runnable does not
	 * allow.
	 */
	interface Call {
		void call() throws Exception;
	}

	/**
	 * Passes only when call throws exactly type, since a subclass fails the assertEquals; fail
	 * throws an AssertionError, which is an Error and so escapes the Exception handler and fails
	 * the test when nothing is thrown.
	 */
	static void failsWith(Class<? extends Exception> type, Call call) throws Exception {
		try {
			call.call();
			fail("no " + type.getSimpleName());
		} catch (Exception e) {
			assertEquals(type, e.getClass());
		}
	}

	static URI uri(String uri) {
		return URI.createURI(uri);
	}

	/**
	 * Head revision of uri as reported by info; for a missing path info returns an empty list, so
	 * get(0) throws.
	 */
	static String revision(String uri) throws Exception {
		return repository.info(ADMIN, uri(uri), "-1").get(0).getRevision();
	}

	private static String dir(String uri) throws Exception {
		List<IWelmeVexDirEntry> entries = new ArrayList<IWelmeVexDirEntry>();
		repository.getDir(ADMIN, uri(uri), "-1", false, entries);
		List<String> names = new ArrayList<String>();
		for (IWelmeVexDirEntry entry : entries) {
			names.add(entry.getUrl() + " " + entry.getKind());
		}
		Collections.sort(names);
		return names.toString();
	}
}
