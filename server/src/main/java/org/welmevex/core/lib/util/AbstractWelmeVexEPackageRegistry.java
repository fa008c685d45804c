/*
 * Resolves EPackages by namespace URI, falling back to a repository when the global registry has
 * none. getEPackage turns the nsURI into a candidate repository location and loops over it. Each
 * pass tests the candidate with existsInRepository and isFileInRepository, loads it with
 * checkOutModel, and puts every EPackage found into this registry through registerPackage, after
 * which the lookup is repeated. The nsUris set is shared across calls, so a profile nsURI already
 * checked out is not checked out again unless a pass failed. getValidProfileNames and
 * getDirEntryNames map stored profile file names to identifier forms when the direct name is
 * absent.
 */
package org.welmevex.core.lib.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.osgi.framework.Bundle;

/**
 * Registry that first consults the global EPackage registry and, on a miss, checks the package
 * definition out of the WelmeVex repository and registers it here. Subclasses reach the repository
 * through the four abstract hooks.
 */
public abstract class AbstractWelmeVexEPackageRegistry extends EPackageRegistryImpl {

	// nsURIs whose profile resource has already been loaded
	private final HashSet<String> nsUris;
	

	private static final long serialVersionUID = 1L;

	/**
	 * Passing the global registry as delegate makes super.getEPackage look in this registry's own
	 * map first and then in EPackage.Registry.INSTANCE.
	 */
	public AbstractWelmeVexEPackageRegistry() {
		super(EPackage.Registry.INSTANCE);
		this.nsUris = new HashSet<String>();
	}

	@Override
	public EPackage getEPackage(String nsURI) {

		EPackage ePackage = super.getEPackage(nsURI);
		// Only a miss in both maps starts the repository search; a null nsURI returns null at
		// once.
		if (ePackage == null && nsURI != null) {
			URI uri = URI.createURI(nsURI);
			String profileLocation = "";
			URI dirLocation = null;
			String profileExtension = ".profile.uml";
			boolean loaded = false;
			boolean canceled = false;

			// Each pass either loads a file, rewrites the candidate URI, or gives up once the URI
			// has no segments left, a folder stands at the profile's place or the pass fails.
			while (!loaded && !canceled) {
				try {
					// The branch is chosen by the original nsURI, not the rewritten uri, so every
					// pass of the loop stays on the same branch.
					if (nsURI.contains("/schemas/") || "pathmap".equals(URI.createURI(nsURI).scheme())) {
						if ("pathmap".equals(URI.createURI(nsURI).scheme())) {
							profileLocation = uri.toString().replace("pathmap://", "http://");
						}
						else if (!uri.toString().endsWith(profileExtension) && !uri.toString().endsWith(".epx")) {
							profileLocation = uri.toString() + profileExtension;
						}
						else {
							profileLocation = uri.toString();
						}
						dirLocation = URI.createURI(profileLocation).trimSegments(1);

						if (existsInRepository(URI.createURI(profileLocation))) {

							if (isFileInRepository(URI.createURI(profileLocation))) {
								loaded = true;
								// An nsURI already in the set means its profile was checked out
								// before and super.getEPackage still missed, so null is returned
								// rather than loading the same file again.
								if (nsUris.contains(nsURI)) {
									// the profile for this nsURI was already loaded
									return null;
								}
								else {
									nsUris.add(nsURI);
								}
								Resource resource = checkOutModel(URI.createURI(profileLocation));
								TreeIterator<EObject> allContents = resource.getAllContents();
								// Packages held in annotation contents are registered as well as
								// those lying directly in the resource tree.
								while (allContents.hasNext()) {
									EObject currentObject = allContents.next();

									if (currentObject instanceof EAnnotation) {
										EAnnotation annotation = (EAnnotation) currentObject;
										EList<EObject> contents = annotation.getContents();
										Iterator<EObject> it = contents.iterator();
										while (it.hasNext()) {
											EObject object = it.next();
											if (object instanceof EPackage) {
												registerPackage((EPackage) object);
											}
										}

									}
									else if (currentObject instanceof EPackage) {
										registerPackage((EPackage) currentObject);
									}
								}
							}
							else {
								canceled = true;
							}
						}
						else if (existsInRepository(dirLocation)) {
							// If the folder holds my-prof.profile.uml, the map is my-prof to
							// myprof; a request for .../schemas/myprof misses as a file, matches
							// the value myprof, and uri becomes .../schemas/my-prof.profile.uml
							// for the next pass.
							HashMap<String, String> validProfileNames = getValidProfileNames(dirLocation);
							String validProfileName = URI.createURI(profileLocation).lastSegment();
							int index = validProfileName.indexOf(".profile");
							if (index == -1) {
								index = validProfileName.indexOf(".epx");
							}
							String validProfileNameWithoutExtension = validProfileName.substring(0, index);
							if (validProfileNames.containsValue(validProfileNameWithoutExtension)) {
								// retry with the stored profile name that maps to this identifier
								for (Map.Entry<String, String> entry : validProfileNames.entrySet()) {
									if (validProfileNameWithoutExtension.equals(entry.getValue())) {
										// the stored file keeps its own extension, ".epx" where no ".profile.uml" is stored
										String storedExtension = getDirEntryNames(dirLocation).contains(entry.getKey() + profileExtension) ? profileExtension : ".epx";
										uri = URI.createURI(profileLocation).trimSegments(1).appendSegment(entry.getKey() + storedExtension);
										break;
									}
								}
							}
							else {
								canceled = true;
							}
						}
						else {
							// Neither the file nor its folder exists, so the last segment is
							// dropped and the search walks up toward the root until no segments
							// remain.
							if (uri.segmentCount() == 0) {
								canceled = true;
							}
							else {
								uri = uri.trimSegments(1);
							}
						}
					}
					else {
						boolean setRootPackageURI = false;
						String rootPackageURI = null;
						if (uri.isPlatformPlugin()) {
							Bundle bundle = Platform.getBundle(uri.segment(1));
							if (bundle == null
									&& (uri.toString().equals("platform:/plugin/org.welmevex.reqmechowml/model/reqmechowml.ecore"))) {
								// Only for this one URI with no installed bundle does the first
								// package found redefine nsURI, so the final lookup uses that
								// package's own nsURI.
								setRootPackageURI = true;
							}
							uri = URI.createURI(uri.toString().replace("platform:/plugin/", "http://"));
						}
						if (!"http".equals(uri.scheme())) {
							// prefix the http scheme
							uri = URI.createURI("http://" + uri.toString());
						}
						if (uri.path() == null || uri.path().isEmpty()) {
							// the path is empty
							uri = URI.createURI(uri.toString() + "/" + nsURI);
						}
						if (uri.toString().contains("/UML/")) {
							uri = URI.createURI(uri.toString().replace("/UML/", "/UML_Folder/"));
						}

						if (existsInRepository(uri)) {
							if (isFileInRepository(uri)) {
								loaded = true;
								Resource resource = checkOutModel(uri);
								TreeIterator<EObject> allContents = resource.getAllContents();
								while (allContents.hasNext()) {
									EObject currentObject = allContents.next();
									if (currentObject instanceof EPackage) {
										EPackage currentPackage = (EPackage) currentObject;
										if (setRootPackageURI && rootPackageURI == null) {
											rootPackageURI = currentPackage.getNsURI();
											nsURI = rootPackageURI;
										}
										registerPackage(currentPackage);
									}
								}
							}
							else {
								// A folder at this location is trimmed and retried like a miss,
								// unlike the schema branch, which gives up.
								if (uri.segmentCount() == 0) {
									canceled = true;
								}
								else {
									uri = uri.trimSegments(1);
								}
							}

						}
						else {
							if (uri.segmentCount() == 0) {
								canceled = true;
							}
							else {
								uri = uri.trimSegments(1);
							}
						}
					}
				}
				catch (Exception ex) {
					// the same pass would fail again: give up, and let a later lookup check the
					// profile out again
					nsUris.remove(nsURI);
					canceled = true;
				}
			}
			if (loaded) {
				// nsURI may by now be the root package's nsURI; packages were put under their own
				// nsURIs, so this still returns null if none of them matches.
				ePackage = super.getEPackage(nsURI);
			}
		}
		return ePackage;
	}

