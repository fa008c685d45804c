/*
 * Checks how the repository keeps a file and a folder under the same URI: a file saved with the
 * MB_SymLink option, a file saved where a folder stands, and a folder needed where a file stands.
 * Each case is read back through exists, checkOutFile, info, checkPath and getDir. The info and
 * dir helpers render entries as "name KIND" strings, so one assertion covers a whole listing. A
 * last test records listener events across link saves and plain saves.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.activation.DataHandler;

import org.eclipse.emf.common.util.URI;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.OptionMapEntry;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.IWelmeVexRepositoryListener;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.common.AbstractWelmeVexRepository;

public class SymbolicLinksTest extends RepositoryTestSupport {

	@Test
	public void fileSavedWithSymLinkOption() throws Exception {
		createFile("http://localhost/o/target/x.txt", "X");
		OptionsMap options = new OptionsMap();
		OptionMapEntry link = new OptionMapEntry();
		link.setOptionName("MB_SymLink");
		link.setOptionValue("http://localhost/o/target");
		options.getMapEntry().add(link);
		// The MB_SymLink option names the existing target folder, so the new URI link stands for
		// both this file and that folder.
		repository.createFile(ADMIN, URI.createURI("http://localhost/o/link"), new ByteArrayInputStream("L".getBytes()), "link", options);

		assertTrue(repository.exists(ADMIN, URI.createURI("http://localhost/o/link"), "-1"));
		assertEquals("L", read("http://localhost/o/link", "-1"));
		// info yields two entries for one URI, FILE before DIR, and checkPath reports both kinds.
		assertEquals("[link FILE, link DIR] [FILE, DIR]", info("http://localhost/o/link"));
		// The sorted listing shows link twice, once per kind, next to target.
		assertEquals("[link DIR, link FILE, target DIR]", dir("http://localhost/o"));
	}

	@Test
	public void fileSavedWhereFolderStands() throws Exception {
		createFile("http://localhost/f/both/inner.txt", "I");
		// A check-in on a URI that is already a folder.
		repository.checkInFile(ADMIN, URI.createURI("http://localhost/f/both"), new ByteArrayInputStream("F".getBytes()), "file", new OptionsMap());

		assertTrue(repository.exists(ADMIN, URI.createURI("http://localhost/f/both"), "-1"));
		assertEquals("F", read("http://localhost/f/both", "-1"));
		// Here DIR comes before FILE, the reverse of the link test; info is not sorted, so this
		// order is part of what is checked.
		assertEquals("[both DIR, both FILE] [DIR, FILE]", info("http://localhost/f/both"));
		// the both_file target is hidden
		assertEquals("[both DIR, both FILE]", dir("http://localhost/f"));
		// saved again: the existing target is updated
		repository.checkInFile(ADMIN, URI.createURI("http://localhost/f/both"), new ByteArrayInputStream("F2".getBytes()), "file", new OptionsMap());
		// A second check-in replaces the file content and leaves inner.txt below the folder as it
		// was.
		assertEquals("F2", read("http://localhost/f/both", "-1"));
		assertEquals("I", read("http://localhost/f/both/inner.txt", "-1"));
	}

	@Test
	public void folderNeededWhereFileStands() throws Exception {
		createFile("http://localhost/d/m", "M");
		// m is a file at this point, so c.txt needs a folder there; e.txt then goes into that
		// folder.
		createFile("http://localhost/d/m/c.txt", "C");
		createFile("http://localhost/d/m/e.txt", "E");

		assertTrue(repository.exists(ADMIN, URI.createURI("http://localhost/d/m/c.txt"), "-1"));
		// A name under the link that was never saved does not exist.
		assertFalse(repository.exists(ADMIN, URI.createURI("http://localhost/d/m/none.txt"), "-1"));
		assertEquals("C", read("http://localhost/d/m/c.txt", "-1"));
		assertEquals("E", read("http://localhost/d/m/e.txt", "-1"));
		assertEquals("M", read("http://localhost/d/m", "-1"));
		// The entry's URL is the URI asked for, not the folder path it is stored under.
		assertEquals("http://localhost/d/m/c.txt", repository.info(ADMIN, URI.createURI("http://localhost/d/m/c.txt"), "-1").get(0).getUrl());
		// the link on m names the folder m_dir
		assertEquals("[m FILE, m DIR] [FILE, DIR]", info("http://localhost/d/m"));
		assertEquals("[m DIR, m FILE]", dir("http://localhost/d"));
		// saved again: the existing file below the link is updated
		repository.checkInFile(ADMIN, URI.createURI("http://localhost/d/m/c.txt"), new ByteArrayInputStream("C2".getBytes()), "file", AbstractWelmeVexRepository.getDefaultOptionsMap());
		assertEquals("C2", read("http://localhost/d/m/c.txt", "-1"));
	}

	@Test
	public void linkSavesLeaveTheCallersOptionsAsTheyWere() throws Exception {
		// One URI is expected per save, in the order of the calls.
		final List<String> events = new ArrayList<String>();
		IWelmeVexRepositoryListener listener = new IWelmeVexRepositoryListener() {
			public void createModel(URI modelUri, IWelmeVexSession session) {
				events.add(modelUri.toString());
			}
			public void updateModel(URI modelUri, IWelmeVexSession session) {
				events.add(modelUri.toString());
			}
			public void deleteModel(URI modelUri, IWelmeVexSession session) {
			}
			public void commitChangeModelNotification(String messageID, URI modelUri, DataHandler content) {
			}
		};
		repository.addWelmeVexRepositoryListener(listener);
		createFile("http://localhost/ev/n.lib", "N");
		createFile("http://localhost/ev/n.lib/inner.txt", "I");
		// three.txt and four.txt are plain saves placed after link saves; they must each report
		// once with their own URI, so a link save must not change the options that later saves
		// receive.
		createFile("http://localhost/ev/three.txt", "T");
		createFile("http://localhost/ev/dir/x.txt", "X");
		// The check-in on the folder dir is a link save like the one at n.lib.
		repository.checkInFile(ADMIN, URI.createURI("http://localhost/ev/dir"), new ByteArrayInputStream("F".getBytes()), "file", AbstractWelmeVexRepository.getDefaultOptionsMap());
		createFile("http://localhost/ev/four.txt", "F");
		// Removed before the assertion so the listener collects nothing after this point.
		repository.removeWelmeVexRepositoryListener(listener);
		// Six saves give six events, each naming the URI asked for and never a _dir or _file
		// target.
		assertEquals(Arrays.asList("http://localhost/ev/n.lib", "http://localhost/ev/n.lib/inner.txt", "http://localhost/ev/three.txt",
				"http://localhost/ev/dir/x.txt", "http://localhost/ev/dir", "http://localhost/ev/four.txt"), events);
	}

	/** The entries of info, then the kinds of checkPath. */
	private static String info(String uri) throws Exception {
		// The info entries keep their returned order, and the checkPath result is appended through
		// its string form.
		return names(repository.info(ADMIN, URI.createURI(uri), "-1")) + " " + repository.checkPath(ADMIN, URI.createURI(uri), "-1");
	}

	private static String dir(String uri) throws Exception {
		List<IWelmeVexDirEntry> entries = new ArrayList<IWelmeVexDirEntry>();
		repository.getDir(ADMIN, URI.createURI(uri), "-1", false, entries);
		List<String> names = names(entries);
		// Sorting makes the result independent of the order in which getDir returns entries.
		Collections.sort(names);
		return names.toString();
	}

	/**
	 * Maps each entry to its name and kind joined by a space, keeping the input order.
	 */
	private static List<String> names(List<IWelmeVexDirEntry> entries) {
		List<String> names = new ArrayList<String>();
		for (IWelmeVexDirEntry entry : entries) {
			names.add(entry.getName() + " " + entry.getKind());
		}
		return names;
	}
}
