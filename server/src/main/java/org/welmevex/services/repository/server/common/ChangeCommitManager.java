/*
 * Applies a change description sent by a client to the repository's models and then checks the
 * changed models back in. applyChanges loads the description into a fresh resource set and
 * transactional editing domain, and pulls each target model from the cache via loadResources. It
 * applies resource-level list changes, then per-object feature changes, each as its own
 * immediately executed EMF operation. Every touched resource is gathered in changedResources, and
 * a single background thread checks them in. Check-in and applyChanges share this object's
 * monitor, so a check-in never runs while a later commit is changing the cached models. As a
 * repository listener it clears the cache on deletes and on updates made by sessions other than
 * "System".
 */
package org.welmevex.services.repository.server.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.activation.DataHandler;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.ChangeKind;
import org.eclipse.emf.ecore.change.ChangePackage;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.change.ListChange;
import org.eclipse.emf.ecore.change.ResourceChange;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexRepositoryListener;
import org.welmevex.services.repository.server.IWelmeVexSession;

public class ChangeCommitManager implements IWelmeVexRepositoryListener {

	/**
	 * Repository used to check models in; this manager registers itself as its listener.
	 */
	private IWelmeVexRepository welmeVexRepositoryImpl;
	/**
	 * Single worker thread, so check-ins run one at a time in the order their commits finished.
	 */
	private ExecutorService executorService;
	
	// models changed in this commit
	private List<Resource> changedResources = new ArrayList<Resource>();
	/**
	 * Supplies the model copies that commits are applied to; it is cleared after a failed commit,
	 * after a delete and after outside updates, so the next load starts from the repository.
	 */
	private WelmeVexRepositoryCache welmeVexRepositoryCache;
	
	private static final long TIMER_INTERVAL = 300000; // 5 minutes

	/**
	 * ChangeCommitManager defines the logic to apply change commit sent by client side to target model.
	 * 
	 * @param welmeVexRepositoryImpl
	 */
	public ChangeCommitManager(IWelmeVexRepository welmeVexRepositoryImpl) {
		
		// The repository is assigned before registering as listener and before building the cache,
		// because both later steps read this field.
		this.welmeVexRepositoryImpl = welmeVexRepositoryImpl;
		
		// listen to repository changes
		this.welmeVexRepositoryImpl.addWelmeVexRepositoryListener(this);
		
		// create thread to apply change commit on resource
		executorService = Executors.newSingleThreadExecutor();
		
		welmeVexRepositoryCache = new WelmeVexRepositoryCache(this.welmeVexRepositoryImpl, TIMER_INTERVAL);
	}

