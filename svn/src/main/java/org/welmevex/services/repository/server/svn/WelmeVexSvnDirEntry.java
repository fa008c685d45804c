/*
 * Adapts SVNKit directory listings into WelmeVex directory entries. The constructor copies each
 * field from an SVNDirEntry. A DIR or FILE node kind is mapped to its WelmeVex counterpart, and
 * any other kind becomes UNKNOWN. A static helper replaces, in place, the raw entries in a
 * collection with wrapped ones.
 */
package org.welmevex.services.repository.server.svn;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.WelmeVexNodeKind;
import org.welmevex.services.repository.server.impl.WelmeVexDirEntryImpl;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNNodeKind;

/**
 * WelmeVex view of an SVNKit directory entry. The URL is rebuilt against the given repository
 * location.
 */
public class WelmeVexSvnDirEntry extends WelmeVexDirEntryImpl {

	public WelmeVexSvnDirEntry(SVNDirEntry dirEntry,
			String svnRepositoryLocation) throws MalformedURLException {
		this.name = dirEntry.getName();
		this.kind = convertSVNNodeKindToWelmeVexNodeKind(dirEntry.getKind());
		this.size = dirEntry.getSize();
		// The numeric SVN revision is kept as its decimal string, e.g. 42 becomes "42".
		this.revision = String.valueOf(dirEntry.getRevision());
		this.creationDate = dirEntry.getDate();
		this.lastAuthor = dirEntry.getAuthor();
		this.commitMessage = dirEntry.getCommitMessage();
		this.url = convertSVNURLtoWelmeVexURL(dirEntry.getURL().toString(),
				svnRepositoryLocation);
	}

	public static WelmeVexNodeKind convertSVNNodeKindToWelmeVexNodeKind(
			SVNNodeKind svnNodeKind) {
		// compareTo returning 0 is used as the equality test for the enum-like SVNNodeKind values.
		if (SVNNodeKind.DIR.compareTo(svnNodeKind) == 0) {
			return WelmeVexNodeKind.DIR;
		} else if (SVNNodeKind.FILE.compareTo(svnNodeKind) == 0) {
			return WelmeVexNodeKind.FILE;
		}
		return WelmeVexNodeKind.UNKNOWN;
	}

	/**
	 * Although typed as IWelmeVexDirEntry, the collection must hold SVNDirEntry objects at
	 * runtime; any other element makes the cast fail with ClassCastException.
	 */
	public static void convertSVNDirEntryCollectionToWelmeVexDirEntryCollectionDestructive(
			Collection<IWelmeVexDirEntry> collection,
			String svnRepositoryLocation) throws MalformedURLException {
		ArrayList<IWelmeVexDirEntry> list = new ArrayList<IWelmeVexDirEntry>(); 
		Iterator<IWelmeVexDirEntry> iterator = collection.iterator();
		while (iterator.hasNext()) {
			SVNDirEntry currentSVNDirEntry = (SVNDirEntry) iterator.next();
			list.add(new WelmeVexSvnDirEntry(
					currentSVNDirEntry, svnRepositoryLocation));
			// Removing through the iterator avoids ConcurrentModificationException; the collection
			// must support removal.
			iterator.remove();
		}
		// Converted entries are added only after the loop. If a constructor throws midway, the
		// entries already removed are not put back.
		collection.addAll(list);
	}

}
