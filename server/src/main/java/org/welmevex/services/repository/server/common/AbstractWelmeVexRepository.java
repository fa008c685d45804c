/*
 * Implements the store-independent part of a model repository. Each public operation first checks
 * the session's rights through AccessManager. It then moves content through byte buffers or
 * temporary files and EMF resource sets into the abstract file primitives (internalSaveFile,
 * internalLoadFile, _internalExists, getFileProperty and the rest) that a subclass implements for
 * a concrete store. Models are parsed in a resource set that uses this repository's package
 * registry and URI handler, after UML, profile and notation metamodels kept in the repository are
 * registered on demand. Dependency records are refreshed when content is written, and
 * control/uncontrol move an element into or out of its own file, saving every model that refers to
 * it. Symbolic links, stored as the MB_SymLink file property, widen exists, info and checkPath.
 */
package org.welmevex.services.repository.server.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.welmevex.core.lib.util.DynamicEFactoryImpl;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.DependenciesInfo;
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.InvalidRevisionException;
import org.welmevex.dosgi.repository.descriptor.InvalidServiceDescriptionException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.OptionMapEntry;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.OutgoingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.PathFileContentMapEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.ServiceProperties;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.IWelmeVexExtendedRepositoryLogEntry;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexRepositoryListener;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.LockInfo;
import org.welmevex.services.repository.server.WelmeVexNodeKind;
import org.welmevex.services.repository.server.WelmeVexURIHandler;
import org.welmevex.services.repository.server.resource.io.IResourceHandler;
import org.welmevex.services.repository.server.resource.io.ResourceHandlerFactory;

import status.StatusModel;

/**
 * Abstract base for repository back ends. It owns the access, lock, dependency, change-commit and
 * service managers, and leaves the storage primitives, log-entry lookup, symbolic-link lookup and
 * control/uncontrol property updates to subclasses.
 */
public abstract class AbstractWelmeVexRepository implements IWelmeVexRepository {

	/**
	 * The modes of internalSaveFile: MODE_CREATE adds a new file, MODE_UPDATE changes an existing one.
	 */
	protected static final int MODE_CREATE = 1;
	protected static final int MODE_UPDATE = 2;

	/**
	 * Shared by every repository instance; created lazily by getDefaultOptionsMap and used as the
	 * options for the saves made during control and uncontrol.
	 */
	protected static OptionsMap defaultOptionsMap;

	/**
	 * Set of the listeners registered on the commands
	 */
	private final Collection<IWelmeVexRepositoryListener> welmeVexRepositoryListeners = new HashSet<IWelmeVexRepositoryListener>();

	/**
	 * Every public operation calls checkAccessRights on it with READ or WRITE before doing any
	 * work; authenticate delegates user validation to it as well.
	 */
	protected AccessManager accessManager;

	/**
	 * Holds the lock records that getLocks filters by URL prefix and that lock/unlock add and
	 * remove per user name.
	 */
	protected final LockManager lockManager;

	/**
	 * Created lazily by getWelmeVexPackageRegistryImpl. It is installed as the package registry of
	 * every resource set made here, so packages registered once serve all later loads.
	 */
	private WelmeVexPackageRegistryImpl welmeVexPackageRegistryImpl;

	/**
	 * Records the outgoing and incoming references of each stored model; it is refreshed whenever
	 * content is parsed for dependencies or saved by saveAll and control.
	 */
	protected final DependenciesManager dependenciesManager;

	protected final ChangeCommitManager changeCommitManager;

	protected final ServicesManager servicesManager;

	/**
	 * Packages already registered by registerUMLPackage; the contains check on it stops the
	 * recursion into subpackages from visiting a package twice.
	 */
	protected final List<EPackage> packages;

	/**
	 * Read by areSymbolicLinksEnabled; when true, exists retries through the symbolic link that
	 * getSymLinkForFileURI reports for a missing file.
	 */
	protected boolean enableSymbolicLinks = true;

	/**
	 * Cache for a single URI handler, tied to the session it was made for; see
	 * getWelmeVexURIHandler.
	 */
	private WelmeVexURIHandler welmeVexURIHandler;

	/**
	 * Default constructor for the WelmeVex repository
	 */
	public AbstractWelmeVexRepository() {
		// Each manager receives this repository while the constructor is still running, so
		// subclass fields are not yet initialised when the managers' constructors see it.
		accessManager = new AccessManager(this);
		lockManager = new LockManager(this);
		dependenciesManager = new DependenciesManager(this);
		changeCommitManager = new ChangeCommitManager(this);
		servicesManager = new ServicesManager();
		packages = new ArrayList<EPackage>();
	}

	/**
	 * Returns the default options map object.
	 * 
	 * @return The default options map object.
	 */
	public static OptionsMap getDefaultOptionsMap() {
		// Lazy creation on first call; every later call returns the same instance.
		if (AbstractWelmeVexRepository.defaultOptionsMap == null) {
			AbstractWelmeVexRepository.defaultOptionsMap = new OptionsMap();
		}
		return AbstractWelmeVexRepository.defaultOptionsMap;
	}

	protected static Map<String, Object> optionsMapToMap(final OptionsMap options) {
		// Flattens the option entries into a plain map. A null options object gives an empty map,
		// and a repeated option name keeps the value of its last entry.
		Map<String, Object> map = new HashMap<String, Object>();
		if (options == null) {
			return map;
		}
		List<OptionMapEntry> entries = options.getMapEntry();
		for (OptionMapEntry mapEntry : entries) {
			map.put(mapEntry.getOptionName(), mapEntry.getOptionValue());
		}
		return map;
	}

	/**
	 * Both OptionsMap overloads build a fresh map on each call, so looking up several options
	 * costs one conversion per lookup.
	 */
	protected static Object getOption(final OptionsMap options, final String optionName) {
		return getOption(optionsMapToMap(options), optionName);
	}

	protected static String getOptionAsString(final OptionsMap options, final String optionName) {
		return getOptionAsString(optionsMapToMap(options), optionName);
	}

	protected static String getOptionAsString(final Map<String, Object> options, final String optionName) {
		// Returns the value's toString, or null when the option is absent or its value is null;
		// for example an Integer 5 stored under "x" yields "5".
		Object optionValue = getOption(options, optionName);
		if (optionValue != null) {
			return optionValue.toString();
		}
		return null;
	}

	protected static Object getOption(final Map<String, Object> options, final String optionName) {
		// A null map, a missing key and a key mapped to null all give null, so callers cannot tell
		// these cases apart.
		if (options == null) {
			return null;
		}
		if (options.containsKey(optionName)) {
			return options.get(optionName);
		}
		return null;
	}
	
