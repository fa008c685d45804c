/*
 * Stores models and plain files in a Subversion repository, using the URI authority followed by
 * the URI path as the repository path, and parses models with EMF. Most public operations first
 * check access through AccessManager and set the session's user name and password as the
 * repository's credentials. Writes then run a commit edit: open the root, open or add directories,
 * send the content as a full-text delta, close the directories and the root, and call closeEdit. A
 * finally block aborts the edit when closeEdit was not reached. Uploaded models are parsed so that
 * DependenciesManager can record their references, with metamodels and profiles loaded from the
 * repository into one shared package registry. Registered listeners are told about creations,
 * updates and deletions.
 */
package org.welmevex.services.repository.server.svn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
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
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.FeatureNotFoundException;
import org.eclipse.emf.ecore.xmi.IllegalValueException;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.InvalidRevisionException;
import org.welmevex.dosgi.repository.descriptor.InvalidServiceDescriptionException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.PathFileContentMapEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.ServiceProperties;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexRepositoryListener;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogEntry;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogPath;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.IncomingReferencesInfo;
import org.welmevex.services.repository.server.LockInfo;
import org.welmevex.services.repository.server.WelmeVexNodeKind;
import org.welmevex.services.repository.server.WelmeVexRepositoryNodeChangeType;
import org.welmevex.services.repository.server.impl.WelmeVexRepositoryLogEntryImpl;
import org.welmevex.services.repository.server.impl.WelmeVexRepositoryLogPathImpl;
import org.welmevex.services.repository.server.svn.xmi.WelmeVexPackageRegistryImpl;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

import status.StatusModel;

/**
 * Nothing here synchronizes: the listener set, the packages list and the lazily built registry are
 * plain collections and fields shared by every call on this instance.
 */
public class WelmeVexRepositoryImpl implements IWelmeVexRepository {

	/**
	 * The one SVNRepository used for every lookup, read and commit editor. createSVNAuthentication
	 * resets its credentials to the calling session's before each write, and those credentials
	 * stay in place for later calls until the next reset.
	 */
	private final SVNRepository svnRepository;
	/**
	 * A HashSet, so adding the same listener twice keeps one entry and add then returns false.
	 * Notification order follows the set's iteration order, not the order of registration.
	 */
	private final Collection<IWelmeVexRepositoryListener> welmeVexRepositoryListeners = new HashSet<IWelmeVexRepositoryListener>();
	private final AccessManager accessManager;
	private final LockManager lockManager;
	/**
	 * Created on first use by getWelmeVexPackageRegistryImpl; read it only through that method,
	 * since the field is null until then. The same registry is given to every resource set this
	 * class builds for loading, so a metamodel registered once serves all later loads.
	 */
	private WelmeVexPackageRegistryImpl welmeVexPackageRegistryImpl;
	private final DependenciesManager dependenciesManager;
	private final ChangeCommitManager changeCommitManager;
	private final ServicesManager servicesManager;

	/**
	 * Subversion file property that control sets on a fragment file, holding the URI (with
	 * fragment) of the object that was cut out; uncontrol reads it back and trims the fragment to
	 * find the parent model.
	 */
	private final String SVN_PARENTMODEL = "parentModel";
	/**
	 * Property that control sets on the parent model file, holding the fragment file's URI;
	 * uncontrol reads it from a fragment file to repoint a nested fragment's parentModel.
	 */
	private final String SVN_CHILDMODEL = "childModel";
	/**
	 * EPackages that registerUMLPackage has already walked; it only stops that method's recursion
	 * into subpackages and is never cleared in this class.
	 */
	private final List<EPackage> packages;

	/**
	 * The access, lock, dependency and change-commit managers each receive this instance so that
	 * they can call back into the repository; the package registry is not built here but on first
	 * use.
	 */
	public WelmeVexRepositoryImpl(final SVNRepository svnRepository) {
		this.svnRepository = svnRepository;
		this.accessManager = new AccessManager(this);
		this.lockManager = new LockManager(this);
		this.dependenciesManager = new DependenciesManager(this);
		this.changeCommitManager = new ChangeCommitManager(this);
		this.servicesManager = new ServicesManager();
		this.packages = new ArrayList<EPackage>();

	}

	/**
	 * Lazy creation; the registry receives this repository.
	 */
	private WelmeVexPackageRegistryImpl getWelmeVexPackageRegistryImpl() {
		if (welmeVexPackageRegistryImpl == null) {
			welmeVexPackageRegistryImpl = new WelmeVexPackageRegistryImpl(this);
		}
		return welmeVexPackageRegistryImpl;
	}