	/**
	 * Applies each object's feature changes in place. Entries whose key is still a proxy are set
	 * aside and retried in a recursive pass with only those entries. Each pass must shrink the set
	 * or it throws: with 5 entries of which 2 are proxies, the next pass gets 2; if both are still
	 * proxies there, 2 equals 2 and the exception ends the recursion.
	 */
	@SuppressWarnings("unchecked")
	private void applyObjectChangeEntries(final TransactionalEditingDomain domain, final EMap<EObject, EList<FeatureChange>> objectChanges){
		// used for unresolved objects (proxies)
		EMap<EObject, EList<FeatureChange>> newObjectChanges = new BasicEMap<EObject, EList<FeatureChange>>();
		
		// to check if sth was done
		int objectChangesSize = objectChanges.size();
		for (Iterator i = objectChanges.iterator(); i.hasNext();) {
			Map.Entry<EObject, EList<FeatureChange>> entry = (Map.Entry<EObject, EList<FeatureChange>>) i.next();
			final EObject eObject = entry.getKey();
			// Taken before the proxy test; for list additions this is the resource searched for
			// existing objects with the same ID.
			final Resource resourceToChange = eObject.eResource();
			
			if(eObject.eIsProxy()){
				newObjectChanges.add(entry);
				continue;
			}
			
			final EList<FeatureChange> featureChanges = entry.getValue();
			for (FeatureChange featureChange : featureChanges) {
				final EStructuralFeature feature = featureChange.getFeature();
				final EList<ListChange> listChanges = featureChange.getListChanges();
				
				// A non-empty list-change set marks a multi-valued feature; otherwise the
				// feature's new value is set directly.
				if(!listChanges.isEmpty()){
					// Feature is of type EList; various ListChange elements
					for (ListChange listChange : listChanges) {
						ChangeKind kind = listChange.getKind();
						int position = listChange.getIndex();
						EList<Object> newObject = listChange.getValues();
						
						// get the list to change
						EList<Object> oldList = (EList<Object>)eObject.eGet(feature);
						
						if(kind == ChangeKind.ADD_LITERAL){
							// Works on a copy so replacements don't disturb the loop over the
							// original values.
							EList<Object> newObjectCopy = new BasicEList<Object>(newObject);
							
							for (Object object : newObject) {
								// indexOf returns the first match, so a value listed twice is
								// replaced only at its first position.
								int index = newObject.indexOf(object);
								
								if(object instanceof EObject){
									Resource resource = ((EObject)object).eResource();

									if ( resource != null ) {
										String id = ((XMIResource) resource).getID((EObject)object);
							
										if ( id != null ){
											// if an object with this ID already exists in the resource to change, use that instance
											EObject objectinResourceToChange = resourceToChange.getEObject(id);
											if ( objectinResourceToChange != null) {
												// Reusing the object already in the target avoids
												// adding a second object with the same ID; e.g.
												// values [a, b] where b has ID "x" and the target
												// already holds an object with ID "x" become [a,
												// thatObject].
												newObjectCopy.set(index, objectinResourceToChange);
											}
										}
									}
								}
							}
							
							newObject = newObjectCopy;
							
							// create a map from the to be added objects
							// so we potentially can restore their old IDs
							Map<EObject, String> eObjectToIDMap = createEObjectToIDMap(newObject);
							
							executeADDListChangeCommand(domain, oldList, position, newObject);
							
							if(!eObjectToIDMap.isEmpty()){
								// these objects may have an ID change, restore ID
								setID(eObjectToIDMap);
							}
						}else if(kind == ChangeKind.REMOVE_LITERAL){
							// Only the index is used; see executeREMOVEListChangeCommand for how
							// an out-of-range index is handled.
							executeREMOVEListChangeCommand(domain, oldList, position);
						}else if(kind == ChangeKind.MOVE_LITERAL){
							int moveToIndex = listChange.getMoveToIndex();
							
							// apply move command
							executeMOVEListChangeCommand(domain, oldList, position, moveToIndex);
						}
					}
				}else{
					// Feature is not of type EList
					
					Object newValue = featureChange.getValue();
					// Stays null for non-object values, so the ID restore below only runs for
					// EObject values.
					Map<EObject, String> eObjectToIDMap = null;
					
					if(newValue instanceof EObject){
						// create a map from the EObject
						// so we potentially can restore its old ID
						eObjectToIDMap = new HashMap<EObject, String>();
						
						// Records the IDs of the value and of everything it contains, to restore
						// them after it moves into the target model.
						createEObjectToIDMap((EObject)newValue, eObjectToIDMap);
						
					}
					
					// apply simple set command
					executeSETCommand(domain, eObject, feature, newValue);
					
					if(eObjectToIDMap!=null && !eObjectToIDMap.isEmpty()){
						// this object may have an ID change, restore ID
						setID(eObjectToIDMap);
					}
				}
			}
		}
		
		// applay proxies changes
		if(!newObjectChanges.isEmpty()){
			// do not execute recursively if the model does not change
			if(newObjectChanges.size()==objectChangesSize){
				// Every deferred entry is still a proxy, so another pass could not make progress.
				throw new RepositoryRuntimeException("The elements to modify cannot be resolved");
			}
			applyObjectChangeEntries(domain, newObjectChanges);
		}
	}

	
	
