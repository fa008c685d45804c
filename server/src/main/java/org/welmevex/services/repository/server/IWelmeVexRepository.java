/*
 * Declares the operations of the model repository: authentication, model and file creation,
 * check-in and check-out, directory listing and path queries, copy, delete and combined commits,
 * history, locks, dependencies, fragment control, service publishing and status. Apart from the
 * listener calls, authenticate and areSymbolicLinksEnabled, every operation takes the caller's
 * IWelmeVexSession as its first argument. Model-level calls pass EMF Resources, while the
 * low-level calls move serialized content through a DataSource, InputStream or OutputStream.
 * Registered listeners are told about the models created, updated and deleted and about the change
 * models committed. Managers such as DependenciesManager use this interface with their own
 * internal session, and WelmeVexURIHandler uses it with the session it is given.
 */
package org.welmevex.services.repository.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.DependenciesInfo;
import org.welmevex.dosgi.repository.descriptor.InvalidRevisionException;
import org.welmevex.dosgi.repository.descriptor.InvalidServiceDescriptionException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.PathFileContentMapEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.ServiceProperties;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;

import status.StatusModel;

/**
 * The model repository. Models and files are named by URIs of the form http://host/path; the
 * revision "-1" means the latest one.
 */
public interface IWelmeVexRepository
{

	/**
	 * AbstractManager's constructor calls this, so every manager is registered as soon as it is
	 * built and receives the model notifications from then on.
	 */
	public boolean addWelmeVexRepositoryListener(IWelmeVexRepositoryListener welmeVexRepositoryListener);

	public boolean removeWelmeVexRepositoryListener(IWelmeVexRepositoryListener welmeVexRepositoryListener);

	/**
	 * Checks a user name and password directly, with no session, unlike the other repository
	 * operations.
	 */
	public boolean authenticate(String username, String password) throws InvalidValueException, RepositoryAuthentificationException, ConstraintViolationException, UnresolvedReferencesException;

	/**
	 * Returns a resource for the new model, which the caller fills and then stores with
	 * checkInModel. DependenciesManager passes a null metaModelURI together with a root element
	 * URI: ECLASS_URI for a metamodel, or the dependencies metamodel URI with the fragment
	 * "//DependenciesModel" for a dependencies file. It clears the returned contents before adding
	 * its own root.
	 */
	public Resource createModel(IWelmeVexSession session, URI metaModelURI, URI modelURI, URI rootElementURI, String logMessage, OptionsMap options) throws InvalidValueException, ConstraintViolationException, RepositoryAuthentificationException, UnresolvedReferencesException;

	public String createModelwithContent(IWelmeVexSession session, URI modelUri, DataSource modelDataSource, boolean enableDependencies, String logMessage, OptionsMap options) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException;

	/**
	 * Stores the resource's current contents under the resource's own URI. DependenciesManager
	 * calls this after each edit of a dependencies model and drops its cached model in a finally
	 * block, so a failed check-in does not leave a half-updated cache.
	 */
	public String checkInModel(IWelmeVexSession session, Resource resource, String logMessage, OptionsMap options) throws InvalidValueException, ConstraintViolationException, RepositoryAuthentificationException, LockedException, UnresolvedReferencesException;

	public String checkInModelLowLevel(IWelmeVexSession session, URI modelUri, DataSource modelDataSource, boolean enableDependencies, String logMessage, OptionsMap options) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException;

	/**
	 * Two-argument form. DependenciesManager uses it to load an existing dependencies file after
	 * checkPathFileSystem has reported that the file exists.
	 */
	public Resource checkOutModel(IWelmeVexSession session, URI modelURI) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException;

	/**
	 * The revision "-1" selects the latest revision. Every shown caller passes "-1" together with
	 * a new empty properties map.
	 */
	public Resource checkOutModel(IWelmeVexSession session, URI uri, String revision, Map<String, Object> properties) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException;

	/**
	 * Writes the model's serialized content to the content stream instead of building a resource,
	 * and returns a long.
	 */
	public long checkOutModelLowLevel(IWelmeVexSession session, URI uri, String revision, Map<String, Object> properties, OutputStream content) throws RepositoryAuthentificationException, UnresolvedReferencesException, NonExistingResourceException;

	public String createFile(IWelmeVexSession session, URI fileUri, InputStream initalFileContent, String logMessage, OptionsMap options) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException;

	public String checkInFile(IWelmeVexSession session, URI fileUri, InputStream fileContent, String logMessage, OptionsMap options) throws InvalidValueException, RepositoryAuthentificationException, LockedException;

	/**
	 * Copies the file's bytes into the content stream. WelmeVexURIHandler buffers these bytes in
	 * memory and wraps the authentication and missing-resource exceptions in
	 * RepositoryRuntimeException.
	 */
	public long checkOutFile(IWelmeVexSession session, URI uri, String revision, Map<String, Object> properties, OutputStream content) throws RepositoryAuthentificationException, NonExistingResourceException;