	/**
	 * Returns the set's answer, which is false when the listener was already registered.
	 */
	@Override
	public boolean addWelmeVexRepositoryListener(
			final IWelmeVexRepositoryListener welmeVexRepositoryListener) {
		return welmeVexRepositoryListeners.add(welmeVexRepositoryListener);
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	@Override
	public boolean removeWelmeVexRepositoryListener(
			final IWelmeVexRepositoryListener welmeVexRepositoryListener) {
		return welmeVexRepositoryListeners.remove(welmeVexRepositoryListener);
	}

	/**
	 * Listeners run on the calling thread; an exception from one stops the remaining ones and
	 * propagates to the caller of the repository operation.
	 */
	private void notifyCreateModel(final URI modelUri,
			final String userName) {
		for (final IWelmeVexRepositoryListener currentWelmeVexRepositoryListener : welmeVexRepositoryListeners) {
			currentWelmeVexRepositoryListener.createModel(modelUri, userName);
		}
	}

	private void notifyUpdateModel(final URI modelUri,
			final String userName) {
		for (final IWelmeVexRepositoryListener currentWelmeVexRepositoryListener : welmeVexRepositoryListeners) {
			currentWelmeVexRepositoryListener.updateModel(modelUri, userName);
		}
	}

	/**
	 * Public, unlike the other notify methods; both delete variants call it after issuing the
	 * deletion.
	 */
	public void notifyDeleteModel(final URI modelUri,
			final String userName) {
		for (final IWelmeVexRepositoryListener currentWelmeVexRepositoryListener : welmeVexRepositoryListeners) {
			currentWelmeVexRepositoryListener.deleteModel(modelUri, userName);
		}
	}

	/**
	 * The DataHandler is passed as is. In commitChangeModel it reads a temporary file that is
	 * deleted right after this returns, so a listener must consume the content during the call.
	 */
	private void notifyCommitChangeModel(final String messageID,
			final URI modelURI, final DataHandler changeModelContent) {
		for (final IWelmeVexRepositoryListener currentWelmeVexRepositoryListener : welmeVexRepositoryListeners) {
			currentWelmeVexRepositoryListener.commitChangeModelNotification(
					messageID, modelURI, changeModelContent);
		}
	}

	/**
	 * Finds the deepest ancestor of uri, excluding uri itself, that exists at HEAD, by trimming
	 * one segment at a time. Example: for authority A and path /b/c/m.xmi where only /A/b exists,
	 * A/b/c is tried first and then A/b is returned. If even the authority-only URI is missing,
	 * the result is null and createFolderPath adds every directory. A NonExistingResourceException
	 * from exists is printed and also gives null.
	 */
	private URI getAvailablePathURI(final IWelmeVexSession session,
			URI uri) throws RepositoryAuthentificationException {
		try {
			// A URI with no segments has no ancestor to try, so when it does not exist itself
			// there is nothing to report.
			if (uri.segmentCount() == 0
					&& !exists(session, uri, -1)) {
				return null;
			}
		} catch (final NonExistingResourceException e) {
			e.printStackTrace();
			return null;
		}
		final String[] pathSegments = uri.segments();

		URI subURI = uri.trimSegments(1);
		try {
			// One pass per segment: segment counts from length-1 down to 0 are tested, so the last
			// pass checks the authority-only URI and returns null when that is missing too.
			for (int i = pathSegments.length - 1; i >= 0; i--) {
				if (!exists(session, subURI, -1)) {
					if (subURI.segmentCount() > 0) {
						subURI = subURI.trimSegments(1);
					} else {
						return null;
					}
				} else {
					return subURI;
				}
			}
		} catch (final NonExistingResourceException e) {
			e.printStackTrace();
			return null;
		}
		return subURI;
	}

	/**
	 * Closes as many directories as createFolderPath opened for a file: one closeDir per non-empty
	 * component except the last. Example: path /b/m.xmi splits to ["", "b", "m.xmi"], slot 0
	 * becomes the authority A, so two directories (/A and /A/b) are closed. The root opened by
	 * openRoot is left for the caller to close.
	 */
	private void closeOpenDirs(final URI uri, final ISVNEditor editor)
			throws SVNException {
		String[] pathComponents;
		if (uri.path() != null) {
			pathComponents = uri.path().split("/");
		} else {
			pathComponents = new String[1];
		}
		// Slot 0 is empty for an absolute path, so it is reused for the authority, which is the
		// top-level directory in the repository.
		pathComponents[0] = uri.authority();
		for (int i = 0; i < pathComponents.length - 1; i++) {
			if (!"".equals(pathComponents[i])) {
				editor.closeDir();
			}
		}
	}

	/**
	 * Creates an empty model. It loads the EClass named by rootElementUri, creates one instance
	 * through its package's factory, serializes that single-object resource as XMI and commits it
	 * as a new file. The directories and the file name come from the resource's own URI, while the
	 * URI remapped by getRemoteURI is used for the availability lookup and the listener
	 * notification. The returned resource keeps the caller's URI.
	 */
	@Override
	public Resource createModel(final IWelmeVexSession session,
			final URI metaModelUri, URI modelUri,
			final String rootElementUri, final String logMessage)
					throws InvalidValueException, ConstraintViolationException,
					RepositoryAuthentificationException,
					UnresolvedReferencesException {
		try {
			accessManager.checkAccessRights(session, modelUri, AccessManager.WRITE);
		} catch (final NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		ISVNEditor editor = null;
		try {

			createSVNAuthentication(session, false);

			EcorePackage.eINSTANCE.getNsURI().equals(metaModelUri);

			final EcoreFactory eINSTANCE = EcoreFactory.eINSTANCE;
			// A private resource set that reads every extension as XMI, so the resource behind
			// rootElementUri is parsed as XMI whatever its file name.
			final ResourceSet resourceSet = new ResourceSetImpl();
			resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
			.put("*", new XMIResourceFactoryImpl());

			final Resource resource = resourceSet.createResource(modelUri);
			// Loads the resource named by rootElementUri and resolves its fragment; the object
			// found must be an EClass or the cast fails.
			final EClass rootClass = (EClass) resourceSet.getEObject(
					URI.createURI(rootElementUri), true);

			final EObject rootObject = rootClass.getEPackage().getEFactoryInstance()
					.create(rootClass);

			// check path
			URI uri = resource.getURI();

			modelUri = getRemoteURI(modelUri);

			final URI availURI = getAvailablePathURI(session, modelUri);

			// No lock tokens, keepLocks true and no mediator. From here on the editor is non-null,
			// so any failure before closeEdit reaches the abort in finally.
			editor = svnRepository.getCommitEditor(logMessage, null, true, null);
			// Opens the repository root at HEAD (-1); every path below is given relative to this
			// root.
			editor.openRoot(-1);

			// availURI was computed from the remapped URI while the directories are walked from
			// the resource's URI; the two agree whenever getRemoteURI leaves the URI unchanged.
			createFolderPath(uri, availURI, editor, false);

			// The repository path is the authority followed by the URI path: authority A with path
			// /b/m.xmi becomes /A/b/m.xmi.
			String fileName = "/" + uri.authority() + uri.path();
			editor.addFile(fileName, null, -1);

			// Null base checksum because the file is new and has no earlier content.
			editor.applyTextDelta(fileName, null);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			resource.getContents().add(rootObject);
			// Serialized in memory with default options; these bytes become the committed content.
			resource.save(byteArrayOutputStream, Collections.EMPTY_MAP);

			final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
			// Sends the whole content as a delta against nothing. With computeChecksum true it
			// returns the checksum that closeFile passes on to the server.
			final String checksum = deltaGenerator.sendDelta(fileName,
					new ByteArrayInputStream(
							byteArrayOutputStream.toByteArray()), editor, true);
			editor.closeFile(fileName, checksum);

			// Closes the file's parent directories; the next closeDir closes the root.
			closeOpenDirs(uri, editor);
			editor.closeDir();
			// closeEdit sends the commit; a failure is passed on like any other SVNException.
			editor.closeEdit();
			editor = null;

			// Listeners hear about the model once it is committed.
			notifyCreateModel(modelUri, session.getValueForKey("username"));

			return resource;
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} catch (final IOException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} finally {
			// The editor is still set only when something failed before the commit; the edit is
			// then aborted, so nothing of it is committed. Anything abortEdit throws is printed.
			try {
				if (editor != null) {
					editor.abortEdit();
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	private URI getRemoteURI(URI uriToCheck) {

		// replace /UML/ with /UML_Folder/
		if (uriToCheck.toString().startsWith(
				"http://www.eclipse.org/uml2")
				&& uriToCheck.toString().contains("/UML/")) {
			return URI.createURI(uriToCheck.toString().replace("/UML/",
					"/UML_Folder/"));
		}

		if (uriToCheck.toString().startsWith("pathmap://")) {
			return URI.createURI(uriToCheck.toString().replace("pathmap://",
					"http://"));
		}

		return uriToCheck;
	}

	/**
	 * Opens or adds, inside the current commit edit, every directory from the authority down to
	 * the parent of uri. When createForLastSegment is true it goes down to uri itself. The caller
	 * must already have called openRoot and must close the same directories again, normally
	 * through closeOpenDirs. A directory already added earlier in the same edit is opened instead;
	 * any other SVNException is passed on.
	 */
	private void createFolderPath(final URI uri, final URI availablePath,
			final ISVNEditor editor, final boolean createForLastSegment) throws SVNException {

		if (uri == null) {
			System.out.println("uri is null");
		}

		// Same split as in closeOpenDirs: the empty slot 0 of an absolute path is replaced by the
		// authority.
		String[] pathComponents;
		if (uri.path() != null) {
			pathComponents = uri.path().split("/");
		} else {
			pathComponents = new String[1];
		}
		pathComponents[0] = uri.authority();

		// Components with an index below this count are opened and the rest are added. The +1
		// counts the authority, which segmentCount leaves out. For an available URI with authority
		// A and path /b the count is 2, so /A and /A/b are opened and deeper levels are added.
		// With no existing ancestor every directory is added.
		int availableSegmentsCount;
		if (availablePath != null) {
			availableSegmentsCount = availablePath.segmentCount() + 1;
		} else {
			availableSegmentsCount = 0;
		}

		String currentPathComponent = "";
		int last;
		// For a file the last component is the file itself and is skipped; when a directory is
		// being created it is included.
		if (createForLastSegment) {
			last = pathComponents.length;
		} else {
			last = pathComponents.length - 1;
		}
		for (int i = 0; i < last; i++) {
			// Empty components, as produced by a doubled slash, are skipped here just as in
			// closeOpenDirs, so the numbers of opens and closes stay equal.
			if (!"".equals(pathComponents[i])) {
				currentPathComponent = currentPathComponent + "/"
						+ pathComponents[i];
				try {
					if (i < availableSegmentsCount) {
						editor.openDir(currentPathComponent, -1);
					} else {
						editor.addDir(currentPathComponent, null, -1);
					}
				} catch (final SVNException e) {
					// e.g. a second file of a batch commit in the same new folder
					if (!SVNErrorCode.FS_ALREADY_EXISTS.equals(e.getErrorMessage().getErrorCode())) {
						throw e;
					}
					editor.openDir(currentPathComponent, -1);
				}
			}
		}
	}

	/**
	 * Gives the repository two credentials built from the session's username and password keys: a
	 * password authentication and a user-name-only one. The cast requires the repository's
	 * authentication manager to be a BasicAuthenticationManager.
	 */
	private void createSVNAuthentication(final IWelmeVexSession session,
			final boolean authenticateByPassword) {

		final String username = session.getValueForKey("username");

		final SVNAuthentication svnUserAuthentication = new SVNPasswordAuthentication(
				username, session.getValueForKey("password"), false,
				svnRepository.getLocation(), false);

		final SVNAuthentication svnUserNameAuthentication = new SVNUserNameAuthentication(
				username, false, svnRepository.getLocation(), false);

		((BasicAuthenticationManager) svnRepository
				.getAuthenticationManager())
				.setAuthentications(new SVNAuthentication[] {
						svnUserAuthentication, svnUserNameAuthentication });
	}

	/**
	 * Adds a new model file from uploaded content. The upload is spooled to a temporary file
	 * because it is read twice, once by EMF to record dependencies and once as the commit delta.
	 * Returns "OK"; failures come out as RepositoryRuntimeException or the wrapped SVN exception.
	 */
	@Override
	public String createModelwithContent(final IWelmeVexSession session,
			URI modelUri, final DataSource modelDataSource,
			final boolean enableDependencies, final String logMessage)
					throws RepositoryAuthentificationException, InvalidValueException,
					ConstraintViolationException, UnresolvedReferencesException,
					NonExistingResourceException {
		try {
			// Only LockedException is converted here; a NonExistingResourceException from the
			// check is declared and reaches the caller unchanged.
			accessManager.checkAccessRights(session, modelUri, AccessManager.WRITE);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		lockManager
		.checkCompletlyAccessibleForUser(modelUri, session
				.getValueForKey("username"));

		ISVNEditor editor = null;

		File tempFile = null;
		try {
			// Spooled copy of the upload; it is deleted after the delta is sent, or on the error
			// paths below.
			tempFile = File.createTempFile("temp", ".welmevex");
			try (FileOutputStream fileOutputStream = new FileOutputStream(
						tempFile)) {
				final InputStream inputStream = modelDataSource.getInputStream();

				final byte[] buffer = new byte[1024];

				// Copies in 1 KB chunks until read returns -1 (or 0).
				for (int read = inputStream.read(buffer); read > 0; read = inputStream
						.read(buffer)) {
					fileOutputStream.write(buffer, 0, read);
				}

				inputStream.close();
			}
		} catch (IOException e1) {
			// A failed upload leaves neither an open stream nor the partial temporary file.
			if (tempFile != null) {
				tempFile.delete();
			}
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		if (enableDependencies) {

			final String fileExtension = modelUri.fileExtension();
			final String modelUriAuthority = modelUri.authority();
			if (fileExtension != null && !fileExtension.equals("dependencies")
					&& !modelUri.toString().startsWith("http:///schemas")
					&& !"www.eclipse.org".equals(modelUriAuthority)
					&& !"UML_METAMODELS".equals(modelUriAuthority)
					&& !"UML_LIBRARIES".equals(modelUriAuthority)
					&& !"UML_PROFILES".equals(modelUriAuthority)
					&& !"UML2_MSL_PROFILES".equals(modelUriAuthority)) {
				try {
					final EcoreFactory eINSTANCE = EcoreFactory.eINSTANCE;
					final ResourceSet resourceSet = new ResourceSetImpl();
					resourceSet
					.setPackageRegistry(getWelmeVexPackageRegistryImpl());
					// Looks up a factory for this URI in EMF's global registry and installs it for
					// this set under the file extension; without one the file is read as XMI.
					final Resource.Factory factory = Resource.Factory.Registry.INSTANCE
							.getFactory(modelUri);
					if (factory != null) {
						resourceSet
						.getResourceFactoryRegistry()
						.getExtensionToFactoryMap()
						.put(modelUri.fileExtension(), factory);
					} else {
						resourceSet
						.getResourceFactoryRegistry()
						.getExtensionToFactoryMap()
						.put(modelUri.fileExtension(),
								new XMIResourceFactoryImpl());
					}

					// The metamodels and profiles are loaded into the shared package registry
					// first, so that the namespace URIs in the uploaded document resolve while it
					// is parsed.
					registerUMLMetaModel(session);
					registerUMLProfiles(session);
					registerIBMNotationMetaModels(session);
					registerNotationDiMetaModels(session);
					final Resource tmpResource = resourceSet
							.createResource(modelUri);
					InputStream tempInput = new FileInputStream(tempFile);
					try {
						tmpResource.load(tempInput, Collections.EMPTY_MAP);
					} catch (Exception e) {
						// Load errors caused by an IllegalValueException or
						// FeatureNotFoundException are ignored, and the partly loaded content
						// still yields dependencies; any other failure aborts the upload.
						if (!(e.getCause() instanceof IllegalValueException)
								&& !(e.getCause() instanceof FeatureNotFoundException)) {
							throw new RepositoryRuntimeException(e.getMessage(), e);
						}
					} finally {
						tempInput.close();
					}

					try {
						// Records the references found in the loaded model; a LockedException here
						// becomes a runtime error.
						dependenciesManager.saveDependencies(tmpResource);
					} catch (LockedException e) {
						throw new RepositoryRuntimeException(e.getMessage(), e);
					}
					// Only the dependency records are kept; the parsed model is unloaded.
					tmpResource.unload();
				} catch (final IOException e) {
					e.printStackTrace();
					tempFile.delete();
					throw new RepositoryRuntimeException(e.getMessage(), e);
				} catch (final Exception e) {
					// Any other failure while recording dependencies also removes the temporary
					// file before it is passed on.
					tempFile.delete();
					throw e;
				}
			}
		}

		try {
			createSVNAuthentication(session, false);

			modelUri = getRemoteURI(modelUri);

			// Computed after the remap, so the availability lookup and the committed path both use
			// the remapped URI.
			final URI availURI = getAvailablePathURI(session, modelUri);

			editor = svnRepository.getCommitEditor(logMessage, null, true, null);

			URI uri = modelUri;
			editor.openRoot(-1);
			createFolderPath(uri, availURI, editor, false);

			String fileName = "/" + uri.authority() + uri.path();
			editor.addFile(fileName, null, -1);

			editor.applyTextDelta(fileName, null);

			final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();

			// Second read of the spooled upload, this time as the source of the delta.
			InputStream tempInput = new FileInputStream(tempFile);

			final String checksum = deltaGenerator.sendDelta(fileName,
					tempInput, editor, true);

			tempInput.close();
			// Deleted before closeFile, since the content has already been sent in full.
			tempFile.delete();
			editor.closeFile(fileName, checksum);
			closeOpenDirs(uri, editor);
			editor.closeDir();
			editor.closeEdit();
			editor = null;

			notifyCreateModel(modelUri, session.getValueForKey("username"));
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} catch (final IOException e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} finally {
			try {
				if (editor != null) {
					editor.abortEdit();
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}

		// Constant result; failures are reported only through exceptions.
		return "OK";
	}

	/**
	 * Adds a new file with the given content in its own commit, without parsing it or recording
	 * dependencies. The path is remapped by getRemoteURI and missing parent directories are added.
	 * Listeners get a create notification with the remapped URI. The stream is read once by the
	 * delta generator.
	 */
	@Override
	public String createFile(final IWelmeVexSession session, URI fileUri,
			final InputStream initalFileContent, final String logMessage)
					throws RepositoryAuthentificationException, InvalidValueException,
					ConstraintViolationException, UnresolvedReferencesException {
		try {
			accessManager.checkAccessRights(session, fileUri, AccessManager.WRITE);
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		lockManager
		.checkCompletlyAccessibleForUser(fileUri, session
				.getValueForKey("username"));

		ISVNEditor editor = null;
		try {
			createSVNAuthentication(session, false);

			fileUri = getRemoteURI(fileUri);

			final URI availURI = getAvailablePathURI(session, fileUri);

			editor = svnRepository.getCommitEditor(logMessage, null, true, null);

			URI uri = fileUri;
			editor.openRoot(-1);
			createFolderPath(uri, availURI, editor, false);

			String fileName = "/" + uri.authority() + uri.path();
			editor.addFile(fileName, null, -1);

			editor.applyTextDelta(fileName, null);

			final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
			final String checksum = deltaGenerator.sendDelta(fileName,
					initalFileContent, editor, true);

			editor.closeFile(fileName, checksum);
			closeOpenDirs(uri, editor);
			editor.closeDir();
			editor.closeEdit();
			editor = null;

			notifyCreateModel(fileUri, session.getValueForKey("username"));
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} finally {
			try {
				if (editor != null) {
					editor.abortEdit();
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}

		return "OK";
	}

	/**
	 * Creates directoryUri and any missing ancestors in its own commit. Example: authority A with
	 * path /b/c where only /A exists gives availURI A, so /A is opened and /A/b and /A/b/c are
	 * added. There is no getRemoteURI remap and no listener notification here, unlike the batch
	 * createDir.
	 */
	public String createDir(final IWelmeVexSession session, URI directoryUri,
			final String logMessage) throws RepositoryAuthentificationException {
		ISVNEditor editor;
		try {
			accessManager.checkAccessRights(session, directoryUri, AccessManager.WRITE);
			editor = null;
		} catch (final NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		try {
			createSVNAuthentication(session, false);

			final URI availURI = getAvailablePathURI(session, directoryUri);

			editor = svnRepository.getCommitEditor(logMessage, null, true, null);
			editor.openRoot(-1);

			createFolderPath(directoryUri, availURI, editor, true);
			closeOpenDirs(directoryUri, editor);
			// closeOpenDirs stops at the parent, so the directory itself is closed here, then the
			// root.
			editor.closeDir();
			editor.closeDir();
			editor.closeEdit();
			editor = null;

		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} finally {
			try {
				if (editor != null) {
					editor.abortEdit();
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}

		return "OK";
	}

	/**
	 * Splits a URI into its directory names with the authority first. Authority A with path /b/c
	 * gives [A, b, c], authority only gives [A], and neither gives an empty array. Without an
	 * authority an absolute path keeps its leading empty string, so /b/c gives ["", b, c].
	 */
	private static String[] getDirs(final URI uri) {

		final String pathString = uri.path();
		String[] pathComponents = new String[0];

		if (pathString == null) {
			if (uri.authority() != null && !"".equals(uri.authority())) {
				pathComponents = new String[] { uri.authority() };
			}
		} else {
			if (uri.authority() != null && !"".equals(uri.authority())) {
				pathComponents = uri.path().split("/");
				pathComponents[0] = uri.authority();
			} else {
				pathComponents = uri.path().split("/");
			}
		}
		return pathComponents;
	}

	/**
	 * Replaces the content of an existing model file in its own commit and returns the checksum
	 * from the delta generator. Unlike createModelwithContent it neither remaps the URI nor adds
	 * directories, and openFile needs the file to exist at HEAD. Dependencies are recorded for
	 * every extension except .dependencies, without the schema, metamodel and profile exclusions
	 * used on create.
	 */
	public String checkInModelLowLevel(final IWelmeVexSession session, URI modelUri,
			final DataSource modelDataSource, final boolean enableDependencies,
			final String logMessage) throws RepositoryAuthentificationException,
			InvalidValueException, ConstraintViolationException,
			UnresolvedReferencesException, NonExistingResourceException {
		try {
			accessManager.checkAccessRights(session, modelUri, AccessManager.WRITE);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		lockManager
		.getLockInfosFor(modelUri);

		ISVNEditor editor = null;

		File tempFile = null;
		try {
			tempFile = File.createTempFile("temp", ".welmevex");
			try (FileOutputStream fileOutputStream = new FileOutputStream(
						tempFile)) {
				final InputStream inputStream = modelDataSource.getInputStream();

				final byte[] buffer = new byte[1024];

				for (int read = inputStream.read(buffer); read > 0; read = inputStream
						.read(buffer)) {
					fileOutputStream.write(buffer, 0, read);
				}

				inputStream.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			if (tempFile != null) {
				tempFile.delete();
			}
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		if (enableDependencies) {

			final String fileExtension = modelUri.fileExtension();
			if (fileExtension != null && !fileExtension.equals("dependencies")) {
				try {
					final EcoreFactory eINSTANCE = EcoreFactory.eINSTANCE;
					final ResourceSet resourceSet = new ResourceSetImpl();
					resourceSet
					.setPackageRegistry(getWelmeVexPackageRegistryImpl());
					final Resource.Factory factory = Resource.Factory.Registry.INSTANCE
							.getFactory(modelUri);
					if (factory != null) {
						resourceSet
						.getResourceFactoryRegistry()
						.getExtensionToFactoryMap()
						.put(modelUri.fileExtension(), factory);
					} else {
						resourceSet
						.getResourceFactoryRegistry()
						.getExtensionToFactoryMap()
						.put(modelUri.fileExtension(),
								new XMIResourceFactoryImpl());
					}

					registerUMLMetaModel(session);
					registerUMLProfiles(session);
					registerIBMNotationMetaModels(session);
					registerNotationDiMetaModels(session);
					final Resource tmpResource = resourceSet
							.createResource(modelUri);
					InputStream tempInput = new FileInputStream(tempFile);
					try {
						// The stream is closed on both paths before the cause is examined. A load
						// error with a tolerated cause still goes on to record dependencies from
						// what was loaded.
						tmpResource.load(tempInput, Collections.EMPTY_MAP);
						tempInput.close();
					} catch (Exception e) {
						tempInput.close();
						if (!(e.getCause() instanceof IllegalValueException)
								&& !(e.getCause() instanceof FeatureNotFoundException)) {
							throw new RepositoryRuntimeException(e.getMessage(), e);
						}
					}

					try {
						dependenciesManager.saveDependencies(tmpResource);
					} catch (LockedException e) {
						throw new RepositoryRuntimeException(e.getMessage(), e);
					}
					tmpResource.unload();
				} catch (final IOException e) {
					e.printStackTrace();
					tempFile.delete();
					throw new RepositoryRuntimeException(e.getMessage(), e);
				} catch (final Exception e) {
					// Any other failure while recording dependencies also removes the temporary
					// file before it is passed on.
					tempFile.delete();
					throw e;
				}
			}
		}

		try {
			createSVNAuthentication(session, false);

			editor = svnRepository.getCommitEditor(logMessage, null, true, null);
			editor.openRoot(-1);

			URI uri = modelUri;
			String fileName = "/" + uri.authority() + uri.path();
			editor.openFile(fileName, -1);

			editor.applyTextDelta(fileName, null);

			final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();

			InputStream tempInput = new FileInputStream(tempFile);

			// The base is an empty stream at offset 0, so the delta carries the entire new content
			// instead of a difference to the stored revision, and the stored revision never has to
			// be fetched.
			final String checksum = deltaGenerator.sendDelta(fileName,
					new ByteArrayInputStream(new byte[0]), 0, tempInput,
					editor, false);

			tempInput.close();
			tempFile.delete();

			editor.closeFile(fileName, checksum);
			// Only the root is open here, because openFile was called with the full path and no
			// directories were opened.
			editor.closeDir();
			editor.closeEdit();
			editor = null;

			// Listeners get the caller's URI as given; no remap is applied in this method.
			notifyUpdateModel(uri, session.getValueForKey("username"));

			return checksum;
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} catch (final IOException e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} finally {
			try {
				if (editor != null) {
					editor.abortEdit();
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}

	}

	/**
	 * Loads the UML metamodels for versions 4.0.0, 3.0.0 and 2.1.0 from the repository into the
	 * package registries. A version is skipped when its namespace URI is already registered or its
	 * file is absent. The resources created here only carry a URI into checkOutModel, which
	 * returns a new resource. The existence checks and reads use the caller's session. Version
	 * 4.0.0 also pulls in its Types package.
	 */
	private void registerUMLMetaModel(final IWelmeVexSession session)
			throws RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException {
		final ResourceSet resourceSet = new ResourceSetImpl();

		final URI uml400URI = URI
				.createURI("http://www.eclipse.org/uml2/4.0.0/UML");
		final URI uml300URI = URI
				.createURI("http://www.eclipse.org/uml2/3.0.0/UML");
		final URI uml210URI = URI
				.createURI("http://www.eclipse.org/uml2/2.1.0/UML");

		Resource uml400MetaModelResource = resourceSet.createResource(uml400URI);
		Resource uml300MetaModelResource = resourceSet.createResource(uml300URI);
		Resource uml210MetaModelResource = resourceSet.createResource(uml210URI);

		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/uml2/4.0.0/UML")
				&& exists(session, uml400URI, -1)) {
			uml400MetaModelResource = checkOutModel(session,
					uml400MetaModelResource);

			// The first root of a metamodel file must be its EPackage; an empty file fails here
			// with an index error.
			final EPackage umlEPackage400 = (EPackage) uml400MetaModelResource
					.getContents().get(0);
			// A DynamicEFactoryImpl replaces the factory the loaded package came with, before the
			// package is registered.
			umlEPackage400.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(umlEPackage400);

			registerUML400Types(session);
		}
		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/uml2/3.0.0/UML")
				&& exists(session, uml300URI, -1)) {
			uml300MetaModelResource = checkOutModel(session,
					uml300MetaModelResource);

			final EPackage umlEPackage300 = (EPackage) uml300MetaModelResource
					.getContents().get(0);
			umlEPackage300.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(umlEPackage300);
		}
		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/uml2/2.1.0/UML")
				&& exists(session, uml210URI, -1)) {
			uml210MetaModelResource = checkOutModel(session,
					uml210MetaModelResource);

			final EPackage umlEPackage210 = (EPackage) uml210MetaModelResource
					.getContents().get(0);
			umlEPackage210.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(umlEPackage210);
		}
	}

	/**
	 * Puts the package into both the global EPackage registry and the WelmeVex registry under its
	 * namespace URI, then recurses into subpackages. The packages list stops the recursion for a
	 * package seen before. The two registry puts still run again for that package, replacing the
	 * entry with the same object.
	 */
	private void registerUMLPackage(EPackage umlEPackage) {
		EPackage.Registry.INSTANCE.put(umlEPackage.getNsURI(), umlEPackage);
		getWelmeVexPackageRegistryImpl().put(umlEPackage.getNsURI(), umlEPackage);
		if (!this.packages.contains(umlEPackage)) {
			this.packages.add(umlEPackage);

		} else {
			return;
		}
		for (int p = 0; p < umlEPackage.getESubpackages().size(); p++) {
			EPackage subpackage = umlEPackage.getESubpackages().get(p);
			registerUMLPackage(subpackage);
		}
	}

	/**
	 * Same pattern for the UML 4.0.0 Types package. The resource set built here only supplies the
	 * URI; checkOutModel loads into a set of its own.
	 */
	private void registerUML400Types(final IWelmeVexSession session)
			throws RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException {
		final URI uml400Types = URI
				.createURI("http://www.eclipse.org/uml2/4.0.0/Types");
		final ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.setPackageRegistry(getWelmeVexPackageRegistryImpl());
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
		.put("*", new XMIResourceFactoryImpl());

		Resource uml400TypesResource = resourceSet.createResource(uml400Types);
		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/uml2/4.0.0/Types")
				&& exists(session, uml400Types, -1)) {
			uml400TypesResource = checkOutModel(session, uml400TypesResource);

			final EPackage uml400TypesPackage = (EPackage) uml400TypesResource
					.getContents().get(0);
			uml400TypesPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(uml400TypesPackage);
		}
	}

	/**
	 * Registers the packages of four profiles stored at fixed repository paths. A profile is
	 * skipped when a namespace URI it defines is already in the WelmeVex registry. Existence is
	 * checked with the caller's session, but the profile itself is read with the internal session.
	 * The UML metamodels are registered first so that profile files which refer to UML resolve;
	 * that call also checks the registry, so repeating it only costs lookups.
	 */
	private void registerUMLProfiles(final IWelmeVexSession session)
			throws RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException {

		final URI ecoreProfile = URI
				.createURI("http://UML_PROFILES/Ecore.profile.uml");
		final URI standardProfile = URI
				.createURI("http://UML_PROFILES/Standard.profile.uml");

		final URI uml400L2Profile = URI
				.createURI("http://UML_PROFILES/StandardL2.profile.uml");
		final URI uml400L3Profile = URI
				.createURI("http://UML_PROFILES/StandardL3.profile.uml");

		final ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.setPackageRegistry(getWelmeVexPackageRegistryImpl());
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
		.put("*", new XMIResourceFactoryImpl());

		registerUMLMetaModel(session);

		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/uml2/schemas/Ecore/5")) {
			if (exists(session, ecoreProfile, -1)) {
				registerUMLProfilePackages(ecoreProfile);
			}
		}

		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/uml2/schemas/Standard/1")) {
			if (exists(session, standardProfile, -1)) {
				registerUMLProfilePackages(standardProfile);
			}
		}

		// Standard Profile packages for UML 400
		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/uml2/4.0.0/UML/Profile/L2")) {
			if (exists(session, uml400L2Profile, -1)) {
				registerUMLProfilePackages(uml400L2Profile);
			}
		}
		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/uml2/4.0.0/UML/Profile/L3")) {
			if (exists(session, uml400L3Profile, -1)) {
				registerUMLProfilePackages(uml400L3Profile);
			}
		}
	}

	/**
	 * Reads the profile with the internal session, not the caller's. A profile keeps the packages
	 * it defines as contents of EAnnotations. Those and any other EPackage in the tree go into the
	 * WelmeVex registry only, not the global one.
	 */
	private void registerUMLProfilePackages(final URI profileLocation)
			throws RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException {
		final Resource resource = checkOutModel(
				AccessManager.INTERNAL_MODEL_BUS_SESSION, profileLocation, -1,
				Collections.EMPTY_MAP);
		// getAllContents walks every contained object, so top-level packages and deeper ones are
		// both found. An EPackage inside an annotation is reached again by the same walk, and is
		// then put a second time with the same value.
		final TreeIterator allContents = resource.getAllContents();
		while (allContents.hasNext()) {
			final EObject currentObject = (EObject) allContents.next();
			if (currentObject instanceof EAnnotation) {
				final EAnnotation annotation = (EAnnotation) currentObject;

				final EList contents = annotation.getContents();
				for (final Iterator it = contents.iterator(); it.hasNext();) {
					final EObject contentObject = (EObject) it.next();
					if (contentObject instanceof EPackage) {
						final EPackage currentPackage = (EPackage) contentObject;
						getWelmeVexPackageRegistryImpl().put(
								currentPackage.getNsURI(), currentPackage);
					}
				}
			} else if (currentObject instanceof EPackage) {
				final EPackage currentPackage = (EPackage) currentObject;
				getWelmeVexPackageRegistryImpl().put(currentPackage.getNsURI(),
						currentPackage);
			}
		}
	}

	/**
	 * Serializes the given resource with default options and replaces the file at its URI in one
	 * commit, returning the checksum from the delta generator. The file must already exist, since
	 * openFile is used; there is no remap and no directory handling. A LockedException from the
	 * access check passes through unchanged, unlike in most methods here.
	 */
	@Override
	public String checkInModel(final IWelmeVexSession session,
			final Resource resource, final String logMessage)
					throws InvalidValueException, ConstraintViolationException,
					RepositoryAuthentificationException, LockedException,
					UnresolvedReferencesException {
		ISVNEditor editor;
		try {
			accessManager.checkAccessRights(session, resource.getURI(), AccessManager.WRITE);
			editor = null;
		} catch (final NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		try {
			createSVNAuthentication(session, false);

			editor = svnRepository.getCommitEditor(logMessage, null, true, null);
			editor.openRoot(-1);
			final URI uri = resource.getURI();

			// The path is not URI-decoded here, unlike in checkInFile, so it is used exactly as
			// the URI spells it.
			final String fileName = "/" + uri.authority() + uri.path();
			editor.openFile(fileName, -1);
			editor.applyTextDelta(fileName, null);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			resource.save(byteArrayOutputStream, Collections.EMPTY_MAP);
			final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();

			final String checksum = deltaGenerator.sendDelta(fileName,
					new ByteArrayInputStream(new byte[0]), 0,
					new ByteArrayInputStream(byteArrayOutputStream
							.toByteArray()), editor, false);
			editor.closeFile(fileName, checksum);
			editor.closeDir();
			editor.closeEdit();
			editor = null;

			notifyUpdateModel(uri, session.getValueForKey("username"));

			return checksum;
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} catch (final IOException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} finally {
			try {
				if (editor != null) {
					editor.abortEdit();
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Batch variant that replaces one file inside an edit the caller owns and has opened at the
	 * root. It opens no directories and closes neither the root nor the edit. Listeners hear of
	 * the update here, before the caller's closeEdit sends the commit.
	 */
	private String checkInFile(final IWelmeVexSession session,
			final ISVNEditor editor, final URI fileUri,
			final InputStream fileContent, final String logMessage)
					throws InvalidValueException,
					RepositoryAuthentificationException, LockedException {
		try {
			accessManager.checkAccessRights(session, fileUri, AccessManager.WRITE);
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}
		try {

			String fileName = "/" + fileUri.authority() + fileUri.path();
			// Decoded twice so that a doubly encoded name works: %2520 becomes %20 and then a
			// space.
			fileName = URI.decode(URI.decode(fileName));
			editor.openFile(fileName, -1);
			editor.applyTextDelta(fileName, null);

			final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
			final String checksum = deltaGenerator.sendDelta(fileName,
					new ByteArrayInputStream(new byte[0]), 0, fileContent,
					editor, false);
			editor.closeFile(fileName, checksum);

			notifyUpdateModel(fileUri, session.getValueForKey("username"));

			return checksum;
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		}
	}

	/**
	 * Batch variant used by commit that adds one file inside the caller's edit. It opens or adds
	 * the parent directories and closes them again, so the editor is back at the root for the next
	 * entry. availablePath was computed before the edit began, so a directory added by an earlier
	 * entry of the same batch looks missing; createFolderPath then catches FS_ALREADY_EXISTS and
	 * opens it instead.
	 */
	private String createFile(final IWelmeVexSession session,
			final ISVNEditor editor, final URI availablePath, URI fileUri,
			final InputStream fileContent, final String logMessage)
					throws InvalidValueException,
					RepositoryAuthentificationException, LockedException, NonExistingResourceException {
		// Both declared exceptions from the check are turned into runtime errors here.
		try {
			accessManager.checkAccessRights(session, fileUri, AccessManager.WRITE);
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		try {
			final URI uri = fileUri;
			createFolderPath(uri, availablePath, editor, false);

			final String fileName = "/" + uri.authority() + uri.path();
			editor.addFile(fileName, null, -1);

			editor.applyTextDelta(fileName, null);

			final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
			final String checksum = deltaGenerator.sendDelta(fileName,
					fileContent, editor, true);

			editor.closeFile(fileName, checksum);

			closeOpenDirs(uri, editor);

			notifyCreateModel(fileUri, session.getValueForKey("username"));

			return "OK";
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		}
	}

	/**
	 * Batch deletion inside the caller's edit, using the path normalized by
	 * WelmeVexRepositoryPathMappingHelper. Listeners are told before the caller's closeEdit sends
	 * the commit.
	 */
	private void delete(final IWelmeVexSession session, final ISVNEditor editor,
			final URI uri, final String logMessage, final long revision)
					throws RepositoryAuthentificationException, LockedException, NonExistingResourceException {
		accessManager.checkAccessRights(session, uri, AccessManager.WRITE);
		try {
			editor.deleteEntry(WelmeVexRepositoryPathMappingHelper
					.normalizePathfromUrlString(uri.toString()), revision);
			notifyDeleteModel(uri, session.getValueForKey("username"));
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		}
	}

	/**
	 * Batch variant of createDir that adds the directory and its missing ancestors inside the
	 * caller's edit and closes them all, leaving the editor at the root. Unlike the public
	 * createDir it notifies listeners, before the commit is sent.
	 */
	private String createDir(final IWelmeVexSession session,
			final ISVNEditor editor, final URI availablePath, final URI uri,
			final String logMessage) throws RepositoryAuthentificationException {

		try {
			accessManager.checkAccessRights(session, uri, AccessManager.WRITE);
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		try {
			createFolderPath(uri, availablePath, editor, true);
			closeOpenDirs(uri, editor);
			// closeOpenDirs stops at the parent, so the directory itself is closed here.
			editor.closeDir();
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		}

		notifyCreateModel(uri, session.getValueForKey("username"));

		return "OK";
	}

	/**
	 * Replaces an existing file's content in its own commit, with the path decoded twice like the
	 * batch variant. control and saveAll use it with the internal session.
	 */
	public String checkInFile(final IWelmeVexSession session, final URI fileUri,
			final InputStream fileContent, final String logMessage)
					throws InvalidValueException,
					RepositoryAuthentificationException, LockedException {
		ISVNEditor editor;
		try {
			accessManager.checkAccessRights(session, fileUri, AccessManager.WRITE);
			editor = null;
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		try {
			createSVNAuthentication(session, false);

			editor = svnRepository.getCommitEditor(logMessage, null, true, null);
			editor.openRoot(-1);

			final URI uri = fileUri;
			String fileName = "/" + uri.authority() + uri.path();
			fileName = URI.decode(URI.decode(fileName));

			editor.openFile(fileName, -1);
			editor.applyTextDelta(fileName, null);

			final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
			final String checksum = deltaGenerator.sendDelta(fileName,
					new ByteArrayInputStream(new byte[0]), 0, fileContent,
					editor, false);
			editor.closeFile(fileName, checksum);
			editor.closeDir();
			editor.closeEdit();
			editor = null;

			notifyUpdateModel(uri, session.getValueForKey("username"));

			return checksum;
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} finally {
			try {
				if (editor != null) {
					editor.abortEdit();
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}

	}

	/**
	 * Reads the HEAD revision of the resource's URI. The passed resource supplies only the URI and
	 * is not filled; callers must use the returned resource, which belongs to a new resource set.
	 */
	@Override
	public Resource checkOutModel(final IWelmeVexSession session,
			final Resource resource) throws RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException {
		return checkOutModel(session, resource.getURI(), -1,
				Collections.EMPTY_MAP);
	}

	/**
	 * Without a fragment, streams the file bytes of the given revision into content and returns
	 * the revision that Subversion reports for it. With a fragment, loads the whole model, finds
	 * the fragment's object and writes a document with that object as its only root, then returns
	 * 0. Read access is checked on the full URI. The path is not URI-decoded, unlike in
	 * checkOutFile.
	 */
	public long checkOutModelLowLevel(final IWelmeVexSession session, final URI uri,
			long revision, final Map<String, Object> properties,
			final OutputStream content) throws RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException {
		try {
			accessManager.checkAccessRights(session, uri, AccessManager.READ);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		// Authority plus path only; any fragment or query is left out of the repository path.
		final String filteredPath = "/" + uri.authority() + uri.path();

		if (uri.fragment() == null || "".equals(uri.fragment())) {
			try {
				return svnRepository.getFile(filteredPath, revision,
						new SVNProperties(), content);
			} catch (final SVNException e) {
				throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(),
						e);
			}
		} else {

			// checkOutModel checks read access again and calls back into this method with the
			// trimmed URI, which takes the streaming branch.
			final Resource resource = checkOutModel(session, uri.trimFragment(),
					revision, properties);

			final EObject fragment = resource.getEObject(uri.fragment());
			final HashMap<Object, Object> options = new HashMap<Object, Object>();
			// OPTION_ROOT_OBJECTS makes save write only the fragment object and what it contains,
			// not the whole resource.
			options.put(XMIResource.OPTION_ROOT_OBJECTS,
					Collections.singletonList(fragment));
			try {
				resource.save(content, options);
			} catch (final IOException e) {
				throw new RepositoryRuntimeException(e.getMessage(), e);
			}

			return 0;
		}
	}

	/**
	 * Loads into a fresh resource set that shares the WelmeVex package registry, and every
	 * extension is read as XMI. An IllegalValueException or FeatureNotFoundException cause leaves
	 * the partly loaded resource in place.
	 */
	public Resource checkOutModel(final IWelmeVexSession session, final URI uri,
			final long revision, final Map<String, Object> properties)
					throws RepositoryAuthentificationException,
					UnresolvedReferencesException, NonExistingResourceException {
		final EcoreFactory eINSTANCE = EcoreFactory.eINSTANCE;
		final ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.setPackageRegistry(getWelmeVexPackageRegistryImpl());
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
		.put("*", new XMIResourceFactoryImpl());

		final Resource resource = resourceSet.createResource(uri);
		// The file is first read completely into memory and then parsed.
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		checkOutModelLowLevel(session, uri, revision, properties,
				byteArrayOutputStream);
		try {
			resource.load(
					new ByteArrayInputStream(byteArrayOutputStream
							.toByteArray()), Collections.EMPTY_MAP);
		} catch (IOException e) {
			if (!(e.getCause() instanceof IllegalValueException)
					&& !(e.getCause() instanceof FeatureNotFoundException)) {
				throw new RepositoryRuntimeException(e.getMessage(), e);
			}
		}

		return resource;
	}

	/**
	 * Streams a file's bytes at the given revision (-1 for HEAD) into content and returns the
	 * file's revision. Unlike checkOutModelLowLevel it decodes the path twice and never looks at a
	 * fragment.
	 */
	public long checkOutFile(final IWelmeVexSession session, final URI uri,
			final long revision, final Map<String, Object> properties,
			final OutputStream content) throws RepositoryAuthentificationException, NonExistingResourceException {

		try {
			accessManager.checkAccessRights(session, uri, AccessManager.READ);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		String filteredPath = "/" + uri.authority() + uri.path();
		filteredPath = URI.decode(URI.decode(filteredPath));

		try {
			return svnRepository.getFile(filteredPath, revision,
					new SVNProperties(), content);
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		}
	}

	/**
	 * Fills entries with the directory's children and converts them in place to IWelmeVexDirEntry.
	 * It then drops the entries the session cannot read at level 1. Returns null when the path
	 * does not exist. Every exception, authentication failures included, leaves as
	 * RepositoryRuntimeException.
	 */
	public IWelmeVexDirEntry getDir(final IWelmeVexSession session, final URI uri, final long revision,
			final boolean includeCommitMessages,
			final Collection<IWelmeVexDirEntry> entries)
					throws RepositoryAuthentificationException,
					InvalidRevisionException, NonExistingResourceException {
		try {
			final String normalizedUrl = 
					WelmeVexRepositoryPathMappingHelper.normalizePathfromUrlString(uri.toString());

			if (exists(session, URI.createURI(normalizedUrl), revision)) {
				// getDir fills entries with SVNDirEntry objects, and the next call replaces them
				// with WelmeVex entries in the same collection. The collection therefore briefly
				// holds Subversion entries despite its declared element type.
				final SVNDirEntry svnDirEntry =  svnRepository.getDir(normalizedUrl,
						revision, includeCommitMessages, entries);

				WelmeVexSvnDirEntry.convertSVNDirEntryCollectionToWelmeVexDirEntryCollectionDestructive(
						entries, svnRepository.getLocation().getPath());

				final Iterator<IWelmeVexDirEntry> iterator = entries.iterator();
				while (iterator.hasNext()) {
					final IWelmeVexDirEntry welmeVexDirEntry = iterator.next();
					// Each child's URL is checked separately, so a readable directory can list
					// fewer entries than Subversion holds.
					if (!(accessManager.hasAccessRights(session, URI.createURI(welmeVexDirEntry.getUrl()), 
							AccessManager.READ))) { 
						iterator.remove();
					}
				}
				// The returned entry describes the directory itself, not its children.
				return new WelmeVexSvnDirEntry(svnDirEntry, svnRepository.getLocation().getPath());
			} else {
				return null;
			}
		} catch (final Exception e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * True when checkPath reports a file or directory at the normalized path, false when it
	 * reports NONE. No access check is made here.
	 */
	public boolean exists(final IWelmeVexSession session, final URI uri, final long revision)
			throws RepositoryAuthentificationException, NonExistingResourceException {
		try {
			if (SVNNodeKind.NONE.compareTo(svnRepository.checkPath(WelmeVexRepositoryPathMappingHelper
					.normalizePathfromUrlString(uri.toString()), revision)) != 0) {
				return true;
			} else {
				return false;
			}
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes a file or directory in its own commit after a write check. The same revision is
	 * passed to openRoot and to deleteEntry; uncontrol passes -1.
	 */
	public void delete(final IWelmeVexSession session, final URI uri, String logMessage,
			final long revision) throws 
			RepositoryAuthentificationException, LockedException, NonExistingResourceException {
		accessManager.checkAccessRights(session, uri, AccessManager.WRITE);

		if (logMessage.equals("")) {
			logMessage = "[no comment]";
		}

		ISVNEditor editor = null;
		try {
			createSVNAuthentication(session, false);

			editor = svnRepository.getCommitEditor(logMessage, null, true, null);
			editor.openRoot(revision);

			editor.deleteEntry(WelmeVexRepositoryPathMappingHelper
					.normalizePathfromUrlString(uri.toString()), revision);
			editor.closeDir();
			editor.closeEdit();
			editor = null;
			notifyDeleteModel(uri, session.getValueForKey("username"));
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} finally {
			try {
				if (editor != null) {
					editor.abortEdit();
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	public void copy(final IWelmeVexSession session, final URI[] srcPaths, final URI destPath,
			final boolean isMove, final boolean failWhenDstExists,
			final String message, final String revision)
					throws RepositoryAuthentificationException, NonExistingResourceException, InvalidValueException,
					ConstraintViolationException, UnresolvedReferencesException,
					InvalidRevisionException {
		try {
			accessManager.checkAccessRights(session, srcPaths, AccessManager.READ);
			accessManager.checkAccessRights(session, destPath, AccessManager.WRITE);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		final SVNClientManager clientManager = SVNClientManager.newInstance();

		final String username = session.getValueForKey("username");
		createSVNAuthentication(session, true);

		clientManager.setAuthenticationManager(svnRepository
				.getAuthenticationManager());

		final String rootURL = svnRepository.getLocation().toString();

		final SVNCopySource[] svnCopySources = new SVNCopySource[srcPaths.length];

		for (int i = 0; i < srcPaths.length; i++) {
			URI currentURI = srcPaths[i];
			String currentPathAdjusted = rootURL + "/"
					+ currentURI.toString().substring("http://".length());

			SVNRevision pegRevision = null;
			SVNRevision svnRevision = null;
			// A query such as ?pegRevision=12&revision=10 supplies both revisions and is then cut
			// from the URL. Without a query the peg is HEAD and the revision is the one info
			// reports for the source.
			if (currentURI.hasQuery()) {

				final Map<String, String> queryMap = getQueryMap(currentURI
						.query());

				pegRevision = SVNRevision.parse(queryMap.get("pegRevision"));
				svnRevision = SVNRevision.parse(queryMap.get("revision"));
				currentPathAdjusted = currentPathAdjusted.substring(0,
						currentPathAdjusted.indexOf('?'));
			} else {

				pegRevision = SVNRevision.HEAD;

				final IWelmeVexDirEntry entry = info(session, currentURI,
						SVNRepository.INVALID_REVISION);

				svnRevision = SVNRevision.create(entry.getRevision());
			}

			try {
				final SVNURL svnurl = SVNURL.parseURIEncoded(currentPathAdjusted);
				svnCopySources[i] = new SVNCopySource(pegRevision,
						svnRevision, svnurl);
			} catch (final SVNException e) {
				throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(),
						e);
			}
		}

		// The destination is mapped the same way, without any query handling.
		final String destPathAdjusted = rootURL
				+ "/"
				+ destPath.toString().substring("http://".length());

		try {
			// The arguments after isMove are makeParents true, then failWhenDstExists, the log
			// message and empty revision properties.
			clientManager.getCopyClient().doCopy(
					svnCopySources,
					SVNURL.parseURIEncoded(destPathAdjusted),
					isMove, true, failWhenDstExists, message, new SVNProperties());
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} finally {
			// Disposed whether or not the copy succeeded.
			clientManager.dispose();
		}
	}

	public void copy(final IWelmeVexSession session, final URI[] srcPaths,
			final URI destPath, final boolean isMove, final boolean failWhenDstExists,
			final String message) throws 
			RepositoryAuthentificationException, InvalidValueException,
			ConstraintViolationException, UnresolvedReferencesException,
			NonExistingResourceException, 
			InvalidRevisionException {
		copy(session, srcPaths, destPath, isMove, failWhenDstExists, message,
				null);
	}

	/**
	 * Splits a query into decoded name/value pairs: a=1&b=x%20y gives {a=1, b=x y}. A repeated
	 * name keeps its last value. A pair without '=' throws ArrayIndexOutOfBoundsException. For a
	 * value holding another '=', only the part before it is kept.
	 */
	public static Map<String, String> getQueryMap(final String query) {
		final String[] params = query.split("&");
		final Map<String, String> map = new HashMap<String, String>();
		for (final String param : params) {
			final String[] tmp = param.split("=");

			final String name = URI.decode(tmp[0]);
			final String value = URI.decode(tmp[1]);

			map.put(name, value);
		}
		return map;
	}

	/**
	 * Reports the node kind at the normalized path after a read check; a missing path is reported
	 * through the kind rather than by an exception.
	 */
	public WelmeVexNodeKind checkPath(final IWelmeVexSession session, final URI uri, final long revision)
			throws RepositoryAuthentificationException, NonExistingResourceException {

		try {
			accessManager.checkAccessRights(session, uri, AccessManager.READ);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		try {
			return WelmeVexSvnDirEntry
					.convertSVNNodeKindToWelmeVexNodeKind(svnRepository
							.checkPath(WelmeVexRepositoryPathMappingHelper
									.normalizePathfromUrlString(uri.toString()),
									revision));
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		}
	}

	/**
	 * Returns every lock that LockManager holds. Neither the session nor modelUriPrefix is
	 * consulted, so no access check is made.
	 */
	@Override
	public LockInfo[] getLocks(final IWelmeVexSession session, final String modelUriPrefix)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException, InvalidValueException,
			ConstraintViolationException, UnresolvedReferencesException {

		return lockManager.getLockInfos();
	}

	/**
	 * A LockedException from the access check becomes a runtime error, but one thrown by
	 * LockManager.lock reaches the caller as declared.
	 */
	@Override
	public void lock(final IWelmeVexSession session, final URI modelUri)
			throws InvalidValueException,
			RepositoryAuthentificationException, NonExistingResourceException,
			ConstraintViolationException, UnresolvedReferencesException,
			LockedException {
		try {
			accessManager.checkAccessRights(session, modelUri, AccessManager.WRITE);
		} catch (final LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}

		lockManager.lock(modelUri, session.getValueForKey("username"));
	}

	/**
	 * Both the access check and LockManager.unlock may throw LockedException to the caller.
	 */
	@Override
	public void unlock(final IWelmeVexSession session, final URI modelUri)
			throws RepositoryAuthentificationException,
			LockedException, NonExistingResourceException, InvalidValueException,
			ConstraintViolationException, UnresolvedReferencesException {

		accessManager.checkAccessRights(session, modelUri, AccessManager.WRITE);

		lockManager.unlock(modelUri, session.getValueForKey("username"));
	}

	/**
	 * Profiles, and through registerUMLProfiles the UML metamodels, are registered before the
	 * lookup. The references come from DependenciesManager's records, not from scanning models.
	 */
	public IncomingReferencesInfo[] getIncomingReferences(final IWelmeVexSession session,
			final URI uri) throws RepositoryAuthentificationException,
			NonExistingResourceException, UnresolvedReferencesException {

		try {
			accessManager.checkAccessRights(session, uri, AccessManager.READ);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		try {
			registerUMLProfiles(session);
		} catch (UnresolvedReferencesException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		return dependenciesManager.getIncomingReferencesFor(uri);
	}

	/**
	 * Takes no session; the check is left entirely to AccessManager.
	 */
	@Override
	public boolean authenticate(final String username, final String password)
			throws InvalidValueException, RepositoryAuthentificationException,
			ConstraintViolationException,
			UnresolvedReferencesException {

		return accessManager.validateUser(username, password);
	}

	/**
	 * Returns null when nothing exists at the normalized path in the given revision; otherwise
	 * wraps Subversion's entry together with the path of the repository location.
	 */
	@Override
	public IWelmeVexDirEntry info(final IWelmeVexSession session, final URI uri, final long revision)
			throws RepositoryAuthentificationException,
			InvalidRevisionException, NonExistingResourceException {
		try {
			accessManager.checkAccessRights(session, uri, AccessManager.READ);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		try {
			final String normalizedUrl = WelmeVexRepositoryPathMappingHelper
					.normalizePathfromUrlString(uri.toString());
			
			if (!exists(session, URI.createURI(normalizedUrl), revision)) {
				return null;
			}
			
			return new WelmeVexSvnDirEntry(svnRepository.info(normalizedUrl,
					revision), svnRepository.getLocation().getPath());
		} catch (final MalformedURLException e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (final SVNException e) {
			e.printStackTrace();
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		}
	}

	/**
	 * Collects Subversion log entries for the target paths as WelmeVex entries, in the order the
	 * handler is called. Whatever revisionProperties the caller passes is replaced by author, log
	 * and date. A failing log call becomes RepositoryRuntimeException rather than the wrapped SVN
	 * exception.
	 */
	@Override
	public IWelmeVexRepositoryLogEntry[] getLogEntries(
			final IWelmeVexSession session, final URI[] targetPaths,
			final long startRevision, final long endRevision,
			final boolean changedPath, final boolean strictNode,
			final long limit, final boolean includeMergedRevisions,
			String[] revisionProperties)
					throws RepositoryAuthentificationException, InvalidValueException,
					ConstraintViolationException,
					UnresolvedReferencesException {

		try {
			accessManager.checkAccessRights(session, targetPaths, AccessManager.READ);
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		final List<IWelmeVexRepositoryLogEntry> welmeVexRepositoryLogEntries = new ArrayList<IWelmeVexRepositoryLogEntry>();

		revisionProperties = new String[] { "svn:author", "svn:log", "svn:date" };
		final String[] targetPathsAdjusted = new String[targetPaths.length];
		for (int i = 0; i < targetPaths.length; i++) {
			// Removes "http:/" only, so one slash stays: authority A with path /b gives /A/b, a
			// path relative to the repository location.
			targetPathsAdjusted[i] = targetPaths[i].toString().substring(
					"http:/".length());
		}

		try {
			svnRepository.log(targetPathsAdjusted, startRevision, endRevision,
					changedPath, strictNode, limit, includeMergedRevisions,
					revisionProperties, new ISVNLogEntryHandler() {

				// Called once per revision; the list is only filled here and is returned after log
				// completes.
				@SuppressWarnings("unchecked")
				public void handleLogEntry(final SVNLogEntry logEntry) throws SVNException {

					final Map<String, SVNLogEntryPath> changedPathsOriginal =
							logEntry.getChangedPaths();
					final Map<String, IWelmeVexRepositoryLogPath> changedPathsConverted = 
							convertFSPathChangeMapToIWelmeVexRepositoryChangePathMap(changedPathsOriginal);

					final WelmeVexRepositoryLogEntryImpl impl =
							new WelmeVexRepositoryLogEntryImpl(changedPathsConverted,
									logEntry.getRevision(), logEntry.getAuthor(), logEntry.getDate(), logEntry.getMessage(), logEntry.hasChildren());
					welmeVexRepositoryLogEntries.add(impl);
				}
			});
			return welmeVexRepositoryLogEntries
					.toArray(new IWelmeVexRepositoryLogEntry[0]);
		} catch (final SVNException e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Copies each changed path into a WelmeVexRepositoryLogPathImpl, keyed by the entry's own path
	 * rather than by the original map key.
	 */
	private static Map<String, IWelmeVexRepositoryLogPath> convertFSPathChangeMapToIWelmeVexRepositoryChangePathMap(
			final Map<String, SVNLogEntryPath> changedPathsOriginal) {
		final Map<String, IWelmeVexRepositoryLogPath> changedPathsConverted =
				new HashMap<String, IWelmeVexRepositoryLogPath>(changedPathsOriginal
						.size());

		final Iterator<String> it = changedPathsOriginal.keySet().iterator();

		String key = null;
		SVNLogEntryPath original = null;
		IWelmeVexRepositoryLogPath converted = null;
		while (it.hasNext()) {
			key = it.next();
			original = changedPathsOriginal.get(key);
			converted = new WelmeVexRepositoryLogPathImpl();
			converted.setPath(original.getPath());
			converted.setCopiedFromPath(original.getCopyPath());
			converted.setCopiedFromRevision(original.getCopyRevision());
			converted.setAction(convertFSPathChangeKindToWelmeVexRepositoryNodeChangeType(original));
			changedPathsConverted.put(converted.getPath(), converted);
		}

		return changedPathsConverted;
	}

	/**
	 * The Subversion change letters A, D, M and R map to ADDED, DELETED, MODIFIED and REPLACED;
	 * any other letter gives NONE.
	 */
	private static WelmeVexRepositoryNodeChangeType convertFSPathChangeKindToWelmeVexRepositoryNodeChangeType(
			final SVNLogEntryPath svnLogEntryPath) {
		WelmeVexRepositoryNodeChangeType result = WelmeVexRepositoryNodeChangeType.NONE;
		switch (svnLogEntryPath.getType()) {
		case 'A':
			result = WelmeVexRepositoryNodeChangeType.ADDED;
			break;
		case 'D':
			result = WelmeVexRepositoryNodeChangeType.DELETED;
			break;
		case 'M':
			result = WelmeVexRepositoryNodeChangeType.MODIFIED;
			break;
		case 'R':
			result = WelmeVexRepositoryNodeChangeType.REPLACED;
			break;
		default:
			result = WelmeVexRepositoryNodeChangeType.NONE;
			break;
		}
		return result;
	}

	/**
	 * Cuts the object named by fragmentUri's fragment out of its model into a file of its own at
	 * fragmentFileLocation. First the parent is checked out and every model that references it is
	 * loaded into the same resource set and resolved. The object then moves into a new resource
	 * carrying the parent's XMI IDs, and the parent and referencing models are saved. The fragment
	 * file is written last, and both files are marked with the parentModel and childModel
	 * properties. Each save and the final marking are separate commits.
	 */
	@Override
	public void control(final IWelmeVexSession session, final URI fragmentUri, URI fragmentFileLocation,
			final String logMessage)
					throws RepositoryAuthentificationException,
					LockedException, NonExistingResourceException,
					UnresolvedReferencesException, InvalidValueException,
					ConstraintViolationException {

		final URI resourceUri = fragmentUri.trimFragment();
		accessManager.checkAccessRights(session, resourceUri, AccessManager.WRITE);
		accessManager.checkAccessRights(session, fragmentFileLocation, AccessManager.WRITE);

		ISVNEditor editor = null;
		try {
			final String fragment = fragmentUri.fragment();
			// The metamodels and profiles must be in the shared registry before the parent is
			// loaded.
			registerUMLMetaModel(session);
			registerUMLProfiles(session);
			registerIBMNotationMetaModels(session);
			registerNotationDiMetaModels(session);

			Resource parentModelResource = checkOutModel(session, resourceUri, -1,
					new HashMap());

			// The referencing models share the parent's resource set, so they are saved again
			// after the move with their references reflecting where the object now lives.
			final List<URI> referencingModels = resolveAll(parentModelResource);

			final ResourceSet resourceSet = parentModelResource
					.getResourceSet();

			// Copying the parent's object-to-ID map into the fragment resource lets the moved
			// objects keep their xmi:id values in the new file.
			Map<EObject, String> idMap = new HashMap<EObject, String>();
			if (parentModelResource instanceof XMIResourceImpl) {
				idMap =
						((XMIResource) parentModelResource).getEObjectToIDMap();
			}

			final Resource fragmentResource = resourceSet
					.createResource(fragmentFileLocation);

			if (fragmentResource instanceof XMIResourceImpl) {
				((XMIResource) fragmentResource).getEObjectToIDMap().putAll(idMap);
			}

			final EObject fragmentObject = parentModelResource.getEObject(
					fragment);

			fragmentResource.getContents().add(fragmentObject);
			final Map<String, Object> options = new HashMap<String, Object>();
			// OPTION_USE_XMI_TYPE writes type information as xmi:type; the same options serve the
			// parent, the referencing models and the fragment.
			options.put(XMIResource.OPTION_USE_XMI_TYPE, true);

			// The parent and the referencing models are saved first, each in its own commit with
			// the internal session.
			saveAll(parentModelResource, referencingModels, options,
					logMessage);

			final ByteArrayOutputStream fragmentOutputStream = new ByteArrayOutputStream();
			fragmentResource.save(fragmentOutputStream, options);

			// Dependencies are recorded for the new fragment file before its content is committed.
			dependenciesManager.saveDependencies(fragmentResource);
			// The file is updated when one already exists at the location; otherwise it is added
			// together with any missing directories.
			if (exists(session, fragmentFileLocation,
					SVNRepository.INVALID_REVISION)) {
				checkInFile(session, fragmentFileLocation,
						new ByteArrayInputStream(fragmentOutputStream
								.toByteArray()), logMessage);
			} else {
				createFile(session, fragmentFileLocation,
						new ByteArrayInputStream(fragmentOutputStream
								.toByteArray()), logMessage);
			}

			fragmentOutputStream.close();

			createSVNAuthentication(session, false);

			editor = svnRepository.getCommitEditor(
					logMessage, null, true, null);
			editor.openRoot(-1);

			final URI childModelUri = fragmentFileLocation;
			final URI parentModelUri = resourceUri;

			String childFileName = "/" + childModelUri.authority()
					+ childModelUri.path();
			String modelFileName = "/" + parentModelUri.authority()
					+ parentModelUri.path();

			childFileName = URI.decode(URI.decode(childFileName));
			editor.openFile(childFileName, -1);
			// parentModel stores fragmentUri with its fragment, which uncontrol later trims;
			// childModel on the parent stores the fragment file's URI.
			editor.changeFileProperty(childFileName, SVN_PARENTMODEL,
					SVNPropertyValue.create(fragmentUri.toString()));
			// Null checksum, since only a property changed and no text was sent.
			editor.closeFile(childFileName, null);

			modelFileName = URI.decode(URI.decode(modelFileName));
			editor.openFile(modelFileName, -1);
			editor.changeFileProperty(modelFileName, SVN_CHILDMODEL,
					SVNPropertyValue.create(fragmentFileLocation.toString()));
			editor.closeFile(modelFileName, null);

			editor.closeDir();
			editor.closeEdit();
			editor = null;
		} catch (final SVNException e) {
			e.printStackTrace();
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} catch (final IOException e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} finally {
			try {
				if (editor != null) {
					editor.abortEdit();
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * URIs of the models that DependenciesManager lists as referencing the resource. A URI is kept
	 * only when its file still exists at HEAD, checked with the internal session.
	 */
	@SuppressWarnings("unchecked")
	private List<URI> getAllReferencingModelUris(
			final Resource resource) throws RepositoryAuthentificationException, NonExistingResourceException, UnresolvedReferencesException {
		final ArrayList<URI> uris = new ArrayList<URI>();
		final IncomingReferencesInfo dependenciesInfos[] = dependenciesManager
				.getIncomingReferencesFor(resource.getURI());
		for (final IncomingReferencesInfo dependenciesInfo : dependenciesInfos) {
			final URI modelUrl = URI.createURI(dependenciesInfo
					.getReferencingObjectUri());
			if (exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelUrl,
					-1)) {
				uris.add(modelUrl);
			}
		}
		return uris;
	}

	/**
	 * Loads every referencing model into the resource's own resource set, read with the internal
	 * session, then resolves all proxies in the set so that the models share the same in-memory
	 * objects. Load errors with a tolerated cause are ignored as elsewhere, and anything thrown by
	 * EcoreUtil.resolveAll is swallowed. Returns the referencing URIs for saveAll.
	 */
	private List<URI> resolveAll(
			final Resource resource) throws RepositoryAuthentificationException,
			IOException, NonExistingResourceException, UnresolvedReferencesException {

		final ResourceSet resourceSet = resource.getResourceSet();

		IWelmeVexSession session = AccessManager.INTERNAL_MODEL_BUS_SESSION;

		List<URI> uris = getAllReferencingModelUris(resource);

		for (final URI modelUrl : uris) {
			final Resource referencingResource = resourceSet
					.createResource(modelUrl);
			// Checked again here; an entry that vanished since getAllReferencingModelUris leaves
			// an empty resource in the set.
			if (exists(session, modelUrl, -1)) {

				final OutputStream output = new ByteArrayOutputStream();

				checkOutFile(session, modelUrl, -1,
						new HashMap<String, Object>(), output);

				try {
					referencingResource.load(
							new ByteArrayInputStream(
									((ByteArrayOutputStream) output)
									.toByteArray()), Collections.EMPTY_MAP);
				} catch (IOException e) {
					if (!(e.getCause() instanceof IllegalValueException)
							&& !(e.getCause() instanceof FeatureNotFoundException)) {
						throw new RepositoryRuntimeException(e.getMessage(), e);
					}
				}
			}
		}

		try {
			EcoreUtil.resolveAll(resourceSet);
		} catch (final Exception e) {
		}

		return uris;
	}

	/**
	 * Saves the resource and then each model in models with the given options. It records
	 * dependencies for each one and commits each file separately with the internal session.
	 * getResource with load true finds the models resolveAll already loaded. A referencing file
	 * that is missing is created instead of updated.
	 */
	private void saveAll(final Resource resource, final List<URI> models,
			final Map<String, Object> options, final String logMessage) throws RepositoryAuthentificationException, InvalidValueException, 
			ConstraintViolationException, UnresolvedReferencesException, LockedException, NonExistingResourceException {
		final ResourceSet resourceSet = resource.getResourceSet();

		IWelmeVexSession session = AccessManager.INTERNAL_MODEL_BUS_SESSION;

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			resource.save(outputStream, options);
			dependenciesManager.saveDependencies(resource);

			checkInFile(session,
					resource.getURI(),
					new ByteArrayInputStream(outputStream.toByteArray()),
					logMessage);
			outputStream.close();

			for (final URI modelUri : models) {
				final Resource referencingResource = resourceSet.getResource(
						modelUri, true);
				if (referencingResource != null) {
					outputStream = new ByteArrayOutputStream();
					referencingResource.save(outputStream, options);
					dependenciesManager.saveDependencies(referencingResource);

					if (exists(session, modelUri,
							SVNRepository.INVALID_REVISION)) {
						checkInFile(
								session,
								modelUri,
								new ByteArrayInputStream(outputStream
										.toByteArray()), logMessage);
					} else {
						createFile(
								session,
								modelUri,
								new ByteArrayInputStream(outputStream
										.toByteArray()), logMessage);
					}
					outputStream.close();
				}
			}
		} catch (IOException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Reverses control. It reads the parentModel property from the fragment file, loads the parent
	 * and the fragment into one resource set, and takes the fragment's root object out of the
	 * fragment resource. It then saves the affected models, repoints a nested child's parentModel,
	 * deletes the fragment file and drops its dependency records. Write access is checked on both
	 * files; the parent's check can only run after the property has been read.
	 */
	@Override
	public void uncontrol(IWelmeVexSession session,
			URI fragmentFileLocation, String logMessage)
			throws RepositoryAuthentificationException, LockedException, NonExistingResourceException,
			InvalidValueException, ConstraintViolationException,
			UnresolvedReferencesException {
		accessManager.checkAccessRights(session, fragmentFileLocation, AccessManager.WRITE);

		ISVNEditor editor = null;
		try {
			final ResourceSet resourceSet = new ResourceSetImpl();
			resourceSet.setPackageRegistry(getWelmeVexPackageRegistryImpl());
			resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
			.put("*", new XMIResourceFactoryImpl());

			final URI uri = fragmentFileLocation;
			final String fileName = "/" + uri.authority() + uri.path();

			final SVNProperties properties = new SVNProperties();
			// A null output stream makes getFile fetch only the properties, including parentModel
			// and childModel.
			svnRepository.getFile(fileName, -1, properties, null);

			// The stored value is the fragmentUri that control wrote; trimming its fragment leaves
			// the parent model's URI.
			final URI parentModelUri = URI.createURI(
					properties.getStringValue(SVN_PARENTMODEL))
					.trimFragment();
			accessManager.checkAccessRights(session, parentModelUri, AccessManager.WRITE);

			registerUMLMetaModel(session);

			final Resource parentModelResource = resourceSet
					.createResource(parentModelUri);
			final Resource fragmentResource = resourceSet
					.createResource(fragmentFileLocation);

			final OutputStream parentModelOutput = new ByteArrayOutputStream();
			checkOutFile(session, parentModelUri, -1,
					new HashMap<String, Object>(), parentModelOutput);
			parentModelResource.unload();
			parentModelResource.load(
					new ByteArrayInputStream(
							((ByteArrayOutputStream) parentModelOutput)
							.toByteArray()), Collections.EMPTY_MAP);
			parentModelOutput.close();

			final OutputStream fragmentOutput = new ByteArrayOutputStream();
			checkOutFile(session, fragmentFileLocation, -1,
					new HashMap<String, Object>(), fragmentOutput);
			fragmentResource.unload();
			fragmentResource.load(
					new ByteArrayInputStream(
							((ByteArrayOutputStream) fragmentOutput)
							.toByteArray()), Collections.EMPTY_MAP);
			fragmentOutput.close();

			final List<URI> referencingModelUris = resolveAll(fragmentResource);

			if (parentModelResource instanceof XMIResourceImpl
					&& fragmentResource instanceof XMIResourceImpl) {
				// The fragment's object-to-ID map is merged into the parent's, so objects
				// returning to the parent keep the IDs they had in the fragment file.
				final Map<EObject, String> fragmentIDMap = ((XMIResource) fragmentResource)
						.getEObjectToIDMap();
				((XMIResource) parentModelResource)
				.getEObjectToIDMap().putAll(fragmentIDMap);
			}

			final EObject fragmentObject = fragmentResource
					.getContents().get(0);

			fragmentResource.getURIFragment(fragmentObject);
			fragmentResource.getContents().remove(fragmentObject);

			final Map<String, Object> options = new HashMap<String, Object>();
			options.put(XMIResource.OPTION_USE_XMI_TYPE, true);

			// Saves the fragment resource and every model that referenced it, each in its own
			// commit.
			saveAll(fragmentResource, referencingModelUris, options,
					logMessage);

			// If the fragment file was itself the parent of a further fragment, that child now
			// gets this parent as its parentModel.
			final String childModelUri = properties.getStringValue(SVN_CHILDMODEL);

			if (childModelUri != null && !childModelUri.isEmpty()) {
				createSVNAuthentication(session, false);

				editor = svnRepository.getCommitEditor(
						logMessage, null, true, null);
				editor.openRoot(-1);

				String childModelFileName = "/"
						+ URI.createURI(childModelUri).authority()
						+ URI.createURI(childModelUri).path();
				childModelFileName = URI.decode(URI
						.decode(childModelFileName));
				editor.openFile(childModelFileName, -1);
				editor.changeFileProperty(childModelFileName, SVN_PARENTMODEL,
						SVNPropertyValue.create(parentModelUri.toString()));
				editor.closeFile(childModelFileName, null);

				editor.closeDir();
				// Committed here, so the access checks and the commit of delete below do not run
				// while this edit is still open.
				editor.closeEdit();
				editor = null;
			}

			// delete turns the empty message into "[no comment]"; this is a separate commit after
			// the property change.
			delete(session, fragmentFileLocation, "", -1);

			// Dependency records are dropped only after the file has been deleted.
			dependenciesManager.deleteDependenciesInfos(fragmentFileLocation);
		} catch (final IOException e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (final SVNException e) {
			e.printStackTrace();
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} finally {
			if (editor != null) {
				try {
					editor.abortEdit();
				} catch (final Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}

	/**
	 * Applies a change model through ChangeCommitManager and passes the same content on to
	 * listeners. Metamodels and profiles are registered with the internal session rather than the
	 * caller's, so loading them does not depend on the caller's read rights. Every failure, a
	 * listener's included, becomes RepositoryRuntimeException; otherwise the result is true.
	 */
	@Override
	public boolean commitChangeModel(final IWelmeVexSession session, final String messageID,
			final URI remoteModelUri, final DataSource changeModelContent)
					throws InvalidValueException, RepositoryAuthentificationException,
					RepositoryRuntimeException {
		File tempFile = null;
		try {
			accessManager.checkAccessRights(session, remoteModelUri, AccessManager.WRITE);
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}

		try {
			registerUMLMetaModel(AccessManager.INTERNAL_MODEL_BUS_SESSION);
			registerNotationDiMetaModels(AccessManager.INTERNAL_MODEL_BUS_SESSION);
			registerIBMNotationMetaModels(AccessManager.INTERNAL_MODEL_BUS_SESSION);
			registerUMLProfiles(AccessManager.INTERNAL_MODEL_BUS_SESSION);

			tempFile = File.createTempFile("temp", ".welmevex");
			try (FileOutputStream fileOutputStream = new FileOutputStream(
						tempFile)) {
				final InputStream inputStream = changeModelContent.getInputStream();

				final byte[] buffer = new byte[1024];

				for (int read = inputStream.read(buffer); read > 0; read = inputStream
						.read(buffer)) {
					fileOutputStream.write(buffer, 0, read);
				}

				inputStream.close();
			}

			final InputStream contentInputStream = new FileInputStream(tempFile);

			// applyChanges reads the spooled copy using the shared registry; the file is read
			// again afterwards for the listeners.
			changeCommitManager.applyChanges(contentInputStream,
					getWelmeVexPackageRegistryImpl());

			contentInputStream.close();

			final DataHandler dataHandler = new DataHandler(new FileDataSource(tempFile));

			notifyCommitChangeModel(messageID, remoteModelUri, dataHandler);
			// Deleted as soon as notification returns, and again in finally, where a second delete
			// just returns false; listeners must read the DataHandler before they return.
			tempFile.delete();

			return true;
		} catch (final Exception e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Same pattern as registerUMLMetaModel for the notation and di metamodels named here: each is
	 * loaded from the repository only while its namespace URI is missing from the registry, and is
	 * registered with its subpackages.
	 */
	private void registerNotationDiMetaModels(final IWelmeVexSession session) throws RepositoryAuthentificationException,
	UnresolvedReferencesException, NonExistingResourceException {

		final ResourceSet resourceSet = new ResourceSetImpl();
		final URI notationURI = URI
				.createURI("http://www.eclipse.org/gmf/runtime/1.0.2/notation");
		final URI diURI = URI
				.createURI("http://www.eclipse.org/papyrus/0.7.0/sashdi");

		Resource notationResource = resourceSet.createResource(notationURI);
		Resource diResource = resourceSet.createResource(diURI);

		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/gmf/runtime/1.0.2/notation")
				&& exists(session, notationURI, -1)) {
			notationResource = checkOutModel(session, notationResource);

			final EPackage notationPackage = (EPackage) notationResource
					.getContents().get(0);
			notationPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(notationPackage);
		}
		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.eclipse.org/papyrus/0.7.0/sashdi")
				&& exists(session, diURI, -1)) {
			diResource = checkOutModel(session, diResource);

			final EPackage diPackage = (EPackage) diResource.getContents().get(
					0);
			diPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(diPackage);
		}
	}

	/**
	 * Same pattern for two further notation metamodels, each skipped once its namespace URI is
	 * registered.
	 */
	private void registerIBMNotationMetaModels(IWelmeVexSession session)
			throws RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException {
		final ResourceSet resourceSet = new ResourceSetImpl();

		final URI notationUri = URI
				.createURI("http://www.ibm.com/xtools/1.5.3/Umlnotation");
		final URI rmpNotationUri = URI
				.createURI("http://www.ibm.com/xtools/1.0.0/rmpnotation");

		Resource notationResource = resourceSet.createResource(notationUri);
		Resource rmpnotationResource = resourceSet.createResource(rmpNotationUri);

		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.ibm.com/xtools/1.5.3/Umlnotation")
				&& exists(session, notationUri, -1)) {
			notationResource = checkOutModel(session, notationResource);

			final EPackage notationPackage = (EPackage) notationResource
					.getContents().get(0);
			notationPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(notationPackage);
		}
		if (!getWelmeVexPackageRegistryImpl().containsKey(
				"http://www.ibm.com/xtools/1.0.0/rmpnotation")
				&& exists(session, rmpNotationUri, -1)) {
			rmpnotationResource = checkOutModel(session, rmpnotationResource);

			final EPackage notationPackage = (EPackage) rmpnotationResource
					.getContents().get(0);
			notationPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(notationPackage);
		}
	}

	/**
	 * Read access to the status model's resource is all that publishing requires; ServicesManager
	 * decides whether the service is added.
	 */
	@Override
	public boolean publishService(final IWelmeVexSession session,
			final ServiceProperties properties)
					throws RepositoryAuthentificationException,
					InvalidServiceDescriptionException, RepositoryRuntimeException {
		try {
			accessManager.checkAccessRights(session, servicesManager
					.getStatusModel().eResource().getURI(), AccessManager.READ);
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}
		return servicesManager.addService(properties);
	}

	/**
	 * Same read check as publishService, followed by removal through ServicesManager.
	 */
	@Override
	public boolean unpublishService(final IWelmeVexSession session,
			final ServiceProperties properties)
					throws RepositoryAuthentificationException,
					RepositoryRuntimeException {
		try {
			accessManager.checkAccessRights(session, servicesManager
					.getStatusModel().eResource().getURI(), AccessManager.READ);
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}
		return servicesManager.removeService(properties);
	}

	/**
	 * The status model is fetched twice, once for its resource URI in the check and once as the
	 * result.
	 */
	@Override
	public StatusModel getStatusModel(final IWelmeVexSession session)
			throws RepositoryAuthentificationException {

		try {
			accessManager.checkAccessRights(session, servicesManager
					.getStatusModel().eResource().getURI(), AccessManager.READ);
		} catch (NonExistingResourceException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		} catch (LockedException e1) {
			throw new RepositoryRuntimeException(e1.getMessage(), e1);
		}
		return servicesManager.getStatusModel();
	}

	/**
	 * Applies a whole batch in one Subversion commit. New folders come first, then new files, then
	 * updated files, then deletions, all inside a single edit. The existing ancestors of every
	 * folder and new file are looked up before the editor is obtained, since those lookups query
	 * the repository. Each entry's access check runs in its helper, so a refused entry aborts the
	 * whole edit and nothing of the batch is committed. Listeners are notified per entry as the
	 * helpers run, before closeEdit.
	 */
	@Override
	public String commit(final IWelmeVexSession session,
			final List<PathFileContentMapEntry> createFileMap,
			final List<PathFileContentMapEntry> checkInFileMap,
			final List<String> folderPaths, final List<String> deletionPaths,
			final String logMessage) throws RepositoryAuthentificationException,
			InvalidValueException, RepositoryRuntimeException,
			LockedException, NonExistingResourceException {

		ISVNEditor editor = null;
		try {
			createSVNAuthentication(session, false);

			// Each list may be null and is then skipped. availFolderURIs[i] and
			// availFilePathURIs[i] pair with folderURIs[i] and fileURIs[i] by index.
			URI[] availFolderURIs = null;
			URI[] folderURIs = null;
			URI[] availFilePathURIs = null;
			URI[] fileURIs = null;

			if (folderPaths != null) {
				availFolderURIs = new URI[folderPaths.size()];
				folderURIs = new URI[folderPaths.size()];

				for (int i = 0; i < folderPaths.size(); i++) {
					final URI folderURI = URI.createURI(folderPaths.get(i));
					availFolderURIs[i] = getAvailablePathURI(session, folderURI);
					folderURIs[i] = folderURI;
				}
			}

			if (createFileMap != null) {
				availFilePathURIs = new URI[createFileMap.size()];
				fileURIs = new URI[createFileMap.size()];
				for (int i = 0; i < createFileMap.size(); i++) {
					final PathFileContentMapEntry mapEntry = createFileMap
							.get(i);

					URI fileURI = URI.createURI(mapEntry.getPath());

					// New file paths are remapped as in createFile; check-in and deletion paths
					// are used as given.
					fileURI = getRemoteURI(fileURI);

					availFilePathURIs[i] = getAvailablePathURI(session,
							fileURI);
					fileURIs[i] = fileURI;
				}
			}

			editor = svnRepository.getCommitEditor(logMessage, null, true, null);
			editor.openRoot(-1);

			if (folderURIs != null) {
				for (int i = 0; i < folderURIs.length; i++) {
					createDir(session, editor, availFolderURIs[i],
							folderURIs[i], logMessage);
				}
			}

			if (createFileMap != null) {
				for (int i = 0; i < createFileMap.size(); i++) {
					final PathFileContentMapEntry mapEntry = createFileMap
							.get(i);
					final DataHandler dataHandler = mapEntry.getFileContent();

					final DataSource dataSource = dataHandler.getDataSource();

					// Each upload is spooled to its own temporary file, streamed into the edit and
					// deleted in finally, even when adding it fails.
					File tempFile = null;
					try {
						tempFile = File.createTempFile("temp", ".welmevex");
						try (FileOutputStream fileOutputStream = new FileOutputStream(
									tempFile)) {
							final InputStream inputStream = dataSource
									.getInputStream();

							final byte[] buffer = new byte[1024];

							for (int read = inputStream.read(buffer); read > 0; read = inputStream
									.read(buffer)) {
								fileOutputStream.write(buffer, 0, read);
							}

							inputStream.close();
						}
					} catch (final IOException e1) {
						e1.printStackTrace();
						if (tempFile != null) {
							tempFile.delete();
						}
						throw new RepositoryRuntimeException(e1.getMessage(), e1);
					}

					final InputStream tempInput = new FileInputStream(tempFile);
					try {
						createFile(session, editor, availFilePathURIs[i],
								fileURIs[i], tempInput,
								logMessage);
					} finally {
						tempInput.close();
						tempFile.delete();
					}
				}
			}

			if (checkInFileMap != null) {
				for (final PathFileContentMapEntry mapEntry : checkInFileMap) {
					final String path = mapEntry.getPath();
					final DataHandler dataHandler = mapEntry.getFileContent();

					final DataSource dataSource = dataHandler.getDataSource();

					File tempFile = null;
					try {
						tempFile = File.createTempFile("temp", ".welmevex");
						try (FileOutputStream fileOutputStream = new FileOutputStream(
									tempFile)) {
							final InputStream inputStream = dataSource
									.getInputStream();

							final byte[] buffer = new byte[1024];

							for (int read = inputStream.read(buffer); read > 0; read = inputStream
									.read(buffer)) {
								fileOutputStream.write(buffer, 0, read);
							}

							inputStream.close();
						}
					} catch (final IOException e1) {
						e1.printStackTrace();
						if (tempFile != null) {
							tempFile.delete();
						}
						throw new RepositoryRuntimeException(e1.getMessage(), e1);
					}

					final InputStream tempInput = new FileInputStream(tempFile);
					try {
						checkInFile(session, editor, URI.createURI(path),
								tempInput, logMessage);
					} finally {
						tempInput.close();
						tempFile.delete();
					}

				}
			}

			if (deletionPaths != null) {
				for (final String deletionPath : deletionPaths) {
					// -1 is passed as the revision for every deletion in the batch.
					delete(session, editor, URI.createURI(deletionPath),
							logMessage, -1);
				}
			}

			// This closes the root, and closeEdit sends the commit.
			editor.closeDir();
			editor.closeEdit();
			editor = null;
		} catch (final SVNException e) {
			throw new WelmeVexRepositoryWrappedSvnException(e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} finally {
			// Set only when something failed before the commit; the edit is then aborted.
			if (editor != null) {
				try {
					editor.abortEdit();
				} catch (SVNException e) {
					e.printStackTrace();
				}
			}
		}
		return "OK";
	}
}
