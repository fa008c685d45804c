/*
 * Runs one pass over a configured repository: it authenticates the default user, stores a
 * metamodel and a model only when they are missing, checks the model out, sets its name to the
 * current time and checks it in, then prints the folder listing and log. The metamodel is stored
 * before the model because the model's type URI, METAMODEL + "#//Library", names the Library class
 * inside it. The same Session object goes to every repository call. Creation is guarded by exists
 * checks, so later runs reuse what is stored and only add a new check-in.
 */
package org.welmevex.example;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogEntry;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogPath;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.common.AbstractWelmeVexRepository;
import org.welmevex.services.repository.server.common.WelmeVexRepositoryFactory;
import org.welmevex.services.repository.server.common.WelmeVexSystemSessionImpl;

/**
 * Opens the repository named by the locations file (system property "welmevex.locations"), stores
 * a metamodel, creates a folder and a model in it, checks the model out, changes it and checks it
 * in, then lists the folder and prints its log. Run it again: what exists already is kept.
 */
public class RepositoryExample {

	static final String METAMODEL = "http://example.org/mm/library.ecore";
	static final String FOLDER = "http://example.org/models";
	/**
	 * MODEL lies directly under FOLDER, so the folder listing and the folder's log both include
	 * the model.
	 */
	static final String MODEL = FOLDER + "/my.library";

	/** The caller's session: the default user. */
	static class Session extends WelmeVexSystemSessionImpl {
		@Override
		public String getValueForKey(String key) {
			// Answers only "username" and "password", with the same pair passed to authenticate
			// below; any other key gives null.
			return "username".equals(key) ? "Admin" : "password".equals(key) ? "WelmeVex" : null;
		}
	}

	public static void main(String[] args) throws Exception {
		IWelmeVexRepository repository = WelmeVexRepositoryFactory.createWelmeVexRepository();
		// A null repository ends the program before any call is made on it.
		if (repository == null) {
			System.out.println("No repository location: start with -Dwelmevex.locations=<locations file>");
			return;
		}
		IWelmeVexSession session = new Session();
		System.out.println("Admin authenticated: " + repository.authenticate("Admin", "WelmeVex"));

		// The exists check makes the metamodel block run only on the first run against an empty
		// location.
		if (!repository.exists(session, URI.createURI(METAMODEL), "-1")) {
			// a metamodel: Library with a name; its nsURI is where it is stored
			EPackage library = EcoreFactory.eINSTANCE.createEPackage();
			library.setName("library");
			library.setNsPrefix("library");
			library.setNsURI(METAMODEL);
			EClass libraryClass = EcoreFactory.eINSTANCE.createEClass();
			libraryClass.setName("Library");
			EAttribute name = EcoreFactory.eINSTANCE.createEAttribute();
			name.setName("name");
			name.setEType(EcorePackage.Literals.ESTRING);
			libraryClass.getEStructuralFeatures().add(name);
			library.getEClassifiers().add(libraryClass);
			// The resource returned by createModel is emptied and refilled with the package, so
			// only the library package is checked in.
			Resource resource = repository.createModel(session, null, URI.createURI(METAMODEL), URI.createURI("http://www.eclipse.org/emf/2002/Ecore#//EClass"), "store the metamodel", AbstractWelmeVexRepository.getDefaultOptionsMap());
			resource.getContents().clear();
			resource.getContents().add(library);
			repository.checkInModel(session, resource, "store the metamodel", AbstractWelmeVexRepository.getDefaultOptionsMap());
		}
		// The folder and the model are created together, and only when the model is missing.
		if (!repository.exists(session, URI.createURI(MODEL), "-1")) {
			repository.createDir(session, URI.createURI(FOLDER), "create the folder", AbstractWelmeVexRepository.getDefaultOptionsMap());
			repository.createModel(session, null, URI.createURI(MODEL), URI.createURI(METAMODEL + "#//Library"), "create the model", AbstractWelmeVexRepository.getDefaultOptionsMap());
		}

		Resource model = repository.checkOutModel(session, URI.createURI(MODEL));
		// get(0) throws IndexOutOfBoundsException if the checked-out model has no root object.
		EObject root = model.getContents().get(0);
		// The attribute is found by its name "name", the one the metamodel above defines;
		// getEStructuralFeature gives null for an unknown name.
		root.eSet(root.eClass().getEStructuralFeature("name"), "changed at " + new Date());
		repository.checkInModel(session, model, "change the name", AbstractWelmeVexRepository.getDefaultOptionsMap());
		System.out.println("Checked in: " + root.eGet(root.eClass().getEStructuralFeature("name")));

		List<IWelmeVexDirEntry> entries = new ArrayList<IWelmeVexDirEntry>();
		// getDir fills the list passed in rather than returning the entries.
		repository.getDir(session, URI.createURI(FOLDER), "-1", false, entries);
		for (IWelmeVexDirEntry entry : entries) {
			System.out.println("Entry: " + entry.getUrl() + " (" + entry.getKind() + ", revision " + entry.getRevision() + ")");
		}

		for (IWelmeVexRepositoryLogEntry logEntry : repository.getLogEntries(session, new URI[] { URI.createURI(FOLDER) }, "0", "-1", true, false, 0, false, null)) {
			System.out.println("Revision " + logEntry.getRevision() + " by " + logEntry.getAuthor() + ": " + logEntry.getMessage());
			// Each log entry's changed paths come as a map, and only its values are printed.
			for (IWelmeVexRepositoryLogPath path : logEntry.getChangedPaths().values()) {
				System.out.println("  " + path.getAction() + " " + path.getPath());
			}
		}
	}
}