	@SuppressWarnings("unchecked")
	public synchronized void applyChanges(final InputStream description, final EPackage.Registry registry) {
		try {
			final ResourceSet resourceSet = new ResourceSetImpl();
			resourceSet.setPackageRegistry(registry);
			// Outside Eclipse nothing registers the package of the change description itself.
			registry.put(ChangePackage.eNS_URI, ChangePackage.eINSTANCE);
			// The "*" mapping makes every URI, including the description's own resource, load as
			// XMI; the XMIResource casts in the ID helpers depend on this.
			resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
			
			// create a transactional domain
			final TransactionalEditingDomain domain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain(resourceSet);
			
			// Assumes the stream's first root object is a ChangeDescription; anything else fails
			// the cast and goes to the catch block below.
			final ChangeDescription changeDescription = (ChangeDescription) inputStreamToEObject(description, resourceSet);
			
			final EMap<EObject, EList<FeatureChange>> objectChanges = changeDescription.getObjectChanges();
			final EList<ResourceChange> resourceChanges = changeDescription.getResourceChanges();
			
			// load models
			try {
				// Must run before applying anything, so every target resource is in the set and
				// its objects can be found.
				loadResources(resourceSet, objectChanges, resourceChanges);
			} catch (IOException e) {
				throw new RepositoryRuntimeException(e.getMessage(), e);
			}
			
			// apply resources changes
			if(!resourceChanges.isEmpty()){
				// Resource-level changes run first, so the object changes below see root contents
				// already added or removed.
				applyResourceChanges(domain, resourceChanges);
			}
			
			// apply objects changes
			if(!objectChanges.isEmpty()){
				applyObjectChangeEntries(domain, objectChanges);
			}
			
			// clean up the resources
			EList<Resource> resources = new BasicEList<Resource>(resourceSet.getResources());
			
			resourceSet.getResources().clear();
			for (Resource resource : resources) {
				// Disconnecting after removal detaches the models from this commit's temporary
				// editing domain.
				TransactionUtil.disconnectFromEditingDomain(resource);
			}
			
			// check in changed resources in another thread to prevent client from being blocked
			EList<Resource> resourcesToCheckin = new BasicEList<Resource>(changedResources);
			changedResources.clear();
			checkinModelInAnotherThread(resourcesToCheckin);
			
		} catch (final Exception e) {
			welmeVexRepositoryCache.clear();
			changedResources.clear();
			// Failures reach the caller wrapped as RepositoryRuntimeException, and the caller's
			// message is kept.
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Makes sure every resource named by a resource change or holding an object-change key is in
	 * the set with content. A resource that is missing or empty is replaced by the cached copy for
	 * its URI. Each resource is recorded once in changedResources, in first-seen order.
	 */
	@SuppressWarnings("unchecked")
	private void loadResources(ResourceSet resourceSet, EMap<EObject, EList<FeatureChange>> objectChanges, EList<ResourceChange> resourceChanges) throws IOException, UnresolvedReferencesException, NonExistingResourceException, RepositoryAuthentificationException{
		for (ResourceChange resourceChange : resourceChanges) {
			// TODO: check if ModelLocation changed
			URI resourceUri = URI.createURI(resourceChange.getResourceURI());
			
			Resource resource = resourceSet.getResource(resourceUri, false);
			// An empty resource is treated like a missing one, so a failed or unloaded entry is
			// swapped for the cached model.
			if(resource==null || resource.getContents().isEmpty()){
				// so let's remove it from the list, reload it and disconnect
				// it, in order to have the content within the editing domain
				if(resource!=null){
					resourceSet.getResources().remove(resource);
					TransactionUtil.disconnectFromEditingDomain(resource);
				}
				
				resource = welmeVexRepositoryCache.getResourceForModelLocation(resourceUri);
				resourceSet.getResources().add(resource);
			}

			if(!changedResources.contains(resource)){
				changedResources.add(resource);
			}
		}
		
		for (Iterator i = objectChanges.iterator(); i.hasNext();) {
			final Map.Entry<EObject, EList<FeatureChange>> entry = (Map.Entry<EObject, EList<FeatureChange>>) i.next();
			EObject key = entry.getKey();
			// The key's URI without its fragment names the model file that holds the object.
			URI resourceUri = EcoreUtil.getURI(key).trimFragment();

			Resource resource = resourceSet.getResource(resourceUri, false);
			if(resource==null || resource.getContents().isEmpty()){
				// so let's remove it from the list, reload it and disconnect
				// it, in order to have the content within the editing domain
				if(resource!=null){
					resourceSet.getResources().remove(resource);
					TransactionUtil.disconnectFromEditingDomain(resource);
				}
				
				resource = welmeVexRepositoryCache.getResourceForModelLocation(resourceUri);
				resourceSet.getResources().add(resource);
			}

			// contains keeps the list free of duplicates when several keys live in one resource.
			if(!changedResources.contains(resource)){
				changedResources.add(resource);
			}
			
			EcoreUtil.resolve(key, resource);
		}
	}

	/**
	 * Replays list changes on the root contents of each named resource. Only ADD and REMOVE are
	 * handled here; any other kind is skipped. A resource not found in the set, which
	 * loadResources should have added, stops the commit with an exception.
	 */
	private void applyResourceChanges(TransactionalEditingDomain domain, EList<ResourceChange> resourceChanges){
		for (ResourceChange resourceChange : resourceChanges) {
			String resourceUri = resourceChange.getResourceURI();
			
			final Resource resourceToChange = domain.getResourceSet().getResource(URI.createURI(resourceUri), false);
			if(resourceToChange==null){
				// FIXME: Handle this exception
				throw new RepositoryRuntimeException();
			}
			
			EList<ListChange> listChanges = resourceChange.getListChanges();
			for (ListChange listChange : listChanges) {
				ChangeKind kind = listChange.getKind();
				int index = listChange.getIndex();
				EList<Object> newObject = listChange.getValues();
				
				// get the list to change
				EList<Object> oldList = (EList<Object>)(EList<?>)resourceToChange.getContents();
				
				if(kind == ChangeKind.ADD_LITERAL){
					// create a map from the to be added objects
					// so we potentially can restore their old IDs
					Map<EObject, String> eObjectToIDMap = createEObjectToIDMap(newObject);
					
					// add objects to list
					executeADDListChangeCommand(domain, oldList, index, newObject);
					
					if(!eObjectToIDMap.isEmpty()){
						// these objects may have an ID change, restore ID
						setID(eObjectToIDMap);
					}
				}else if(kind == ChangeKind.REMOVE_LITERAL){
					executeREMOVEListChangeCommand(domain, oldList, index);
				}
			}
		}
	
	}
	
	/**
	 * Hands the list to the single worker thread and returns at once, so the client does not wait
	 * for check-in.
	 */
	private void checkinModelInAnotherThread(final EList<Resource> resources){
		// calling checkInModel method in new thread to prevent client from being blocked for duration of checkin
		Runnable checkinModel = new Runnable(){
			public void run() {
				for (Resource resource : resources) {
					String resourceUri = resource.getURI().toString();
					// An object-change key that lives in the change description itself trims to
					// this URI, and that resource is not a repository model.
					if(resourceUri.equals("tempResource")) continue;

					try {
						// check in changed resources; applyChanges holds the same lock while it
						// changes the cached models
						synchronized(ChangeCommitManager.this) {
							// Checks in with the internal session while holding this manager's
							// monitor, which keeps it from overlapping a running applyChanges.
							ChangeCommitManager.this.welmeVexRepositoryImpl.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, resource, "TODO: implement commit message", null);
						}
					} catch (InvalidValueException e) {
						// These exceptions are thrown on the worker thread, so they do not reach
						// the caller of applyChanges.
						throw new RepositoryRuntimeException(e.getMessage(), e);
					} catch (ConstraintViolationException e) {
						throw new RepositoryRuntimeException(e.getMessage(), e);
					} catch (RepositoryAuthentificationException e) {
						throw new RepositoryRuntimeException(e.getMessage(), e);
					} catch (LockedException e) {
						throw new RepositoryRuntimeException(e.getMessage(), e);
					} catch (UnresolvedReferencesException e) {
						throw new RepositoryRuntimeException(e.getMessage(), e);
					}
				}
			}
		};

		executorService.execute(checkinModel);
	}
	
	/**
	 * Loads the serialized description into a resource named "tempResource" in the commit's own
	 * set and returns its first root object; an empty stream fails on get(0).
	 */
	private EObject inputStreamToEObject(final InputStream changeModel, final ResourceSet resourceSet) {
		try {
			Resource changeModelTempResource = resourceSet.createResource(URI.createURI("tempResource"));
			changeModelTempResource.load(changeModel, Collections.EMPTY_MAP);

			return changeModelTempResource.getContents().get(0);
		} catch (IOException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private void setID(final Map<EObject, String> eObjectToIDMap) {
		for (Iterator iterator = eObjectToIDMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<EObject, String> entry = (Map.Entry<EObject, String>) iterator.next();
			EObject eObject = entry.getKey();
			
			// we need the resource for setting the ID
			Resource eObjectResource = eObject.eResource();
			
			if(eObjectResource instanceof XMIResource) {				
				String idToSet = entry.getValue();
				
				if(idToSet!=null){
					// don't set the ID if it is null
					((XMIResource) eObjectResource).setID(eObject, idToSet);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<EObject, String> createEObjectToIDMap(final EList<Object> objectsFromChangeDescription) {
		Map<EObject, String> eObjectToIDMap = new HashMap<EObject, String>();
		for (Object object : objectsFromChangeDescription) {
			if(object instanceof EObject){
				createEObjectToIDMap((EObject)object,eObjectToIDMap);
			}
		}
		return eObjectToIDMap;
	}
	
	/**
	 * Records the object's ID and those of every object it contains, with proxies resolved. E.g. a
	 * value with ID "p" holding two children with IDs "c1" and "c2" adds three entries. Objects
	 * outside any resource add nothing.
	 */
	private void createEObjectToIDMap(final EObject objectFromChangeDescription, final Map<EObject, String> eObjectToIDMap) {
		XMIResource resource = (XMIResource) objectFromChangeDescription.eResource();
		
		if(resource!=null){
			String id = resource.getID(objectFromChangeDescription);
			
			if ( id != null ){
				eObjectToIDMap.put(objectFromChangeDescription, id);
			}
			
			for (Iterator contentIterator = EcoreUtil.getAllContents(objectFromChangeDescription,true); contentIterator.hasNext();) {
				EObject contentObject = (EObject) contentIterator.next();
				id = resource.getID(contentObject);
				
				if ( id != null ){
					eObjectToIDMap.put(contentObject, id);
				}
			}
		}
	}
	
	/**
	 * Sets one feature in its own transaction that commits at once, with no undo history kept. Any
	 * failure while executing is rethrown as RepositoryRuntimeException.
	 */
	private void executeSETCommand(final TransactionalEditingDomain domain, final EObject eObject, final EStructuralFeature feature, final Object newValue){
		@SuppressWarnings("serial")
		Map<String, Boolean> options = new HashMap<String, Boolean>() {
			{
				put(Transaction.OPTION_NO_UNDO, Boolean.TRUE);
				put(Transaction.OPTION_UNPROTECTED, Boolean.TRUE);
			}
		};

		AbstractEMFOperation operation = new AbstractEMFOperation(domain, "", options) {
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
				eObject.eSet(feature, newValue);
				return Status.OK_STATUS;
			}
		};

		try {
			operation.execute(new NullProgressMonitor(), null);
		} catch (Exception e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	private void executeADDListChangeCommand(final TransactionalEditingDomain domain, final EList<Object> oldList, final int index, final EList<Object> newValue){
		@SuppressWarnings("serial")
		Map<String, Boolean> options = new HashMap<String, Boolean>() {
			{
				put(Transaction.OPTION_NO_UNDO, Boolean.TRUE);
				put(Transaction.OPTION_UNPROTECTED, Boolean.TRUE);
			}
		};

		AbstractEMFOperation operation = new AbstractEMFOperation(domain, "", options) {
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
				// An index of -1 or at or past the end appends; e.g. with 3 elements, index 1
				// inserts before the second element, while index 3 appends after the last.
				if(index>=0 && index<oldList.size()){
					// add in the correct position
					oldList.addAll(index, newValue);
				}else{
					// we want to append and not insert
					oldList.addAll(newValue);
				}
				
				return Status.OK_STATUS;
			}
		};

		try {
			operation.execute(new NullProgressMonitor(), null);
		} catch (Exception e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Removes one element in its own immediately committed transaction. An empty list is left
	 * unchanged.
	 */
	private void executeREMOVEListChangeCommand(final TransactionalEditingDomain domain, final EList<Object> oldList, final int index){
		@SuppressWarnings("serial")
		Map<String, Boolean> options = new HashMap<String, Boolean>() {
			{
				put(Transaction.OPTION_NO_UNDO, Boolean.TRUE);
				put(Transaction.OPTION_UNPROTECTED, Boolean.TRUE);
			}
		};

		AbstractEMFOperation operation = new AbstractEMFOperation(domain, "", options) {
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
				if(!oldList.isEmpty()){
					// With 3 elements, index 5 or -1 removes the element at position 2.
					if(index>-1 && index<oldList.size()){
						oldList.remove(index);
					}else{
						// index is out of range, remove the last
						// element from the list
						oldList.remove(oldList.size()-1);
					}
				}
				
				return Status.OK_STATUS;
			}
		};

		try {
			operation.execute(new NullProgressMonitor(), null);
		} catch (Exception e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Moves the element at index to moveToIndex in its own transaction.
	 */
	private void executeMOVEListChangeCommand(final TransactionalEditingDomain domain, final EList<Object> oldList, final int index, final int moveToIndex){
		@SuppressWarnings("serial")
		Map<String, Boolean> options = new HashMap<String, Boolean>() {
			{
				put(Transaction.OPTION_NO_UNDO, Boolean.TRUE);
				put(Transaction.OPTION_UNPROTECTED, Boolean.TRUE);
			}
		};

		AbstractEMFOperation operation = new AbstractEMFOperation(domain, "", options) {
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
				// EList.move takes the new position first; a target at or beyond the size skips
				// the move, and other bad indexes throw and are wrapped below.
				if(moveToIndex<oldList.size()){
					oldList.move(moveToIndex, index);
				}
				
				return Status.OK_STATUS;
			}
		};

		try {
			operation.execute(new NullProgressMonitor(), null);
		} catch (Exception e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Creating a model leaves the cache untouched.
	 */
	public void createModel(URI modelUri, IWelmeVexSession session) {
	}

	
	/**
	 * Any deletion clears the whole cache, so no later commit is applied to a deleted model.
	 */
	public void deleteModel(URI modelUri, IWelmeVexSession session) {
		welmeVexRepositoryCache.clear();
	}

	
	public void updateModel(URI modelUri, IWelmeVexSession session) {
		// The cache is kept for updates by the "System" user.
		if(!"System".equals(session.getValueForKey("username"))){
			// if model not changed due applying of change model commit then clear cache
			welmeVexRepositoryCache.clear();
		}
	}

	
	public void commitChangeModelNotification(String messageID, URI modelUri, DataHandler changeModelContent) {
		// we listen here only internal model bus events
	}
	
}
