/*
 * Connects the package registry base class to a repository by answering its four lookup hooks,
 * existence, file check, model checkout and directory listing, with calls on the repository under
 * the internal session and the revision string "-1". Every hook passes its URI straight through.
 * Failures from exists, info and checkOutModel are wrapped in RuntimeException, and failures from
 * getDir are wrapped in RepositoryRuntimeException with the original message.
 */
package org.welmevex.services.repository.server.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.welmevex.core.lib.util.AbstractWelmeVexEPackageRegistry;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.WelmeVexNodeKind;

public class WelmeVexPackageRegistryImpl extends
		AbstractWelmeVexEPackageRegistry {

	/**
	 * generated
	 */
	private static final long serialVersionUID = 250501014883935077L;

	protected AbstractWelmeVexRepository welmeVexRepository;

	public WelmeVexPackageRegistryImpl(AbstractWelmeVexRepository welmeVexRepository) {
		this.welmeVexRepository = welmeVexRepository;
	}

	protected boolean existsInRepository(URI uri) {
		try {
			return welmeVexRepository.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, uri, "-1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected boolean isFileInRepository(URI uri) {
		List<IWelmeVexDirEntry> entries;
		try {
			entries = welmeVexRepository.info(AccessManager.INTERNAL_MODEL_BUS_SESSION, uri, "-1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A null listing from info counts as no file.
		if (entries == null) {
			return false;
		}

		// Returns true at the first FILE entry, so a listing with only other kinds gives false.
		for (IWelmeVexDirEntry welmeVexDirEntry : entries) {
			if (WelmeVexNodeKind.FILE.equals(welmeVexDirEntry.getKind())) {
				return true;
			}
		}
		return false;
	}

	protected Resource checkOutModel(URI uri) {
		try {
			return welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, uri, "-1", new HashMap<String, Object>());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected List<String> getDirEntryNames(URI dirURI) {
		List<IWelmeVexDirEntry> entries = new ArrayList<IWelmeVexDirEntry>();
		List<String> entryNames = new ArrayList<String>();
		try {
			// getDir fills the list passed to it rather than returning one, so an empty directory
			// gives an empty name list.
			welmeVexRepository.getDir(AccessManager.INTERNAL_MODEL_BUS_SESSION, dirURI, "-1", false, entries);
		} catch (Exception e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		// Names keep the order in which getDir added the entries.
		for (IWelmeVexDirEntry welmeVexDirEntry : entries) {
			entryNames.add(welmeVexDirEntry.getName());
		}
		return entryNames;
	}
}