	/**
	 * Maps each folder entry ending in .profile.uml or .epx to its base name stripped of
	 * characters not allowed in a Java identifier. For example, my-prof.profile.uml gives my-prof
	 * to myprof. Other entries are ignored, and a base name stored with both extensions yields a
	 * single entry.
	 */
	private HashMap<String, String> getValidProfileNames(URI dirLocation) {
		HashMap<String, String> validProfileNames = new HashMap<String, String>();
		ArrayList<String> invalidProfileNames = new ArrayList<String>();
		List<String> entries = getDirEntryNames(dirLocation);

		for (Iterator<String> iterator = entries.iterator(); iterator.hasNext();) {
			String profileName = iterator.next();
			String profileNameWithoutExtension = "";
			if (profileName.endsWith(".profile.uml")) {
				profileNameWithoutExtension = profileName.substring(0, profileName.indexOf(".profile"));
				invalidProfileNames.add(profileNameWithoutExtension);
			}
			else if (profileName.endsWith(".epx")) {
				profileNameWithoutExtension = profileName.substring(0, profileName.indexOf(".epx"));
				invalidProfileNames.add(profileNameWithoutExtension);
			}
		}

		if (!invalidProfileNames.isEmpty()) {
			for (String name : invalidProfileNames) {
				// make a valid Java identifier out of the name
				StringBuffer validJavaIdentifier = new StringBuffer();

				// A first character that cannot start an identifier is dropped, not replaced, so
				// 1abc becomes abc.
				char char_0 = name.charAt(0);
				if (Character.isJavaIdentifierStart(char_0)) {
					validJavaIdentifier.append(char_0);
				}
				for (int i = 1; i < name.length(); i++) {
					char char_i = name.charAt(i);
					if (Character.isJavaIdentifierPart(char_i)) {
						validJavaIdentifier.append(char_i);
					}
				}

				// add to the map of valid names
				validProfileNames.put(name, validJavaIdentifier.toString());
			}
		}
		else {
			return validProfileNames;
		}
		return validProfileNames;
	}

	private void registerPackage(EPackage ePackage) {
		// A package that already has a DynamicEFactoryImpl keeps it; every other package gets a
		// new one before it is registered.
		if (!(ePackage.getEFactoryInstance() instanceof DynamicEFactoryImpl)) {
			ePackage.setEFactoryInstance(new DynamicEFactoryImpl());
		}
		// The key is the package's own nsURI, which can differ from the nsURI requested in
		// getEPackage; a duplicate nsURI replaces the earlier package.
		put(ePackage.getNsURI(), ePackage);
	}

	/**
	 * existsInRepository is called for both file and folder locations, isFileInRepository tells a
	 * file apart, checkOutModel loads the resource that is scanned, and getDirEntryNames lists a
	 * folder's entry names.
	 */
	protected abstract boolean existsInRepository(URI uri);

	protected abstract boolean isFileInRepository(URI uri);

	protected abstract Resource checkOutModel(URI uri);

	protected abstract List<String> getDirEntryNames(URI dirURI);

}