	public String createDir(IWelmeVexSession session, URI directoryUri, String logMessage, OptionsMap options) throws RepositoryAuthentificationException;

	/**
	 * Adds the children of uri to entries and returns the entry of uri itself, or null when it
	 * does not exist.
	 */
	public IWelmeVexDirEntry getDir(IWelmeVexSession session, URI uri, String revision, boolean includeCommitMessages, Collection<IWelmeVexDirEntry> entries) throws RepositoryAuthentificationException, InvalidRevisionException, NonExistingResourceException;

	/**
	 * DependenciesManager deletes a model's dependencies file this way, with revision "-1", but
	 * only after exists has confirmed that the file is there.
	 */
	public void delete(IWelmeVexSession session, URI uri, String logMessage, String revision) throws RepositoryAuthentificationException, LockedException, NonExistingResourceException;

	public void copy(IWelmeVexSession session, URI[] srcPaths, URI destPath, boolean isMove, boolean failWhenDstExists, String message) throws RepositoryAuthentificationException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, InvalidRevisionException;

	/**
	 * Creates the folders, creates and checks in the files and deletes the paths in one commit.
	 */
	public String commit(IWelmeVexSession session, List<PathFileContentMapEntry> createFileMap, List<PathFileContentMapEntry> checkInFileMap, List<String> folderPaths, List<String> deletionPaths, String logMessage) throws RepositoryAuthentificationException, InvalidValueException, RepositoryRuntimeException, LockedException, NonExistingResourceException;

	/**
	 * WelmeVexURIHandler uses this call with "-1" as its canHandle test and treats any exception
	 * as false, so URIs of other schemes fall through to the later handlers.
	 */
	public boolean exists(IWelmeVexSession session, URI uri, String revision) throws RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * DependenciesManager reads the "MB_SymLink" property of the returned entries to find the
	 * linked versions of a model.
	 */
	public List<IWelmeVexDirEntry> info(IWelmeVexSession session, URI uri, String revision) throws RepositoryAuthentificationException, InvalidRevisionException, RepositoryRuntimeException, NonExistingResourceException;

	public List<WelmeVexNodeKind> checkPath(IWelmeVexSession session, URI uri, String revision) throws RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * Returns the kind of the node at uri, or null when there is none.
	 */
	public WelmeVexNodeKind checkPathFileSystem(IWelmeVexSession session, URI uri, String revision) throws RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * When this returns true, DependenciesManager adds the incoming references of every model
	 * linked through MB_SymLink, skipping the entries it already has.
	 */
	public boolean areSymbolicLinksEnabled();

	public IWelmeVexRepositoryLogEntry[] getLogEntries(IWelmeVexSession session, URI[] targetPaths, String startRevision, String endRevision, boolean changedPath, boolean strictNode, long limit, boolean includeMergedRevisions, String[] revisionProperties) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException;

	public IWelmeVexExtendedRepositoryLogEntry getExtendedLogEntry(IWelmeVexSession session, String revision, long revisionDate) throws RepositoryAuthentificationException, RepositoryRuntimeException, InvalidValueException, ConstraintViolationException;

	public boolean commitChangeModel(IWelmeVexSession session, String messageID, URI remoteModelUri, DataSource changeModelContent) throws InvalidValueException, RepositoryAuthentificationException, RepositoryRuntimeException;

	public LockInfo[] getLocks(IWelmeVexSession session, String modelUriPrefix) throws RepositoryAuthentificationException, LockedException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException;

	public void lock(IWelmeVexSession session, URI modelUri) throws InvalidValueException, RepositoryAuthentificationException, NonExistingResourceException, ConstraintViolationException, UnresolvedReferencesException, LockedException;

	public void unlock(IWelmeVexSession session, URI modelUri) throws RepositoryAuthentificationException, LockedException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException;

	public DependenciesInfo getDependencies(IWelmeVexSession session, URI uri, boolean includeIncomingReferences, boolean includeOutgoingReferences) throws RepositoryAuthentificationException, RepositoryRuntimeException, NonExistingResourceException;

	public void control(IWelmeVexSession session, URI fragmentUri, URI fragmentFileLocationURI, String logMessage) throws RepositoryAuthentificationException, LockedException, NonExistingResourceException, UnresolvedReferencesException, InvalidValueException, ConstraintViolationException;

	public void uncontrol(IWelmeVexSession session, URI fragmentFileLocationURI, String logMessage) throws RepositoryAuthentificationException, LockedException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException;

	public boolean publishService(IWelmeVexSession session, ServiceProperties properties) throws RepositoryAuthentificationException, InvalidServiceDescriptionException, RepositoryRuntimeException;

	public boolean unpublishService(IWelmeVexSession session, ServiceProperties properties) throws RepositoryAuthentificationException, RepositoryRuntimeException;

	public StatusModel getStatusModel(IWelmeVexSession session) throws RepositoryAuthentificationException;

}
