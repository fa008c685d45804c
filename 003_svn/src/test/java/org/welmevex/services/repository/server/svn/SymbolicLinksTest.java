package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.OptionMapEntry;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;

public class SymbolicLinksTest extends RepositoryTestSupport {

	@Test
	public void fileSavedWithSymLinkOption() throws Exception {
		createFile("http://localhost/o/target/x.txt", "X");
		OptionsMap options = new OptionsMap();
		OptionMapEntry link = new OptionMapEntry();
		link.setOptionName("MB_SymLink");
		link.setOptionValue("http://localhost/o/target");
		options.getMapEntry().add(link);
		repository.createFile(ADMIN, URI.createURI("http://localhost/o/link"), new ByteArrayInputStream("L".getBytes()), "link", options);

		assertTrue(repository.exists(ADMIN, URI.createURI("http://localhost/o/link"), "-1"));
		assertEquals("L", read("http://localhost/o/link", "-1"));
		assertEquals("[link FILE, link DIR] [FILE, DIR]", info("http://localhost/o/link"));
		assertEquals("[link DIR, link FILE, target DIR]", dir("http://localhost/o"));
	}

	@Test
	public void fileSavedWhereFolderStands() throws Exception {
		createFile("http://localhost/f/both/inner.txt", "I");
		repository.checkInFile(ADMIN, URI.createURI("http://localhost/f/both"), new ByteArrayInputStream("F".getBytes()), "file", new OptionsMap());

		assertTrue(repository.exists(ADMIN, URI.createURI("http://localhost/f/both"), "-1"));
		assertEquals("F", read("http://localhost/f/both", "-1"));
		assertEquals("[both DIR, both FILE] [DIR, FILE]", info("http://localhost/f/both"));
		// the both_file target is hidden
		assertEquals("[both DIR, both FILE]", dir("http://localhost/f"));
		// saved again: the existing target is updated
		repository.checkInFile(ADMIN, URI.createURI("http://localhost/f/both"), new ByteArrayInputStream("F2".getBytes()), "file", new OptionsMap());
		assertEquals("F2", read("http://localhost/f/both", "-1"));
		assertEquals("I", read("http://localhost/f/both/inner.txt", "-1"));
	}

	@Test
	public void folderNeededWhereFileStands() throws Exception {
		createFile("http://localhost/d/m", "M");
		createFile("http://localhost/d/m/c.txt", "C");
		createFile("http://localhost/d/m/e.txt", "E");

		assertTrue(repository.exists(ADMIN, URI.createURI("http://localhost/d/m/c.txt"), "-1"));
		assertFalse(repository.exists(ADMIN, URI.createURI("http://localhost/d/m/none.txt"), "-1"));
		assertEquals("C", read("http://localhost/d/m/c.txt", "-1"));
		assertEquals("E", read("http://localhost/d/m/e.txt", "-1"));
		assertEquals("M", read("http://localhost/d/m", "-1"));
		assertEquals("http://localhost/d/m/c.txt", repository.info(ADMIN, URI.createURI("http://localhost/d/m/c.txt"), "-1").get(0).getUrl());
		// the link on m names the folder m_dir
		assertEquals("[m FILE, m DIR] [FILE, DIR]", info("http://localhost/d/m"));
		assertEquals("[m DIR, m FILE]", dir("http://localhost/d"));
	}

	/** The entries of info, then the kinds of checkPath. */
	private static String info(String uri) throws Exception {
		return names(repository.info(ADMIN, URI.createURI(uri), "-1")) + " " + repository.checkPath(ADMIN, URI.createURI(uri), "-1");
	}

	private static String dir(String uri) throws Exception {
		List<IWelmeVexDirEntry> entries = new ArrayList<IWelmeVexDirEntry>();
		repository.getDir(ADMIN, URI.createURI(uri), "-1", false, entries);
		List<String> names = names(entries);
		Collections.sort(names);
		return names.toString();
	}

	private static List<String> names(List<IWelmeVexDirEntry> entries) {
		List<String> names = new ArrayList<String>();
		for (IWelmeVexDirEntry entry : entries) {
			names.add(entry.getName() + " " + entry.getKind());
		}
		return names;
	}
}