	/**
	 * Converts a query-like string <code>domain1:property=value&domain2:something=another&someotherproperty=true</code>
	 * into a map. The map keys will correspond to the parameter names and the values to the parameter value objects.
	 * 
	 * @param query A string that can be parsed as query.
	 * 
	 * @return A properties map with parameters in a query-like string.
	 */
	public static Map<String, String> getQueryMap(String query) {
		// Each parameter must contain '='. Only the text between the first and second '=' becomes
		// the value, so "a=b=c" maps "a" to "b". Names and values are URI-decoded, and a repeated
		// name keeps its last value. For example "domain1:property=value&flag=true" gives
		// {"domain1:property"="value", "flag"="true"}.
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			String[] tmp = param.split("=");
			String name = URI.decode(tmp[0]);
			String value = URI.decode(tmp[1]);
			map.put(name, value);
		}
		return map;
	}

	protected WelmeVexPackageRegistryImpl getWelmeVexPackageRegistryImpl() {
		// Created on first use rather than in the constructor, and given this repository when it
		// is created.
		if (welmeVexPackageRegistryImpl == null) {
			welmeVexPackageRegistryImpl = new WelmeVexPackageRegistryImpl(this);
		}
		return welmeVexPackageRegistryImpl;
	}

	/**
	 * Adds a new listener to the list of registered listeners.
	 * 
	 * @param welmeVexRepositoryListener
	 *            The listener to be added.
	 * 
	 * @return <code>true</code> if the listener was added correctly.
	 * <code>false</code> if otherwise.
	 */
	@Override
	public boolean addWelmeVexRepositoryListener(IWelmeVexRepositoryListener welmeVexRepositoryListener) {
		// The listeners are kept in a HashSet: adding one that is already registered returns
		// false, and notification order is unspecified.
		return welmeVexRepositoryListeners.add(welmeVexRepositoryListener);
	}

	/**
	 * Removes a specified listener from the list of registered listeners.
	 * 
	 * @param welmeVexRepositoryListener
	 *            The listener to be removed.
	 * 
	 * @return <code>true</code> if the listener was removed correctly.
	 * <code>false</code> if otherwise.
	 */
	@Override
	public boolean removeWelmeVexRepositoryListener(IWelmeVexRepositoryListener welmeVexRepositoryListener) {
		return welmeVexRepositoryListeners.remove(welmeVexRepositoryListener);
	}

	protected void notifyCreateModel(final URI modelUri, final IWelmeVexSession session) {
		// Listeners are called on the caller's thread in set order; an exception thrown by one
		// listener stops the loop, so the remaining listeners are not notified.
		for (IWelmeVexRepositoryListener currentWelmeVexRepositoryListener : welmeVexRepositoryListeners) {
			// Notify the creation of a new model
			currentWelmeVexRepositoryListener.createModel(modelUri, session);
		}
	}

	protected void notifyUpdateModel(final URI modelUri, final IWelmeVexSession session) {
		for (IWelmeVexRepositoryListener currentWelmeVexRepositoryListener : welmeVexRepositoryListeners) {
			// Notify the update of a model
			currentWelmeVexRepositoryListener.updateModel(modelUri, session);
		}
	}

	/**
	 * Public, unlike the other notify methods, so deletions performed outside this class can still
	 * reach the listeners.
	 */
	public void notifyDeleteModel(final URI modelUri, final IWelmeVexSession session) {
		for (IWelmeVexRepositoryListener currentWelmeVexRepositoryListener : welmeVexRepositoryListeners) {
			// Notify the delete of a model
			currentWelmeVexRepositoryListener.deleteModel(modelUri, session);
		}
	}

	/**
	 * Called by commitChangeModel with a DataHandler over a temporary file that is deleted as soon
	 * as this loop returns.
	 */
	protected void notifyCommitChangeModel(String messageID, URI	modelURI, final DataHandler changeModelContent) {
		for (IWelmeVexRepositoryListener currentWelmeVexRepositoryListener : welmeVexRepositoryListeners) {
			// Notify the commit of a change model
			currentWelmeVexRepositoryListener.commitChangeModelNotification(messageID, modelURI, changeModelContent);
		}
	}
	
	/**
	 * Finds the nearest strict ancestor of uri that exists at the head revision ("-1"). A root URI
	 * with no segments that does not exist gives null.
	 */
	protected URI getAvailablePathURI(final IWelmeVexSession session, final URI uri) throws RepositoryAuthentificationException {
			try {
			if (uri.segmentCount() == 0) {
				if (!exists(session, uri, "-1")){
					return null;
				}
			}
		} catch (NonExistingResourceException e) {
			e.printStackTrace();
			return null;
		}

		String[] pathSegments = uri.segments();
		// The search starts one level above uri, so uri itself is never returned.
		URI subURI = uri.trimSegments(1);
 
		try {
			int i = pathSegments.length - 1;
			while (i >= 0) {
				if (!exists(session, subURI, "-1")) {
					if (subURI.segmentCount() > 0) {
						subURI = subURI.trimSegments(1);
					} else {
						return null;
					}
				}
				i--;
			}
		} catch (NonExistingResourceException e) {
			e.printStackTrace();
			return null;
		}

		return subURI;
	}
	
	/**
	 * Loads each known UML and Types metamodel from the repository when it is stored there and not
	 * yet registered. Metamodels that are absent are skipped silently.
	 */
	protected void registerUMLMetaModel(final IWelmeVexSession session) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException {
		URI uml500URI = URI.createURI("http://www.eclipse.org/uml2/5.0.0/UML");
		URI uml400URI = URI.createURI("http://www.eclipse.org/uml2/4.0.0/UML");
		URI uml300URI = URI.createURI("http://www.eclipse.org/uml2/3.0.0/UML");
		URI uml210URI = URI.createURI("http://www.eclipse.org/uml2/2.1.0/UML");

		URI uml500TypesURI = URI.createURI("http://www.eclipse.org/uml2/5.0.0/Types");
		URI uml400TypesURI = URI.createURI("http://www.eclipse.org/uml2/4.0.0/Types");
		

		URI[] modelURIs = {uml500URI, uml400URI, uml300URI, uml210URI, uml500TypesURI, uml400TypesURI};

		for (URI mmURI : modelURIs) {
			// The registry check comes first, so a metamodel that is already registered costs no
			// existence query or checkout.
			if (!getWelmeVexPackageRegistryImpl().containsKey(mmURI.toString()) && exists(session, mmURI, "-1")) {
				Resource resource = this.checkOutModel(session, mmURI);
				EPackage ePackage = (EPackage) resource.getContents().get(0);
				// The package is read from a stored model rather than generated code, so a dynamic
				// factory is installed to let EMF create instances of its classes.
				ePackage.setEFactoryInstance(new DynamicEFactoryImpl());
				registerUMLPackage(ePackage);
			}
		}
	}
	
	/**
	 * Puts the package in the global EMF registry and in the repository registry under its
	 * namespace URI, then recurses into its subpackages.
	 */
	private void registerUMLPackage(final EPackage ePackage) {
		EPackage.Registry.INSTANCE.put(ePackage.getNsURI(), ePackage);
		getWelmeVexPackageRegistryImpl().put(ePackage.getNsURI(), ePackage);
		// Registration under the namespace URI happens on every call, but the recursion only runs
		// the first time a package is seen, which bounds the work for shared subpackages.
		if(!this.packages.contains(ePackage)) {
			this.packages.add(ePackage);
			for(int p = 0; p < ePackage.getESubpackages().size(); p++) {
				EPackage subpackage = ePackage.getESubpackages().get(p);
				registerUMLPackage(subpackage);
			}
		}
	}
	
	/**
	 * Each profile is loaded only if the package it defines is missing from the repository
	 * registry and the profile file exists.
	 */
	protected void registerUMLProfiles(final IWelmeVexSession session) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException {
		URI ecoreProfile = URI.createURI("http://UML_PROFILES/Ecore.profile.uml");
		URI standardProfile = URI.createURI("http://UML_PROFILES/Standard.profile.uml");
		URI uml400L2Profile = URI.createURI("http://UML_PROFILES/StandardL2.profile.uml");
		URI uml400L3Profile = URI.createURI("http://UML_PROFILES/StandardL3.profile.uml");
		
		// The metamodels are registered first, because the profile files are UML models and can
		// only be parsed once the UML packages are known.
		this.registerUMLMetaModel(session);
		
		if (!getWelmeVexPackageRegistryImpl().containsKey("http://www.eclipse.org/uml2/schemas/Ecore/5") && exists(session, ecoreProfile, "-1")) {
			registerUMLProfilePackages(ecoreProfile);
		}

		if (!getWelmeVexPackageRegistryImpl().containsKey("http://www.eclipse.org/uml2/schemas/Standard/1") && exists(session, standardProfile, "-1")) {
			registerUMLProfilePackages(standardProfile);
		}

		if (!getWelmeVexPackageRegistryImpl().containsKey("http://www.eclipse.org/uml2/4.0.0/UML/Profile/L2") && exists(session, uml400L2Profile, "-1")) {
			registerUMLProfilePackages(uml400L2Profile);
		}

		if (!getWelmeVexPackageRegistryImpl().containsKey("http://www.eclipse.org/uml2/4.0.0/UML/Profile/L3") && exists(session, uml400L3Profile, "-1")) {
			registerUMLProfilePackages(uml400L3Profile);
		}
	}

	/**
	 * Loads the profile with the internal session, although existence was checked with the
	 * caller's session. It then walks every object and registers each EPackage it finds, both
	 * top-level ones and those held inside an EAnnotation's contents, where profile definitions
	 * are stored.
	 */
	private void registerUMLProfilePackages(final URI profileLocation) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException {
		Resource resource = checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, profileLocation, "-1", new HashMap());
		TreeIterator<EObject> allContents = resource.getAllContents();
		while (allContents.hasNext()) {
			EObject currentObject = allContents.next();
			if (currentObject instanceof EAnnotation) {
				EAnnotation annotation = (EAnnotation) currentObject;
				EList<EObject> contents = annotation.getContents();
				for (EObject eObject : contents) {
					if (eObject instanceof EPackage) {
						EPackage currentPackage = (EPackage) eObject;
						getWelmeVexPackageRegistryImpl().put(currentPackage.getNsURI(), currentPackage);
					}
				}
			} else {
				if (currentObject instanceof EPackage) {
					EPackage currentPackage = (EPackage) currentObject;
					getWelmeVexPackageRegistryImpl().put(currentPackage.getNsURI(), currentPackage);

				}
			}
		}
	}

	/**
	 * Registers the notation and diagram metamodels through registerPackage; each one is skipped
	 * when it is already registered or not stored.
	 */
	protected void registerNotationDiMetaModels(final IWelmeVexSession session) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException {
		URI notationURI = URI.createURI("http://www.eclipse.org/gmf/runtime/1.0.2/notation");
		URI diURI = URI.createURI("http://www.eclipse.org/papyrus/0.7.0/sashdi");

		registerPackage(session, notationURI);
		registerPackage(session, diURI);
	}

	/**
	 * Same steps as the UML metamodel loading: check out the stored model, treat its first root as
	 * the package, install a dynamic factory, and register the package with its subpackages.
	 */
	private void registerPackage(final IWelmeVexSession session, final URI modelURI) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException {
		if (!getWelmeVexPackageRegistryImpl().containsKey(modelURI.toString()) && exists(session, modelURI, "-1")) {
			Resource resource = this.checkOutModel(session, modelURI);
			EPackage notationPackage = (EPackage) resource.getContents().get(0);
			notationPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(notationPackage);
		}
	}
	
	/**
	 * Registers two further notation metamodels by namespace URI, with the same skip rules as
	 * registerNotationDiMetaModels.
	 */
	protected void registerIBMNotationMetaModels(final IWelmeVexSession session) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException {

		URI notationUri = URI.createURI("http://www.ibm.com/xtools/1.5.3/Umlnotation");
		URI rmpNotationUri = URI.createURI("http://www.ibm.com/xtools/1.0.0/rmpnotation");

		registerPackage(session, notationUri);
		registerPackage(session, rmpNotationUri);

	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#checkInModel(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.ecore.resource.Resource, java.lang.String, org.welmevex.dosgi.repository.descriptor.OptionsMap)
	 */
	@Override
	public String checkInModel(final IWelmeVexSession session, final Resource resource, final String logMessage, final OptionsMap options) throws InvalidValueException, ConstraintViolationException, RepositoryAuthentificationException, LockedException, UnresolvedReferencesException {
		// A missing target is turned into a runtime exception, so this update path only works for
		// a model that already exists.
		try {
			accessManager.checkAccessRights(session, resource.getURI(), AccessManager.WRITE);
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		URI uri = resource.getURI();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			// The resource is serialised with default options into memory and stored in update
			// mode; no dependency parsing is done on this path.
			resource.save(byteArrayOutputStream, Collections.EMPTY_MAP);
		} catch (IOException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		return internalSaveFile(session, uri, new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), logMessage, MODE_UPDATE, options);
	}
	
	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#checkInModelLowLevel(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, javax.activation.DataSource, boolean, java.lang.String, org.welmevex.dosgi.repository.descriptor.OptionsMap)
	 */
	@Override
	public String checkInModelLowLevel(final IWelmeVexSession session, final URI modelUri, final DataSource modelDataSource, final boolean enableDependencies, final String logMessage, final OptionsMap options) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException {

		try {
			// Here a LockedException from the rights check becomes a runtime exception, while
			// NonExistingResourceException propagates to the caller.
			accessManager.checkAccessRights(session, modelUri, AccessManager.WRITE);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}
		
		lockManager.getLockInfosFor(modelUri);

		// Write the contents of modelDataSource to a temporary file:
		InputStream dataSourceInputStream;
		try {
			dataSourceInputStream = modelDataSource.getInputStream();
		} catch (IOException exc) {
			throw _createWrappedRepositoryRuntimeException(exc);
		}
		// The content is buffered in a temporary file because it is read twice: once to parse
		// dependencies and once to store it.
		File tempFile = _writeToTemporaryFile(dataSourceInputStream);
		
		// Try to read the contents of the temp file into an EMF resource
		// that will be used to inspect the contained elements by using EMF's API:
		if (enableDependencies) {
			try {
				// A failed dependency parse removes the temporary file before rethrowing, so
				// nothing is stored when the content cannot be parsed.
				saveModelDependencies(session, modelUri, tempFile, options);
			} catch (RepositoryRuntimeException exc) {
				// Delete the temporary file:
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
				// Rethrow exc:
				throw exc;
			}
		}

		// Open an InputStream on the temp file to store it into the file system:
		InputStream inStream = null;
		// The finally block deletes the temporary file just after the stream is opened, whether or
		// not opening succeeded; storing then reads through the stream that is already open.
		try {
			inStream = new FileInputStream(tempFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} finally {
			// Delete the temporary file:
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}

		// Store the InputStream opened on the temporary file into the file system:
		try {
			// The input stream is closed here only when checkInFile reports a lock; that lock is
			// rethrown as a runtime exception.
			return checkInFile(session, modelUri, inStream, logMessage, options);
		} catch (LockedException e) {
			// Close the InputStream:
			try {
				inStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#checkOutModel(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI)
	 */
	@Override
	public Resource checkOutModel(final IWelmeVexSession session, final URI modelURI) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException {
		// Checks out the head revision ("-1") with a fresh properties map, which checkOutModel may
		// fill with a Content-Type.
		return checkOutModel(session, modelURI, "-1", new HashMap());
	}
	
	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#commitChangeModel(org.welmevex.services.repository.server.IWelmeVexSession, java.lang.String, org.eclipse.emf.common.util.URI, javax.activation.DataSource)
	 */
	@Override
	public boolean commitChangeModel(final IWelmeVexSession session, final String messageID, final URI remoteModelUri, final DataSource changeModelContent) throws InvalidValueException, RepositoryAuthentificationException, RepositoryRuntimeException {
		
		try {
			// Write rights are checked on the target model, and both a missing target and a lock
			// are turned into runtime exceptions.
			accessManager.checkAccessRights(session, remoteModelUri, AccessManager.WRITE);
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		File tempFile = null;
		try {
			// The content is buffered in a temporary file so it can be read once by applyChanges
			// and again by the listeners through a FileDataSource.
			tempFile = _writeToTemporaryFile(changeModelContent.getInputStream());

			InputStream contentInputStream = new FileInputStream(tempFile);
			try {
				// The changes are applied against the repository package registry, so change
				// models that refer to registered metamodels can be resolved.
				changeCommitManager.applyChanges(contentInputStream, getWelmeVexPackageRegistryImpl());
			} finally {
				contentInputStream.close();
			}
			
			// Create a FileDataSource out of tempFile:
			FileDataSource fileDataSource = new FileDataSource(tempFile);
			DataHandler dataHandler = new DataHandler(fileDataSource);
			
			// Listeners are notified only after applyChanges succeeded. The temporary file behind
			// the DataHandler is deleted in the finally block once they return.
			notifyCommitChangeModel(messageID, remoteModelUri, dataHandler);

		} catch (Exception e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} finally {
			// Delete the temporary file:
			if(tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#publishService(org.welmevex.services.repository.server.IWelmeVexSession, org.welmevex.dosgi.repository.descriptor.ServiceProperties)
	 */
	@Override
	public boolean publishService(final IWelmeVexSession session, final ServiceProperties properties) throws RepositoryAuthentificationException, InvalidServiceDescriptionException, RepositoryRuntimeException {
		try {
			// Publishing changes the service status model, so write rights are checked on that
			// model's resource URI rather than on any service URI.
			accessManager.checkAccessRights(session, servicesManager.getStatusModel().eResource().getURI(), AccessManager.WRITE);
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		return servicesManager.addService(properties);
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#unpublishService(org.welmevex.services.repository.server.IWelmeVexSession, org.welmevex.dosgi.repository.descriptor.ServiceProperties)
	 */
	@Override
	public boolean unpublishService(final IWelmeVexSession session,	final ServiceProperties properties) throws RepositoryAuthentificationException, RepositoryRuntimeException {

		try {
			// Uses the same write check on the status model as publishService.
			accessManager.checkAccessRights(session, servicesManager.getStatusModel().eResource().getURI(), AccessManager.WRITE);
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		return servicesManager.removeService(properties);
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#getStatusModel(org.welmevex.services.repository.server.IWelmeVexSession)
	 */
	@Override
	public StatusModel getStatusModel(final IWelmeVexSession session) throws RepositoryAuthentificationException {

		try {
			// Read rights on the status model's resource gate access to it.
			accessManager.checkAccessRights(session, servicesManager.getStatusModel().eResource().getURI(), AccessManager.READ);
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		return servicesManager.getStatusModel();
	}
	
	protected static URI getRemoteURI(final URI uriToCheck) {
		if (uriToCheck.toString().startsWith("pathmap://")) {
			return URI.createURI(uriToCheck.toString().replace("pathmap://", "http://"));
		}
		String uriToCheckString = uriToCheck.toString().replace("\\", "/");
		// If URI does not start with a scheme, prepend http://
		int schemeOffset = uriToCheckString.indexOf("://");
		if(schemeOffset == -1) {
			return URI.createURI("http://" + uriToCheckString);
		}
		return uriToCheck;
	}
	
	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#checkOutModel(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, java.lang.String, java.util.Map)
	 */
	@Override
	public Resource checkOutModel(final IWelmeVexSession session, final URI uri, final String revision, final Map<String, Object> properties) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException {

		// Loads a model in four steps: build a session-bound resource set, pick a resource
		// factory, copy the raw bytes into memory through checkOutModelLowLevel, and parse them
		// into the resource.
		_initializeEcore();
		ResourceSet resourceSet = createResourceSet(session);
		registerResourceFactoryForURIAtResourceSet(resourceSet, uri);

		// A Content-Type given by the caller wins. Otherwise the stored MB_MimeType property is
		// copied into the caller's properties map, which this method therefore changes.
		if(properties.containsKey("Content-Type")) {
		} else {
			String mimeTypeProperty = getFileProperty(session, toFileSystemRelativeURI(uri), "MB_MimeType", revision);
			if (mimeTypeProperty != null) {
				properties.put("Content-Type", mimeTypeProperty);
			}
		}
		// The resource is created before the bytes are fetched, because its type depends on the
		// Content-Type just settled.
		Resource resource = createResource(resourceSet, uri, properties);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		// Rights are checked again inside checkOutModelLowLevel, which also serves fragment URIs
		// by recursing back into this method.
		checkOutModelLowLevel(session, uri, revision, properties, byteArrayOutputStream);
		try {
			resource.load(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), Collections.EMPTY_MAP);
		} catch (Exception e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		return resource;
	}

	/**
	 * Creates a model, stores the contents and returns the corresponding {@link Resource}.
	 *
	 * @param session The session that holds the user context (user and revision)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#createModel(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, org.eclipse.emf.common.util.URI, org.eclipse.emf.common.util.URI, java.lang.String, org.welmevex.dosgi.repository.descriptor.OptionsMap)
	 */
	@Override
	public Resource createModel(final IWelmeVexSession session, final URI metaModelURI, URI modelURI, final URI rootElementURI, final String logMessage, final OptionsMap options) throws InvalidValueException, ConstraintViolationException, RepositoryAuthentificationException, UnresolvedReferencesException {

		// Rights are checked on the URI as passed in, while the file is stored under getRemoteURI
		// of that URI.
		try {
			accessManager.checkAccessRights(session, modelURI, AccessManager.WRITE);
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		EcorePackage.eINSTANCE.getNsURI().equals(metaModelURI);

		_initializeEcore();
		ResourceSet resourceSet = createResourceSet(session);

		Resource resource = createResource(resourceSet, modelURI, options);
		// The root element URI is resolved through the resource set, so the class may come from
		// any package visible to its registry or URI handler.
		EClass rootClass = (EClass) resourceSet.getEObject(rootElementURI, true);
		// The new root is created through its package's factory, which is the dynamic factory for
		// metamodels registered by this class.
		EObject object = rootClass.getEPackage().getEFactoryInstance().create(rootClass);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		resource.getContents().add(object);
		try {
			resource.save(byteArrayOutputStream, Collections.EMPTY_MAP);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		// The returned resource keeps the URI it was created with; only the stored file uses the
		// converted remote URI.
		modelURI = getRemoteURI(modelURI);
		internalSaveFile(session, modelURI, new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), logMessage, MODE_CREATE, options);
		return resource;
	}
	
	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#checkOutModelLowLevel(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, java.lang.String, java.util.Map, java.io.OutputStream)
	 */
	@Override
	public long checkOutModelLowLevel(final IWelmeVexSession session, final URI uri, final String revision, final Map<String, Object> properties, final OutputStream content) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException {

		try {
			accessManager.checkAccessRights(session, uri, AccessManager.READ);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		String filteredPath = uri.authority();
		String uriPath = uri.path();
		if (uriPath != null) {
			filteredPath += uriPath;
		}
		// With a non-empty fragment, the whole model is loaded and re-serialised with EMF's
		// ROOT_OBJECTS save option, limited to the object the fragment names. The return value is
		// then 0 instead of the length that internalLoadFile reports.
		if (uri.fragment() != null && !"".equals(uri.fragment())) {
			Resource resource = checkOutModel(session, uri.trimFragment(), revision, properties);
			EObject fragment = resource.getEObject(uri.fragment());
			HashMap<Object, Object> options = new HashMap<Object, Object>();
			options.put("ROOT_OBJECTS", Collections.singletonList(fragment));
			try {
				resource.save(content, options);
			} catch (IOException e) {
				throw new RepositoryRuntimeException(e.getMessage(), e);
			}
			return 0;
		} else {
			return internalLoadFile(session, filteredPath, revision, properties, content, true);
		}
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#checkOutFile(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, java.lang.String, java.util.Map, java.io.OutputStream)
	 */
	@Override
	public long checkOutFile(final IWelmeVexSession session, final URI uri, final String revision, final Map<String, Object> properties, final OutputStream content) throws RepositoryAuthentificationException, NonExistingResourceException {

		try {
			accessManager.checkAccessRights(session, uri, AccessManager.READ);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		
		String filteredPath = "/" + uri.authority();
		String uriPath = uri.path();
		if(uriPath != null) {
			filteredPath += uriPath;
		}
		// The path is decoded twice before loading, so rights are checked again on the decoded
		// path whenever decoding changed its number of segments.
		String decodedPath = URI.decode(URI.decode(filteredPath));
		checkDecodedPathAccessRights(session, filteredPath, decodedPath, AccessManager.READ);
		return internalLoadFile(session, decodedPath, revision, properties, content, true);
	}
	
	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#createModelwithContent(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, javax.activation.DataSource, boolean, java.lang.String, org.welmevex.dosgi.repository.descriptor.OptionsMap)
	 */
	@Override
	public String createModelwithContent(final IWelmeVexSession session, URI modelUri, final DataSource modelDataSource, final boolean enableDependencies, final String logMessage, final OptionsMap options) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException {
		
		try {
			accessManager.checkAccessRights(session, modelUri, AccessManager.WRITE);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		
		// Unlike the low-level check-in, this method requires the model to be fully accessible to
		// the session's user before any content is read.
		lockManager.checkCompletlyAccessibleForUser(modelUri, session.getValueForKey("username"));

		// Write the contents of modelDataSource to a temporary file:
		InputStream dataSourceInputStream;
		try {
			dataSourceInputStream = modelDataSource.getInputStream();
		} catch (IOException exc) {
			throw _createWrappedRepositoryRuntimeException(exc);
		}
		File tempFile = _writeToTemporaryFile(dataSourceInputStream);
		
		// Try to read the contents of the temp file into an EMF resource
		// that will be used to inspect the contained elements by using EMF's API:
		if (enableDependencies) {
			try {
				// Dependencies are parsed before the existence check, so they are recorded even
				// when the model already exists and nothing is stored.
				saveModelDependencies(session, modelUri, tempFile, options);
			} catch (RepositoryRuntimeException exc) {
				// Delete the temporary file:
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
				// Rethrow exc:
				throw exc;
			}
		}

		// An existing model is left untouched: the temporary file is deleted and "OK" is still
		// returned.
		if (!exists(session, modelUri, "-1")) {
			// Store the contents of tempFile in the repository
			modelUri = getRemoteURI(modelUri);
			InputStream inStream;
			try {
				inStream = new FileInputStream(tempFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw _createWrappedRepositoryRuntimeException(e);
			}
			try {
				// The model is stored in create mode under the remote form of the URI; the stream
				// is closed and the temporary file deleted whether storing succeeds or not.
				internalSaveFile(session, modelUri, inStream, logMessage, MODE_CREATE, options);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RepositoryRuntimeException(e.getMessage(), e);
			} finally {
				// Close the stream and delete the temporary file:
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
		} else if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
		return "OK";
	}

	/**
	 * The handler is kept for the session it was created with; a resource set of another session
	 * gets a handler of its own, so references resolve with that session's rights.
	 */
	private WelmeVexURIHandler getWelmeVexURIHandler(final IWelmeVexSession session) {
		WelmeVexURIHandler handler = welmeVexURIHandler;
		// The sessions are compared by identity. Alternating sessions replace the one cached
		// handler each time, and resource sets made earlier keep the handler they were given.
		if (handler == null || handler.getSession() != session) {
			handler = new WelmeVexURIHandler(this, session);
			welmeVexURIHandler = handler;
		}
		return handler;
	}

	protected ResourceSet createResourceSet(final IWelmeVexSession session) {
		// Each call builds a new resource set, so models loaded by separate calls do not share
		// resources.
		ResourceSet resourceSet = new ResourceSetImpl();

		// The shared repository registry replaces the set's own registry, so packages registered
		// here are found by every load.
		resourceSet.setPackageRegistry(getWelmeVexPackageRegistryImpl());

		EList<URIHandler> uriHandlers = resourceSet.getURIConverter().getURIHandlers();
		WelmeVexURIHandler welmeVexURIHandler = getWelmeVexURIHandler(session);
		if (!uriHandlers.contains(welmeVexURIHandler)) {
			// The handler is put first so that it is consulted before the default URI handlers
			// when references are resolved.
			uriHandlers.add(0, welmeVexURIHandler);
		}
		// The "*" entry makes XMI the fallback parser for any extension with no more specific
		// factory.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());

		return resourceSet;
	}

	protected Resource createResource(final ResourceSet resourceSet, final URI uri, final OptionsMap options) {
		// Converts the options once and delegates to the map overload.
		return createResource(resourceSet, uri, optionsMapToMap(options));
	}
	
	protected Resource createResource(final ResourceSet resourceSet, final URI uri, final Map<String, Object> options) {
		// A Content-Type with a registered resource handler that supplies a factory decides the
		// resource class. That resource is added to the set by hand, because creating it through a
		// factory alone does not add it.
		String contentTypeOption = getOptionAsString(options, "Content-Type");
		Resource resource = null;
		if (contentTypeOption != null) {
			IResourceHandler resourceHandler = ResourceHandlerFactory.getInstance().getResourceHandlerForContentType(contentTypeOption);
			if (resourceHandler != null) {
				Resource.Factory resourceFactory = resourceHandler.createResourceFactory();
				if (resourceFactory != null) {
					resource = resourceFactory.createResource(uri);
					resourceSet.getResources().add(resource);
					return resource;
				}
			}
		}

		// Use the default factories to create the EMF resource:
		if (resource == null) {
			// Without a usable handler, the set's factory registry chooses a factory from the
			// URI's extension or the "*" fallback.
			resource = resourceSet.createResource(uri);
		}
		return resource;
	}
	
	protected void registerResourceFactoryForURIAtResourceSet(final ResourceSet resourceSet, final URI uri) { 
		// Looks up the global EMF registry by the URI's file extension and turns a lazy descriptor
		// into a real factory.
		Object factory = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().get(uri.fileExtension());
		if(factory instanceof Resource.Factory.Descriptor) {
			factory = ((Resource.Factory.Descriptor)factory).createFactory();
		}
		// The extension-specific factory overrides the "*" fallback only for this resource set; an
		// unknown extension is mapped to XMI explicitly.
		if (factory != null && factory instanceof Resource.Factory) {
			resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(uri.fileExtension(), factory);
		} else {
			resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(uri.fileExtension(), new XMIResourceFactoryImpl());
		}
	}

	protected void saveModelDependencies(final IWelmeVexSession session, final URI modelURI, final File modelFile, final OptionsMap options) throws RepositoryRuntimeException {
		if (RepositoryUtil.fileExtensionEquals(modelURI, "dependencies") || RepositoryUtil.uriStartsWith(modelURI, "http:///schemas") || RepositoryUtil.authorityIsIn(modelURI, new String[] { "www.eclipse.org", "UML_METAMODELS", "UML_LIBRARIES", "UML_PROFILES", "UML2_MSL_PROFILES" })) {
		} else {
			try {
			_initializeEcore();
			// Create a resource set for the temporary resource:
			ResourceSet resourceSet = createResourceSet(session);
			// Register the default resource factories for the temporary resource:
			registerResourceFactoryForURIAtResourceSet(resourceSet, modelURI);
			// Register UML Package
			try {
				// All known metamodels and profiles are registered before parsing, so a model
				// typed by any of them loads with real classes.
				registerUMLMetaModel(session);
				registerUMLProfiles(session);
				registerIBMNotationMetaModels(session);
				registerNotationDiMetaModels(session);
			} catch (Exception exc) {
				throw _createWrappedRepositoryRuntimeException(exc);
			}

			Resource tmpResource = createResource(resourceSet, modelURI, options);
			// Load the given file into the temporary resource:
			InputStream tempInput = new FileInputStream(modelFile);
			try {
				// A failed load unloads the partly filled resource before rethrowing; the input
				// stream is closed in every case.
				tmpResource.load(tempInput, Collections.EMPTY_MAP);
			} catch (Exception e) {
				tmpResource.unload();
				throw new RepositoryRuntimeException(e.getMessage(), e);
			} finally {
				tempInput.close();
			}
			try {
				// Dependencies are extracted from the loaded resource. The resource is then
				// unloaded, since it existed only for this inspection.
				dependenciesManager.saveDependencies(tmpResource);
			} catch (Exception e) {
				throw new RepositoryRuntimeException(e.getMessage(), e);
			}
			tmpResource.unload();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RepositoryRuntimeException(e.getMessage(), e);
			}
		}
	}
		
	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#getLocks(org.welmevex.services.repository.server.IWelmeVexSession, java.lang.String)
	 */
	@Override
	public LockInfo[] getLocks(final IWelmeVexSession session, final String modelUriPrefix) throws RepositoryAuthentificationException, LockedException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException {
		accessManager.checkAccessRights(session, URI.createURI(modelUriPrefix), AccessManager.READ);
		List<LockInfo> locks = new ArrayList<LockInfo>();
		for (LockInfo lockInfo : lockManager.getLockInfos()) {
			if (lockInfo.url.startsWith(modelUriPrefix)) {
				locks.add(lockInfo);
			}
		}
		return locks.toArray(new LockInfo[locks.size()]);
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#lock(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI)
	 */
	@Override
	public void lock(final IWelmeVexSession session, final URI modelUri) throws InvalidValueException, RepositoryAuthentificationException, NonExistingResourceException, ConstraintViolationException, UnresolvedReferencesException, LockedException {

		try {
			// A lock held by someone else surfaces as a runtime exception here, not as the
			// declared LockedException.
			accessManager.checkAccessRights(session, modelUri, AccessManager.WRITE);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		// The lock is recorded under the session's "username" value; unlock removes it under the
		// same key.
		lockManager.lock(modelUri, session.getValueForKey("username"));
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#unlock(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI)
	 */
	@Override
	public void unlock(final IWelmeVexSession session, final URI modelUri) throws RepositoryAuthentificationException, LockedException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException {
		
		// Unlike lock, a LockedException from the rights check propagates unchanged to the caller.
		accessManager.checkAccessRights(session, modelUri, AccessManager.WRITE);
	
		lockManager.unlock(modelUri, session.getValueForKey("username"));
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#getDependencies(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, boolean, boolean)
	 */
	@Override
	public DependenciesInfo getDependencies(final IWelmeVexSession session, final URI uri, final boolean includeIncomingReferences, final boolean includeOutgoingReferences) throws RepositoryAuthentificationException, RepositoryRuntimeException, NonExistingResourceException {

		try {
			accessManager.checkAccessRights(session, uri, AccessManager.READ);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		try {
			// Profiles and metamodels are registered before the dependency manager is queried.
			registerUMLProfiles(session);
		} catch (UnresolvedReferencesException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		DependenciesInfo dependenciesInfo = new DependenciesInfo();
		try {
			// Incoming references are copied as returned; outgoing ones arrive as plain model URLs
			// and are each wrapped in an OutgoingReferencesInfo.
			if (includeIncomingReferences) {
				IncomingReferencesInfo[] incomingReferences = dependenciesManager.getIncomingReferencesFor(uri);
				for (IncomingReferencesInfo incomingReference : incomingReferences) {
					dependenciesInfo.getIncomingReferencesInfos().add(incomingReference);
				}
			}

			if (includeOutgoingReferences) {
				List<String> outgoingReferences = dependenciesManager.getDependenciesFor(uri);
				for (String oReference : outgoingReferences) {
					OutgoingReferencesInfo refInfo = new OutgoingReferencesInfo();
					refInfo.setModelUrl(oReference);
					dependenciesInfo.getOutgoingReferencesInfos().add(refInfo);
				}
			}
		} catch (UnresolvedReferencesException e) {
			throw _createWrappedRepositoryRuntimeException(e);
		}
		return dependenciesInfo;
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#authenticate(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean authenticate(final String username, final String password) throws InvalidValueException, RepositoryAuthentificationException, ConstraintViolationException, UnresolvedReferencesException {
		return accessManager.validateUser(username, password);
	}

	protected List<URI> getAllReferencingModelUris(final Resource resource) throws RepositoryAuthentificationException, NonExistingResourceException, UnresolvedReferencesException {
		ArrayList<URI> uris = new ArrayList<URI>();
		// Each incoming reference's referencing object URI is used as a model URI. Entries whose
		// model no longer exists at the head revision are dropped, so stale dependency records are
		// skipped.
		IncomingReferencesInfo[] dependenciesInfos = dependenciesManager.getIncomingReferencesFor(resource.getURI());
		for (IncomingReferencesInfo dependenciesInfo : dependenciesInfos) {
			URI modelUrl = URI.createURI(dependenciesInfo.getReferencingObjectUri());
			if (exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelUrl, "-1")) {
				uris.add(modelUrl);
			}
		}
		return uris;
	}
	
	/**
	 * Loads every model that refers to the given resource into that resource's own set, so
	 * cross-model references between them can be resolved and later saved together by saveAll. All
	 * checkouts use the internal session.
	 */
	protected List<URI> resolveAll(final Resource resource) throws RepositoryAuthentificationException, IOException, NonExistingResourceException, UnresolvedReferencesException {
		ResourceSet resourceSet = resource.getResourceSet();
		IWelmeVexSession session = AccessManager.INTERNAL_MODEL_BUS_SESSION;
		List<URI> uris = getAllReferencingModelUris(resource);
		for (URI modelURI : uris) {
			if (exists(session, modelURI, "-1")) {
				Map<String, Object> options = new HashMap<String, Object>();
				// The stored MIME type picks the resource class, the same way as in checkOutModel.
				String mimeTypeProperty = getFileProperty(session, toFileSystemRelativeURI(modelURI), "MB_MimeType", "-1");
				if (mimeTypeProperty != null) {
					options.put("Content-Type", mimeTypeProperty);
				}
				Resource referencingResource = createResource(resourceSet, modelURI, options);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// checkOutFile is used instead of checkOutModel, because checkOutModel would build
				// a separate resource set; the raw bytes are parsed here into the shared one.
				checkOutFile(session, modelURI, "-1", new HashMap<String, Object>(), output);
				try {
					referencingResource.load(new ByteArrayInputStream(output.toByteArray()), Collections.EMPTY_MAP);
				} catch (IOException e) {
					throw new RepositoryRuntimeException(e.getMessage(), e);
				}
			}
		}
		try {
			// Failures while resolving proxies are swallowed, so references that cannot be
			// resolved stay as proxies.
			EcoreUtil.resolveAll(resourceSet);
		} catch (Exception e) {
		}
		return uris;
	}
	
	/**
	 * Saves the given resource and then every model in the list, refreshing each one's dependency
	 * record before storing it. Referencing models are taken from the same resource set, with the
	 * internal session.
	 */
	protected void saveAll(final Resource resource, final List<URI> models, final Map<String, Object> saveOptions, final String logMessage, final OptionsMap options) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, LockedException, NonExistingResourceException {
		ResourceSet resourceSet = resource.getResourceSet();
		IWelmeVexSession session = AccessManager.INTERNAL_MODEL_BUS_SESSION;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			resource.save(outputStream, saveOptions);
			dependenciesManager.saveDependencies(resource);
			checkInFile(session, resource.getURI(), new ByteArrayInputStream(outputStream.toByteArray()), logMessage, options);
			outputStream.close();
			for (URI modelUri : models) {
				// The referencing models were loaded into this set by resolveAll, so getResource
				// normally returns those already loaded instances instead of reading them again.
				Resource referencingResource = resourceSet.getResource(modelUri, true);
				if (referencingResource != null) {
					outputStream = new ByteArrayOutputStream();
					referencingResource.save(outputStream, saveOptions);
					dependenciesManager.saveDependencies(referencingResource);
					// A model that has vanished in the meantime is recreated with createFile
					// instead of being checked in.
					if (exists(session, modelUri, "-1")) {
						checkInFile(session, modelUri, new ByteArrayInputStream(outputStream.toByteArray()), logMessage, options);
					} else {
						createFile(session, modelUri, new ByteArrayInputStream(outputStream.toByteArray()), logMessage, options);
					}
					outputStream.close();
				}
			}
		} catch (IOException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The steps run in a fixed order: folders, new files, updated files, then deletions, so
	 * created folders exist before files are written into them. This method undoes nothing itself
	 * if a later step fails.
	 */
	public String commit(final IWelmeVexSession session, final List<PathFileContentMapEntry> createFileMap, final List<PathFileContentMapEntry> checkInFileMap, final List<String> folderPaths, final List<String> deletionPaths, final String logMessage, final OptionsMap options) throws RepositoryAuthentificationException, InvalidValueException, RepositoryRuntimeException, LockedException, NonExistingResourceException {
		try {
			if (folderPaths != null) {
				for (String folderPath : folderPaths) {
					createDir(session, URI.createURI(folderPath), logMessage, options);
				}
			}
			if (createFileMap != null) {
				for (PathFileContentMapEntry mapEntry : createFileMap) {
					String path = mapEntry.getPath();
					DataHandler dataHandler = mapEntry.getFileContent();
					DataSource dataSource = dataHandler.getDataSource();
					// Each upload is buffered in a temporary file, which is deleted after its
					// stream is closed, whether or not the write succeeded.
					File tempFile = _writeToTemporaryFile(dataSource.getInputStream());
					try (InputStream tempInput = new FileInputStream(tempFile)) {
						createFile(session, URI.createURI(path), tempInput, logMessage, options);
					} finally {
						if (tempFile != null && tempFile.exists()) {
							tempFile.delete();
						}
					}
				}
			}
			if (checkInFileMap != null) {
				for (PathFileContentMapEntry mapEntry : checkInFileMap) {
					String path = mapEntry.getPath();
					DataHandler dataHandler = mapEntry.getFileContent();
					DataSource dataSource = dataHandler.getDataSource();
					File tempFile = _writeToTemporaryFile(dataSource.getInputStream());
					try (InputStream tempInput = new FileInputStream(tempFile)) {
						checkInFile(session, URI.createURI(path), tempInput, logMessage, options);
					} finally {
						if (tempFile != null && tempFile.exists()) {
							tempFile.delete();
						}
					}
				}
			}
			if (deletionPaths != null) {
				for (String deletionPath : deletionPaths) {
					// Deletions are made at the head revision ("-1") and use the commit's log
					// message.
					delete(session, URI.createURI(deletionPath), logMessage, "-1");
				}
			}
			return "OK";
		} catch (Exception e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#getExtendedLogEntry(org.welmevex.services.repository.server.IWelmeVexSession, java.lang.String, long)
	 */
	@Override
	public final IWelmeVexExtendedRepositoryLogEntry getExtendedLogEntry(final IWelmeVexSession session, final String revision, final long revisionDate) throws RepositoryAuthentificationException, RepositoryRuntimeException, InvalidValueException, ConstraintViolationException {
		// A null revision together with a date of -1 means neither was given; when both are
		// present, the revision string wins.
		if (revision == null && revisionDate == -1L) {
			throw _createWrappedRepositoryRuntimeException("Either revision string or revision date needed");
		}
		if (revision != null) {
			return _getExtendedLogEntryByRevision(session, revision);
		}
		return _getExtendedLogEntryByDate(session, revisionDate);
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#exists(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, java.lang.String)
	 */
	@Override
	public boolean exists(final IWelmeVexSession session, final URI uri, final String revision) throws RepositoryAuthentificationException, NonExistingResourceException {
		// The direct path is checked first. Only when it is missing and symbolic links are enabled
		// does the linked target decide the result.
		if (internalExists(session, uri, revision)) {
			return true;
		}
		// Fall back to the symbolic link of the file, if any
		if (areSymbolicLinksEnabled()) {
			URI symURI = getSymLinkForFileURI(session, uri, revision);
			if (symURI == null) {
				return false;
			}
			return internalExists(session, symURI, revision);
		}
		return false;
	}

	protected boolean internalExists(final IWelmeVexSession session, final URI uri, final String revision) throws RepositoryAuthentificationException, NonExistingResourceException {
		try {
			// Read rights are checked before the subclass query. A lock becomes a runtime
			// exception, while a missing resource propagates.
			accessManager.checkAccessRights(session, uri, AccessManager.READ);
		} catch (LockedException e) {
			throw _createWrappedRepositoryRuntimeException(e);
		}
		return _internalExists(session, uri, revision);
	}
	
	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#control(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, org.eclipse.emf.common.util.URI, java.lang.String)
	 */
	@Override
	public void control(final IWelmeVexSession session, final URI fragmentUri, final URI fragmentFileLocationURI, final String logMessage) throws RepositoryAuthentificationException, LockedException, NonExistingResourceException, UnresolvedReferencesException, InvalidValueException, ConstraintViolationException {
		// Moves the element named by fragmentUri out of its model into a file of its own. Write
		// rights are needed on both the model and the target file.
		URI resourceUri = fragmentUri.trimFragment();
		accessManager.checkAccessRights(session, resourceUri, AccessManager.WRITE);
		accessManager.checkAccessRights(session, fragmentFileLocationURI, AccessManager.WRITE);

		try {
			String fragment = fragmentUri.fragment();

			// Metamodels and profiles are registered first, so the parent model and the models
			// referring to it load with real classes.
			registerUMLMetaModel(session);
			registerUMLProfiles(session);
			registerIBMNotationMetaModels(session);
			registerNotationDiMetaModels(session);

			Resource parentModelResource = checkOutModel(session, resourceUri, "-1", new HashMap());

			// Referencing models are loaded into the parent's resource set, so their references to
			// the moved element can be rewritten when saveAll saves them.
			List<URI> referencingModels = resolveAll(parentModelResource);

			ResourceSet resourceSet = parentModelResource.getResourceSet();

			Map<EObject, String> idMap = new HashMap<EObject, String>();
			// XMI IDs are copied into the fragment resource, so the element and its contents keep
			// their IDs and existing references to them still match.
			if (parentModelResource instanceof XMIResourceImpl) {
				idMap = ((XMIResource) parentModelResource).getEObjectToIDMap();
			}
			Resource fragmentResource = createResource(resourceSet, fragmentFileLocationURI, new HashMap());

			if (fragmentResource instanceof XMIResourceImpl) {
				((XMIResource) fragmentResource).getEObjectToIDMap().putAll(idMap);
			}

			EObject fragmentObject = parentModelResource.getEObject(fragment);

			// The element becomes the root of the fragment resource, which is saved after the
			// parent and the referencing models.
			fragmentResource.getContents().add(fragmentObject);

			Map<String, Object> saveOptions = new HashMap<String, Object>();
			// Saves write xmi:type for typed elements.
			saveOptions.put(XMIResource.OPTION_USE_XMI_TYPE, true);

			saveAll(parentModelResource, referencingModels, saveOptions, logMessage, getDefaultOptionsMap());
			ByteArrayOutputStream fragmentOutputStream = new ByteArrayOutputStream();
			fragmentResource.save(fragmentOutputStream, saveOptions);
			dependenciesManager.saveDependencies(fragmentResource);
			// The fragment file is checked in when it already exists and created otherwise; the
			// subclass then records the parent and fragment relation as file properties.
			if (exists(session, fragmentFileLocationURI, "-1")) {
				checkInFile(session, fragmentFileLocationURI, new ByteArrayInputStream(fragmentOutputStream.toByteArray()), logMessage, getDefaultOptionsMap());
			} else {
				createFile(session, fragmentFileLocationURI, new ByteArrayInputStream(fragmentOutputStream.toByteArray()), logMessage, getDefaultOptionsMap());
			}
			fragmentOutputStream.close();
	
			control_SetModelFragmentProperties(session, resourceUri, fragmentFileLocationURI, fragmentUri, logMessage);

		} catch (IOException e) {
			throw _createWrappedRepositoryRuntimeException(e);
		}
	}
	
	protected abstract void control_SetModelFragmentProperties(final IWelmeVexSession session, final URI resourceUri, final URI fragmentFileLocationURI, final URI fragmentUri, final String logMessage);
	
	protected abstract void uncontrol_SetModelParentProperty(final IWelmeVexSession session, final URI parentModelUri, final URI childModelUri, final String logMessage);

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#uncontrol(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, java.lang.String)
	 */
	@Override
	public void uncontrol(final IWelmeVexSession session, final URI fragmentFileLocationURI, final String logMessage) throws RepositoryAuthentificationException, LockedException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException {

		// Reverses control: the fragment's parent model is read from its MB_ParentModel property,
		// and the fragment's root element is taken back out of the fragment file.
		accessManager.checkAccessRights(session, fragmentFileLocationURI, AccessManager.WRITE);

		try {
			ResourceSet resourceSet = createResourceSet(session);

			String parentModelFullURIString = getFileProperty(session, toFileSystemRelativeURI(fragmentFileLocationURI), "MB_ParentModel", "-1");
			// The stored parent URI may carry a fragment, which is removed to get the model file
			// URI.
			URI parentModelUri = URI.createURI(parentModelFullURIString).trimFragment();

			accessManager.checkAccessRights(session, parentModelUri, AccessManager.WRITE);
			registerUMLMetaModel(session);
			
			// Both resources are created in one set and filled from raw bytes, so references
			// between the parent and the fragment resolve inside that set.
			Resource parentModelResource = createResource(resourceSet, parentModelUri, new HashMap());
			Resource fragmentResource = createResource(resourceSet, fragmentFileLocationURI, new HashMap());

			ByteArrayOutputStream parentModelOutput = new ByteArrayOutputStream();
			checkOutFile(session, parentModelUri, "-1", new HashMap<String, Object>(), parentModelOutput);
			parentModelResource.unload();
			parentModelResource.load(new ByteArrayInputStream(parentModelOutput.toByteArray()), Collections.EMPTY_MAP);
			parentModelOutput.close();

			ByteArrayOutputStream fragmentOutput = new ByteArrayOutputStream();
			checkOutFile(session, fragmentFileLocationURI, "-1", new HashMap<String, Object>(), fragmentOutput);
			fragmentResource.unload();
			fragmentResource.load(new ByteArrayInputStream(fragmentOutput.toByteArray()), Collections.EMPTY_MAP);
			fragmentOutput.close();
			
			List<URI> referencingModelUris = resolveAll(fragmentResource);

			if (parentModelResource instanceof XMIResource && fragmentResource instanceof XMIResource) {
				// The fragment's XMI IDs are copied into the parent's map, so the element keeps
				// its IDs once it is saved back into the parent.
				Map<EObject, String> fragmentIDMap = ((XMIResource) fragmentResource).getEObjectToIDMap();
				((XMIResource) parentModelResource).getEObjectToIDMap().putAll(fragmentIDMap);
			}

			// Only the first root of the fragment is moved back; any further roots stay in the
			// fragment file, which is deleted afterwards.
			EObject fragmentObject = fragmentResource.getContents().get(0);

			fragmentResource.getContents().remove(fragmentObject);

			Map<String, Object> options = new HashMap<String, Object>();
			options.put(XMIResource.OPTION_USE_XMI_TYPE, true);
	
			// Saving writes the fragment and every model referring to it, before the fragment file
			// and its dependency records are removed.
			saveAll(fragmentResource, referencingModelUris, options, logMessage, getDefaultOptionsMap());			

			String childModelUri = getFileProperty(session, toFileSystemRelativeURI(fragmentFileLocationURI), "MB_ChildModel", "-1");
			// The parent property of a nested child model is updated only when the fragment's
			// MB_ChildModel property is non-empty.
			if (childModelUri != null && !childModelUri.isEmpty()) {
				uncontrol_SetModelParentProperty(session, parentModelUri, URI.createURI(childModelUri), logMessage);
			}
			delete(session, fragmentFileLocationURI, "", "-1");

			dependenciesManager.deleteDependenciesInfos(fragmentFileLocationURI);

		} catch (IOException e) {
			throw _createWrappedRepositoryRuntimeException(e);
		}
	}

	private static URI toFileSystemRelativeURI(final URI remoteURI) {
		String fileName = "/" + remoteURI.authority();
		String uriPath = remoteURI.path();
		if (uriPath != null) {
			fileName += uriPath;
		}
		return URI.createURI(fileName);
	}
	
	
	protected abstract boolean _internalExists(IWelmeVexSession session, URI uri, String revision) throws RepositoryAuthentificationException, NonExistingResourceException;

	protected abstract String internalSaveFile(final IWelmeVexSession session, URI uri, final InputStream content, final String logMessage, final int mode, final OptionsMap options);

	protected abstract long internalLoadFile(final IWelmeVexSession session, final String filteredPath, final String revision, final Map<String, Object> properties, final OutputStream content, final boolean validate);

	protected abstract IWelmeVexExtendedRepositoryLogEntry _getExtendedLogEntryByDate(final IWelmeVexSession session, final long revisionDate) throws RepositoryRuntimeException, RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException;

	protected abstract IWelmeVexExtendedRepositoryLogEntry _getExtendedLogEntryByRevision(final IWelmeVexSession session, final String revision) throws RepositoryRuntimeException, RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException;

	protected abstract URI getSymLinkForFileURI(final IWelmeVexSession session, final URI uri, final String revision);

	protected abstract String getFileProperty(final IWelmeVexSession session, final URI uri, final String propertyName, final String revision);
	
	protected abstract IWelmeVexDirEntry infoFileSystem(final IWelmeVexSession session, final URI uri, final String revision) throws RepositoryAuthentificationException, InvalidRevisionException, RepositoryRuntimeException, NonExistingResourceException;

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#info(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, java.lang.String)
	 */
	@Override
	public List<IWelmeVexDirEntry> info(final IWelmeVexSession session, final URI uri, final String revision) throws RepositoryAuthentificationException, InvalidRevisionException, RepositoryRuntimeException, NonExistingResourceException {
		// The entry for the URI comes first. When the file has an MB_SymLink property, the entry
		// for the link target follows, renamed to the link's name and URL.
		List<IWelmeVexDirEntry> entriesReturn = new ArrayList<IWelmeVexDirEntry>();
		
		IWelmeVexDirEntry entry = infoFileSystem(session, uri, revision);
		if (entry != null) {
			entriesReturn.add(entry);
			String linkURI = getFileProperty(session, toFileSystemRelativeURI(uri), "MB_SymLink", revision);
			if (linkURI != null) {
				// The link value is resolved against the link's own URI, so relative link targets
				// are interpreted from the link's location.
				IWelmeVexDirEntry symLinkEntry = infoFileSystem(session, URI.createURI(linkURI).resolve(uri), revision);
				if (symLinkEntry != null) {
					symLinkEntry.setName(uri.lastSegment());
					symLinkEntry.setUrl(uri.toString());
					entriesReturn.add(symLinkEntry);
				}
			}
		}
		return entriesReturn;
	}

	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#checkPath(org.welmevex.services.repository.server.IWelmeVexSession, org.eclipse.emf.common.util.URI, java.lang.String)
	 */
	@Override
	public List<WelmeVexNodeKind> checkPath(final IWelmeVexSession session, final URI uri, final String revision) throws RepositoryAuthentificationException, NonExistingResourceException {
		// Returns an empty list for a missing path. Otherwise the path's own kind comes first,
		// followed by the link target's kind only when it differs.
		List<WelmeVexNodeKind> nodeKindsReturn = new ArrayList<WelmeVexNodeKind>();

		WelmeVexNodeKind nodeKind = checkPathFileSystem(session, uri, revision);
		if (nodeKind == null) {
			return nodeKindsReturn;
		}
		nodeKindsReturn.add(nodeKind);

		// symbolic link
		String linkURI = getFileProperty(session, toFileSystemRelativeURI(uri), "MB_SymLink", revision);
		if (linkURI != null) {
			WelmeVexNodeKind symLinkNodeKind = checkPathFileSystem(session, URI.createURI(linkURI).resolve(uri), revision);
			if (symLinkNodeKind != null && !symLinkNodeKind.equals(nodeKind)) {
				nodeKindsReturn.add(symLinkNodeKind);
			}
		}
		return nodeKindsReturn;
	}
	
	/* (non-Javadoc)
	 * @see org.welmevex.services.repository.server.IWelmeVexRepository#areSymbolicLinksEnabled()
	 */
	@Override
	public boolean areSymbolicLinksEnabled() {
		return enableSymbolicLinks;
	}
	
	/**
	 * Decoding a path twice turns encoded separators into folders, so the decoded path may name
	 * another file than the URI whose rights were checked: the rights are then checked on it too.
	 */
	protected void checkDecodedPathAccessRights(final IWelmeVexSession session, final String path, final String decodedPath, final int rights) throws RepositoryAuthentificationException {
		if (path.split("/", -1).length != decodedPath.split("/", -1).length) {
			try {
				accessManager.checkAccessRights(session, URI.createURI("http:/" + decodedPath), rights);
			} catch (NonExistingResourceException e) {
				throw new RepositoryRuntimeException(e.getMessage(), e);
			} catch (LockedException e) {
				throw new RepositoryRuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Copies the stream into a new "temp*.welmevex" file in the default temporary directory and
	 * closes the input stream. The caller owns the file and must delete it.
	 */
	protected static File _writeToTemporaryFile(final InputStream inputStream) {

		File tempFile = null;
		try {
			// The file is created in the JVM's default temporary directory.
			tempFile = File.createTempFile("temp", ".welmevex");
			// The try-with-resources closes the caller's stream as well as the file stream, even
			// when copying fails.
			try (InputStream input = inputStream; FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
				int i;
				byte[] buffer = new byte[1024];
				// Copies in 1024-byte blocks until read returns -1; a read that returns 0 would
				// also end the copy.
				while ((i = input.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, i);
				}
			}

			return tempFile;
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is deleted before the IOException is rethrown as a runtime
			// exception, so the caller only ever receives a complete file.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Called before every resource set is built here, so the Ecore package is initialised before
	 * any model is parsed.
	 */
	private static void _initializeEcore() {
		// Make sure the Ecore package is ready (this line only does it):
		@SuppressWarnings("unused")
		EcoreFactory ecoreFactory = EcoreFactory.eINSTANCE; 

	}
	
	protected static RepositoryRuntimeException _createWrappedRepositoryRuntimeException(final Exception e, final boolean printStackTrace) {
		if (printStackTrace) {
			e.printStackTrace();
		}
		return new RepositoryRuntimeException(e.getMessage(), e);
	}
	
	/**
	 * The single-argument overload always prints the stack trace before wrapping.
	 */
	protected static RepositoryRuntimeException _createWrappedRepositoryRuntimeException(final Exception e) {
		return _createWrappedRepositoryRuntimeException(e, true);
	}
	
	/**
	 * The message is wrapped in a RuntimeException, which becomes the cause of the returned
	 * exception.
	 */
	protected static RepositoryRuntimeException _createWrappedRepositoryRuntimeException(final String message) {
		return _createWrappedRepositoryRuntimeException(new RuntimeException(message));
	}
	
	protected URI getLinkDirURI(final IWelmeVexSession session, final URI fileUri) {
		// Only the scheme and host are kept, so any port or user information in the authority does
		// not appear in the probed paths.
		String dirPath = fileUri.scheme() + "://" + fileUri.host();
		Iterator<String> segmentsIt = fileUri.segmentsList().iterator();

		URI fileURIFound = null;

		while (segmentsIt.hasNext() && fileURIFound == null) {
			String segment = segmentsIt.next();
			dirPath += "/" + segment;
			URI dirPathURI = URI.createURI(dirPath);
			try {
				List<WelmeVexNodeKind> nodeKinds = checkPath(session, dirPathURI, "-1");
				if (nodeKinds != null && !nodeKinds.isEmpty() && WelmeVexNodeKind.FILE.equals(nodeKinds.get(0))) {
					fileURIFound = dirPathURI;
				}
			} catch (Exception e) {
				// Any failure while probing a prefix ends the walk as an unchecked
				// RuntimeException.
				throw new RuntimeException(e);
			}
		}
		if (fileURIFound != null) {							
			String dirName = fileURIFound.lastSegment();
			String symDirName = dirName + SYM_DIR_EXTENSION;
			return fileURIFound.trimSegments(1).appendSegment(symDirName);
		}
		// Null means no prefix of the path is a file.
		return null;
	}

	/**
	 * Name suffixes for symbolic-link entries; SYM_DIR_EXTENSION is appended to a file's name to
	 * form its link directory in getLinkDirURI.
	 */
	protected static final String SYM_FILE_EXTENSION = "_file";
	protected static final String SYM_DIR_EXTENSION = "_dir";
}
