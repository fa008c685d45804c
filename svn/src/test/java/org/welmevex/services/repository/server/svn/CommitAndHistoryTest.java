/*
 * Tests the repository's multi-part commit and its history queries. The interface commit puts
 * added files, modified files, new folders and deletions into one revision and keeps nothing when
 * a step fails; the AbstractWelmeVexRepository variant taking an OptionsMap makes one revision per
 * step and stops at the first failure, keeping the steps already done. The history test builds
 * three revisions on one file and checks log entries by range, by revision and by date. Path
 * actions are compared as sorted strings built by actions.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.welmevex.services.repository.server.svn.FilesAndFoldersTest.failsWith;
import static org.welmevex.services.repository.server.svn.FilesAndFoldersTest.revision;
import static org.welmevex.services.repository.server.svn.FilesAndFoldersTest.uri;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.activation.DataHandler;

import org.eclipse.emf.common.util.URI;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.PathFileContentMapEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.services.repository.server.IWelmeVexExtendedRepositoryLogEntry;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogEntry;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogPath;
import org.welmevex.services.repository.server.common.AbstractWelmeVexRepository;

public class CommitAndHistoryTest extends RepositoryTestSupport {

	@Test
	public void commitInOneRevision() throws Exception {
		createFile("http://host/k/keep.txt", "keep");
		createFile("http://host/k/gone.txt", "gone");
		// The last file created gives the head revision before the commit.
		long before = Long.parseLong(revision("http://host/k/gone.txt"));
		// Arguments in order: added files, modified files, new folders, deleted paths, message.
		repository.commit(ADMIN, entries("http://host/k/new/n.txt", "new"), entries("http://host/k/keep.txt", "kept"), Arrays.asList("http://host/k/sub/dir"), Arrays.asList("http://host/k/gone.txt"), "all in one");

		assertEquals("new", read("http://host/k/new/n.txt", "-1"));
		assertEquals("kept", read("http://host/k/keep.txt", "-1"));
		assertTrue(repository.exists(ADMIN, uri("http://host/k/sub/dir"), "-1"));
		assertFalse(repository.exists(ADMIN, uri("http://host/k/gone.txt"), "-1"));
		IWelmeVexExtendedRepositoryLogEntry head = repository.getExtendedLogEntry(ADMIN, "-1", -1L);
		assertEquals(String.valueOf(before + 1), head.getRevision());
		assertEquals("all in one", head.getMessage());
		// Parent folders that did not exist (new, sub) are reported as ADDED alongside the paths
		// named in the call.
		assertEquals("{/host/k/gone.txt=DELETED, /host/k/keep.txt=MODIFIED, /host/k/new=ADDED, /host/k/new/n.txt=ADDED, /host/k/sub=ADDED, /host/k/sub/dir=ADDED}", actions(head));

		// a failing step keeps nothing of the commit
		failsWith(RepositoryRuntimeException.class, () -> repository.commit(ADMIN, entries("http://host/k/half/n.txt", "x"), entries("http://host/k/none.txt", "x"), null, null, "fails"));
		// none.txt does not exist, so modifying it fails, and the file added in the same call is
		// absent afterwards.
		assertFalse(repository.exists(ADMIN, uri("http://host/k/half/n.txt"), "-1"));
	}

	@Test
	public void commitStepByStep() throws Exception {
		AbstractWelmeVexRepository steps = (AbstractWelmeVexRepository) repository;
		createFile("http://host/s/keep.txt", "keep");
		createFile("http://host/s/gone.txt", "gone");
		long before = Long.parseLong(revision("http://host/s/gone.txt"));
		// Four steps here, one new file, one modified file, one folder and one deletion, so the
		// head advances from before to before + 4.
		steps.commit(ADMIN, entries("http://host/s/new/n.txt", "new"), entries("http://host/s/keep.txt", "kept"), Arrays.asList("http://host/s/dir"), Arrays.asList("http://host/s/gone.txt"), "step", new OptionsMap());

		assertEquals("new", read("http://host/s/new/n.txt", "-1"));
		assertEquals("kept", read("http://host/s/keep.txt", "-1"));
		assertTrue(repository.exists(ADMIN, uri("http://host/s/dir"), "-1"));
		assertFalse(repository.exists(ADMIN, uri("http://host/s/gone.txt"), "-1"));
		// one revision per step
		assertEquals(String.valueOf(before + 4), repository.getExtendedLogEntry(ADMIN, "-1", -1L).getRevision());

		// the first failure stops: the folder before it stays, the deletion after it is not done
		failsWith(RepositoryRuntimeException.class, () -> steps.commit(ADMIN, null, entries("http://host/s/none.txt", "x"), Arrays.asList("http://host/s/dir2"), Arrays.asList("http://host/s/keep.txt"), "fails", new OptionsMap()));
		assertTrue(repository.exists(ADMIN, uri("http://host/s/dir2"), "-1"));
		assertTrue(repository.exists(ADMIN, uri("http://host/s/keep.txt"), "-1"));
	}

	@Test
	public void history() throws Exception {
		createFile("http://host/h/a.txt", "1");
		// Three revisions on a.txt: creation (which also adds folder h), modification and
		// deletion.
		repository.checkInFile(ADMIN, uri("http://host/h/a.txt"), new ByteArrayInputStream("2".getBytes()), "change a", new OptionsMap());
		repository.delete(ADMIN, uri("http://host/h/a.txt"), "delete a", "-1");

		// Asks for the log of folder h from revision 0 to head; the expected list shows the three
		// entries oldest first.
		IWelmeVexRepositoryLogEntry[] log = repository.getLogEntries(ADMIN, new URI[] { uri("http://host/h") }, "0", "-1", true, false, 0, false, null);
		List<String> lines = new ArrayList<String>();
		for (IWelmeVexRepositoryLogEntry entry : log) {
			lines.add(entry.getAuthor() + " " + entry.getMessage() + " " + actions(entry));
		}
		assertEquals("[Admin create http://host/h/a.txt {/host/h=ADDED, /host/h/a.txt=ADDED}, Admin change a {/host/h/a.txt=MODIFIED}, Admin delete a {/host/h/a.txt=DELETED}]", lines.toString());

		// The middle entry is the modification.
		String changed = log[1].getRevision();
		IWelmeVexExtendedRepositoryLogEntry byRevision = repository.getExtendedLogEntry(ADMIN, changed, -1L);
		assertEquals(changed, byRevision.getRevision());
		assertEquals("change a", byRevision.getMessage());
		// The previous revision and its date are those of the creation entry.
		assertEquals(log[0].getRevision(), byRevision.getPreviousRevision());
		assertEquals(log[0].getDate(), byRevision.getPreviousRevisionDate());
		assertEquals(log[1].getDate(), byRevision.getDate());
		assertEquals("{/host/h/a.txt=MODIFIED}", actions(byRevision));

		// A null revision with a timestamp looks the entry up by date, here the deletion's.
		IWelmeVexExtendedRepositoryLogEntry byDate = repository.getExtendedLogEntry(ADMIN, null, log[2].getDate().getTime());
		assertEquals(log[2].getDate(), byDate.getDate());
		assertNotNull(byDate.getPreviousRevision());
		// A time 1 ms after the epoch precedes every revision, so no entry is found.
		assertNull(repository.getExtendedLogEntry(ADMIN, null, 1L));
		// Neither a revision nor a time is given, which is rejected.
		failsWith(RepositoryRuntimeException.class, () -> repository.getExtendedLogEntry(ADMIN, null, -1L));
	}

	/**
	 * One entry whose content is wrapped in a DataHandler; the returned list is immutable.
	 */
	private static List<PathFileContentMapEntry> entries(String path, String content) throws Exception {
		PathFileContentMapEntry entry = new PathFileContentMapEntry();
		entry.setPath(path);
		entry.setFileContent(new DataHandler(dataSource(content)));
		return Collections.singletonList(entry);
	}

	private static String actions(IWelmeVexRepositoryLogEntry entry) {
		// The TreeMap orders paths alphabetically so the string compares equal regardless of the
		// order of getChangedPaths.
		Map<String, Object> actions = new TreeMap<String, Object>();
		for (IWelmeVexRepositoryLogPath path : entry.getChangedPaths().values()) {
			actions.put(path.getPath(), path.getAction());
		}
		return actions.toString();
	}
}
