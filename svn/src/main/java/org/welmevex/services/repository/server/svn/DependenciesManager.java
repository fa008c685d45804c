/*
 * Keeps a companion model with the extension ".dependencies" in the repository next to each model.
 * It records the models that model depends on (outgoing) and, per referencing model, how often
 * each type is referenced (incoming). saveDependencies walks a resource, counts references to
 * other resources by target model and type, writes an incoming entry into each target's companion,
 * then replaces the source's outgoing list. The query methods read companions back, and
 * deleteDependenciesInfos removes a model's incoming entries from its dependencies before deleting
 * its companion. All writes share one cached dependenciesModel field: getDependenciesModel fills
 * it lazily, and each check-in and each updateModel on a companion sets it back to null.
 */
package org.welmevex.services.repository.server.svn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;
import org.welmevex.model.dependencies.DependenciesFactory;
import org.welmevex.model.dependencies.DependenciesModel;
import org.welmevex.model.dependencies.DependenciesPackage;
import org.welmevex.model.dependencies.Dependency;
import org.welmevex.model.dependencies.IncomingReference;
import org.welmevex.model.dependencies.ReferencedType;
import org.welmevex.services.repository.server.IWelmeVexRepositoryListener;
import org.welmevex.services.repository.server.IncomingReferencesInfo;
import org.welmevex.services.repository.server.WelmeVexNodeKind;

/**
 * Registers itself as a repository listener when constructed, and of the listener callbacks only
 * updateModel does any work.
 */
@SuppressWarnings({ "unchecked", "unused" })
public class DependenciesManager implements IWelmeVexRepositoryListener {

	// Default of referencedObjects, the resolve flag saveDependencies passes to eGet. With false,
	// proxies are not resolved: the URI recorded is the one written in the model, and the
	// referenced model is never loaded.
	private final boolean SAVE_REFERENCED_OBJECTS = false;
	// Repository used for every check, checkout, check-in and delete, always with the internal
	// session from AccessManager.
	private WelmeVexRepositoryImpl welmeVexRepositoryImpl;
	private DependenciesFactory dependenciesFactory = DependenciesFactory.eINSTANCE;
	// Shared cache of the companion being edited; it holds at most one companion at a time,
	// whatever model URI it was loaded for.
	private DependenciesModel dependenciesModel;
	// Resolve flag passed to eGet by saveDependencies only; getIncomingReferencesFor always uses
	// the constant instead.
	private boolean referencedObjects;
	
	public DependenciesManager(WelmeVexRepositoryImpl welmeVexRepositoryImpl) {
		this.welmeVexRepositoryImpl = welmeVexRepositoryImpl;
		welmeVexRepositoryImpl.addWelmeVexRepositoryListener(this);
		referencedObjects = SAVE_REFERENCED_OBJECTS;
	}
	
	// Returns a new, empty root that is not yet attached to any resource.
	private DependenciesModel createModel() {
		return dependenciesFactory.createDependenciesModel();
	}
	
	public boolean isReferencedObjects() {
		return referencedObjects;
	}

	// Affects later saveDependencies calls: with true, eGet resolves proxies, so referenced models
	// get loaded and their resolved URIs are recorded.
	public void setReferencedObjects(boolean saveReferencedObjects) {
		this.referencedObjects = saveReferencedObjects;
	}

	private DependenciesModel prepareDependenciesModel(URI modelURI) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException, LockedException {
		ResourceSet resourceSet = new ResourceSetImpl();
		modelURI = modelURI.appendFileExtension("dependencies");
		
		// Mapping every extension to XMI lets a resource with the extension ".dependencies" be
		// created, and registering the package lets its namespace URI resolve while loading.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		resourceSet.getPackageRegistry().put(DependenciesPackage.eINSTANCE.getNsURI(), DependenciesPackage.eINSTANCE);
		
		// Only a handle: both branches below replace it, and checkOutModel is passed this handle
		// when the companion already exists.
		Resource dependenciesResource = resourceSet.createResource(modelURI);
		
		// NONE means nothing is stored at the metamodel path yet, so it is created once with
		// DependenciesPackage as its only content.
		if(WelmeVexNodeKind.NONE.equals(
				welmeVexRepositoryImpl.checkPath(AccessManager.INTERNAL_MODEL_BUS_SESSION, 
						URI.createURI("http://www.welmevex.org/system/model/dependencies.ecore"), -1))) {
			Resource dependenciesModel = welmeVexRepositoryImpl.createModel(
					AccessManager.INTERNAL_MODEL_BUS_SESSION,
					null,
					URI.createURI("http://www.welmevex.org/system/model/dependencies.ecore"),
					"http://www.eclipse.org/emf/2002/Ecore#//EClass",
					"internal initial model creation");
			
			// The contents are cleared first so the stored metamodel holds exactly the package and
			// nothing createModel may have put there.
			dependenciesModel.getContents().clear();
			dependenciesModel.getContents().add(DependenciesPackage.eINSTANCE);
			welmeVexRepositoryImpl.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, 
					dependenciesModel, 
					"internal initial model creation");
		}
		
		
		if (WelmeVexNodeKind.NONE.equals(
				welmeVexRepositoryImpl.checkPath(AccessManager.INTERNAL_MODEL_BUS_SESSION, 
						modelURI, -1))) {
			dependenciesResource = welmeVexRepositoryImpl.createModel(AccessManager.INTERNAL_MODEL_BUS_SESSION,
					null,
					modelURI,
					"http://www.welmevex.org/system/model/dependencies.ecore#//DependenciesModel",
					"internal initial model creation");
			
			// The companion starts with a single empty root, the same shape a checked-out
			// companion is expected to have.
			dependenciesResource.getContents().clear();
			dependenciesResource.getContents().add(createModel());
		} else {
			dependenciesResource = welmeVexRepositoryImpl.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, 
					dependenciesResource);
		}
		
		// Every reader of a companion relies on the root being at index 0.
		return (DependenciesModel) dependenciesResource.getContents().get(0);
	}
	
	// The URI is used only when the cache is empty, so callers must have cleared the cache before
	// asking for a different model.
	private synchronized DependenciesModel getDependenciesModel(URI modelURI) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException, LockedException {
		if (dependenciesModel == null) {
			dependenciesModel = prepareDependenciesModel(modelURI);
		}
		return dependenciesModel;
	}
	
	// Adds one count for eObject's type under the URI of the model holding eObject, so two
	// references to Foo objects in model M give M → {Foo: 2}. It also records M once in
	// dependenciesUris, which keeps the order in which models were first seen.
	private void fillReferencesMap(EObject eObject, HashMap references, URI resourceURI, List<String> dependenciesUris) {
		String modelUri = EcoreUtil.getURI(eObject).trimFragment().toString();
		HashMap referencedTypes = null;
		
		// Objects whose URI has nothing before the fragment cannot be attributed to a model and
		// are skipped.
		if (URI.createURI(modelUri).trimFragment().toString().equals("")) {
			return;
		}
		
		if (URI.createURI(modelUri).isRelative()) {
			// A relative URI such as repo/m/meta.ecore becomes http:/repo/m/meta.ecore.
			modelUri = "http:/" + modelUri;
		}
		
		// The type key is the full URI of the object's EClass, fragment included.
		String typeURI = EcoreUtil.getURI(eObject.eClass()).toString();
		if (!references.containsKey(modelUri)) {
			referencedTypes = new HashMap<String, Integer>();
			referencedTypes.put(typeURI, 1);
		} else {
			referencedTypes = (HashMap) references.get(modelUri);
			if (referencedTypes.containsKey(typeURI)) {
				int occurence = (Integer) referencedTypes.get(typeURI);
				referencedTypes.put(typeURI, occurence + 1);
			} else {
				referencedTypes.put(typeURI, 1);
			}
		}
		
		// Stores the map for a model seen for the first time; for a known model it is the same map
		// object again.
		references.put(modelUri, referencedTypes);
		if (!dependenciesUris.contains(modelUri)) dependenciesUris.add(modelUri);
	}
	
	// The new entry is named by the saving model's URI, which is what saveIncomingReferences later
	// matches to update it in place.
	private void addNewIncomingReference(EList<IncomingReference> incomingReferences, HashMap typeMap, URI resourceURI) {
		IncomingReference newIncomingReference = DependenciesFactory.eINSTANCE.createIncomingReference();
		newIncomingReference.setModelUrl(resourceURI.toString());
		addReferencedTypes(newIncomingReference.getReferencedTypes(), typeMap);
		incomingReferences.add(newIncomingReference);
	}

	// One referenced type for each entry of typeMap, with its occurrence.
	private void addReferencedTypes(EList<ReferencedType> types, HashMap typeMap) {
		// HashMap iteration order is unspecified, so the stored types come in no set order.
		Iterator it = typeMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Integer> typesEntry = (Map.Entry) it.next();
			int occurence = typesEntry.getValue();
			
			ReferencedType newType = DependenciesFactory.eINSTANCE.createReferencedType();
			newType.setTypeURI(typesEntry.getKey());
			newType.setOccurrence(occurence);
			types.add(newType);
		}
	}
	
	public void saveDependencies(Resource resource) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, LockedException, UnresolvedReferencesException, NonExistingResourceException {

		URI resourceURI = resource.getURI();
		HashMap references = new HashMap<String, HashMap<String, Integer>>();
		List<String> dependenciesUris = new ArrayList<String>();
		
		// Iterate over model elements
		TreeIterator<EObject> ti = resource.getAllContents();
		while (ti.hasNext()) {
			EObject eObject = ti.next();
			EClass eClass = eObject.eClass();
			// process class
			fillReferencesMap(eClass, references, resourceURI, dependenciesUris);
			
			// Collect references
			EList<EReference> list = eClass.getEAllReferences();
			// Derived references are skipped because their values are computed from other features
			// rather than stored.
			for (EReference eReference : list) {
				if (!eReference.isDerived()) {
					// Many-valued references come back as an EList and single-valued ones as an
					// EObject or null, hence the two branches.
					Object reference = eObject.eGet(eReference, referencedObjects);
					if (reference instanceof EList<?>) {
						EList<EObject> eReferences = (EList<EObject>) reference;
						for(EObject eObject2 : eReferences) {
							URI eObject2Uri = EcoreUtil.getURI(eObject2);
							// References inside the same resource are dropped by comparing the
							// target's URI, without its fragment, to the resource URI.
							if (!eObject2Uri.trimFragment().equals(resourceURI)) {
								fillReferencesMap(eObject2, references, resourceURI, dependenciesUris);
							}
						}
					} else {
						EObject currentObject = (EObject) reference;
						if (currentObject != null) {
							URI currentObjectUri = EcoreUtil.getURI(currentObject);
							if (!currentObjectUri.trimFragment().equals(resourceURI)) {
								fillReferencesMap(currentObject, references, resourceURI, dependenciesUris);
							}
						}
					}
				}
			}
		}
		
		// Nothing is written when no element added an entry, so the stored records of such a model
		// stay as they were.
		if (!references.isEmpty()) {
			// Incoming entries are written first; each write checks in and empties the cache, so
			// the outgoing write then loads the source's own companion.
			saveIncomingReferences(references, resourceURI);
			saveOutgoingReferences(dependenciesUris, resourceURI);
		}
	}

	private void saveOutgoingReferences(List<String> dependenciesUris, URI resourceURI) throws InvalidValueException, ConstraintViolationException, RepositoryAuthentificationException, LockedException, UnresolvedReferencesException, NonExistingResourceException {
		DependenciesModel dependenciesModel = getDependenciesModel(resourceURI);
		
		EList<Dependency> dependencies = dependenciesModel.getDependencies();
		List<Dependency> newDependencies = new ArrayList<Dependency>();
		for (String dependencyUri : dependenciesUris) {
			if ("pathmap".equals(URI.createURI(dependencyUri).scheme())) {
				dependencyUri = "http" + dependencyUri.substring(7);				
			} else if (!"http".equals(URI.createURI(dependencyUri).scheme())){
				String authority = resourceURI.authority();
				int index = -1;
				if (authority != null) index = dependencyUri.indexOf(resourceURI.authority());
				if (index == -1) {
					index = dependencyUri.indexOf(resourceURI.path());
				}
				if (index != -1) {
					dependencyUri = "http://" + dependencyUri.substring(index);
				} else {
					dependencyUri = resourceURI.trimSegments(1).appendSegment(URI.createURI(dependencyUri).lastSegment()).toString();
				}
			}
			Dependency newDependency = DependenciesFactory.eINSTANCE.createDependency();
			newDependency.setModelUrl(dependencyUri);
			newDependencies.add(newDependency);
		}
		dependencies.clear();
		dependencies.addAll(newDependencies);
		
		// The finally block empties the cache even when check-in throws, so the next caller
		// reloads from the repository instead of reusing an edited copy.
		try {
			welmeVexRepositoryImpl.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesModel.eResource(), "internal update");
		} finally {
			this.dependenciesModel = null;
		}
	}
	
	private void saveIncomingReferences(HashMap<String, HashMap<String, Integer>> references, URI resourceURI) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException, LockedException {
		Set set = references.entrySet();
		Iterator setIterator = set.iterator();
		
		while (setIterator.hasNext()) {
			Map.Entry<String, HashMap<String, Integer>> entry = (Map.Entry) setIterator.next();
			String modelUri = entry.getKey();
					
			HashMap typeMap = entry.getValue();
			
			if ("pathmap".equals(URI.createURI(modelUri).scheme())) {
				modelUri = "http" + modelUri.substring(7);				
			} else if(modelUri.startsWith("platform:/plugin/")) {
				modelUri = modelUri.replace("platform:/plugin/", "http://");
			} else if(modelUri.startsWith("platform:/resource/")) {
				modelUri = modelUri.replace("platform:/resource/", "http://");
			} else if (!"http".equals(URI.createURI(modelUri).scheme())) {
					String authority = resourceURI.authority();
					int index = -1;
					if (authority != null) index = modelUri.indexOf(resourceURI.authority());
					if (index == -1) {
						index = modelUri.indexOf(resourceURI.path());
					}
					if (index != -1) {
						modelUri = "http://" + modelUri.substring(index);						
					} else {
						modelUri = resourceURI.trimSegments(1).appendSegment(URI.createURI(modelUri).lastSegment()).toString();				
					}
			}
			
			DependenciesModel dependenciesModel = getDependenciesModel(URI.createURI(modelUri).trimFragment());
			EList<IncomingReference> incomingReferences = dependenciesModel.getIncomingReferences();
			// The size is read before the loop; the loop appends at most one entry, and only on
			// its final pass.
			int incomingReferencesSize = incomingReferences.size();
			if (!incomingReferences.isEmpty()) {
				IncomingReference incomingReference;
				EList<ReferencedType> types;
				loop:
				for(int j = 0; j < incomingReferencesSize; j++) {
					incomingReference = incomingReferences.get(j);
					if (incomingReference.getModelUrl().equals(resourceURI.toString())) {
						types = incomingReference.getReferencedTypes();
						// The stored types are replaced by this save's counts, so every type is
						// updated or added, and a type no longer referenced keeps no stale count.
						types.clear();
						addReferencedTypes(types, typeMap);
						break loop;
					}
					// Reached only on the final index without a match, because a match breaks out
					// first; the saving model then gets a new entry.
					if (j == incomingReferencesSize - 1) {
						addNewIncomingReference(incomingReferences, typeMap, resourceURI);
					}
				}
			} else {
				// An empty list has no entry to update, so the entry is always added.
				addNewIncomingReference(incomingReferences, typeMap, resourceURI);
			}
		    try {
				welmeVexRepositoryImpl.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesModel.eResource(), "internal update");
			} finally {
				this.dependenciesModel = null;
			}
		}
	}
	
	// Returns the URLs of models whose incoming entry in eObject's companion lists a type matching
	// eObject's class. It adds one URL per matching type, so a URL may repeat. It returns an empty
	// list when eObject is null or the companion does not exist.
	private ArrayList<URI> getPossibleModelsFor(EObject eObject) throws RepositoryAuthentificationException, NonExistingResourceException, UnresolvedReferencesException {
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		resourceSet.getPackageRegistry().put(DependenciesPackage.eINSTANCE.getNsURI(), DependenciesPackage.eINSTANCE);
		
		if (eObject == null) {
			return new ArrayList<URI>();
		}
		
		URI dependenciesLocation = eObject.eResource().getURI().appendFileExtension("dependencies");
		Resource resource = resourceSet.createResource(dependenciesLocation);
		// A model whose references were never saved has no companion, which here means nobody is
		// known to reference it.
		if (!welmeVexRepositoryImpl.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, -1)) {
			return new ArrayList<URI>();
		}
		resource = welmeVexRepositoryImpl.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, -1, new HashMap());
		DependenciesModel dependenciesModel = (DependenciesModel) resource.getContents().get(0);
		EList<IncomingReference> incomingReferences = dependenciesModel.getIncomingReferences();
		ArrayList<URI> modelUrls = new ArrayList<URI>();
		Iterator<IncomingReference> it = incomingReferences.iterator();
		while (it.hasNext()) {
			IncomingReference incomingReference = it.next();
			URI modelURI = URI.createURI(incomingReference.getModelUrl());
			Iterator<ReferencedType> iterator = incomingReference.getReferencedTypes().iterator();
			while (iterator.hasNext()) {
				ReferencedType type = iterator.next();
				URI eObjectTypeURI = EcoreUtil.getURI(eObject.eClass());
				URI typeURI = URI.createURI(type.getTypeURI());
				if (eObjectTypeURI.lastSegment().concat(eObjectTypeURI.fragment()).equals(typeURI.lastSegment().concat(typeURI.fragment()))) {
					modelUrls.add(modelURI);
				}
			}
		}	
		return modelUrls;
	}
					
	// Adds an info when the reference target matches the looked-up object by last segment and
	// fragment, for example b.model#//@items.0. The info holds the referencing object's full URI,
	// its class URI and the value of an attribute called name, or "" when there is none or it is
	// null.
	private void fillDependenciesInfoList(URI proxyUri, EObject referencingObject, String currentObjectUriLastSegmentWithFragment, List<IncomingReferencesInfo> incomingReferencesInfos) {
		// Targets with nothing before the fragment name no model and are ignored.
		if (proxyUri.trimFragment().toString().equals("")) {
			return;
		}
		
		String proxyLastSegmentWithFragment = URI.createURI(proxyUri.lastSegment()).appendFragment(proxyUri.fragment()).toString();
		if (proxyLastSegmentWithFragment.equals(currentObjectUriLastSegmentWithFragment)) {
			IncomingReferencesInfo incomingReferencesInfo = new IncomingReferencesInfo();
			String referencingObjectFragment = referencingObject.eResource().getURIFragment(referencingObject);
			String referencingObjectUri = referencingObject.eResource().getURI().appendFragment(referencingObjectFragment).toString();
			EClass referencingObjectClass = referencingObject.eClass();
			EList<EAttribute> attributes = referencingObjectClass.getEAllAttributes();
			String name = "";
			// If several attributes are called name, the last one with a non-null value wins.
			for (EAttribute att : attributes) {
				if ("name".equals(att.getName())) {
					Object attributName = referencingObject.eGet(att);
					if (attributName != null) {
						name = attributName.toString();
					}
				}
			}
			
			incomingReferencesInfo.setReferencingObjectUri(referencingObjectUri);
			incomingReferencesInfo.setObjectTypeUri(EcoreUtil.getURI(referencingObjectClass).toString());
			incomingReferencesInfo.setObjectName(name);
			
			incomingReferencesInfos.add(incomingReferencesInfo);
		} else {
			return;
		}
	}
	
	// A URI without a fragment asks about a whole model: one info per incoming entry, with the
	// referencing model URL and no object name. A URI with a fragment asks about one object:
	// candidate models come from getPossibleModelsFor and are scanned for references to it. When
	// there is no companion or no candidate, the result is an empty array.
	public IncomingReferencesInfo[] getIncomingReferencesFor(URI uri) throws RepositoryAuthentificationException, NonExistingResourceException, UnresolvedReferencesException {
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		resourceSet.getPackageRegistry().put(DependenciesPackage.eINSTANCE.getNsURI(), DependenciesPackage.eINSTANCE);
		
		if (uri.fragment() == null) {
			URI dependenciesLocation = uri.appendFileExtension("dependencies");
			if (welmeVexRepositoryImpl.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, -1)) {
				Resource resource = resourceSet.createResource(dependenciesLocation);
				resource = welmeVexRepositoryImpl.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, -1, new HashMap());
				DependenciesModel dependenciesModel = (DependenciesModel) resource.getContents().get(0);
				EList<IncomingReference> incomingReferences = dependenciesModel.getIncomingReferences();
				// One slot per incoming entry, each filled below even when the referencing model
				// is gone.
				IncomingReferencesInfo[] incomingReferencesInfos = new IncomingReferencesInfo[incomingReferences.size()];
				for (int i = 0; i < incomingReferences.size(); i++) {
					incomingReferencesInfos[i] = new IncomingReferencesInfo();
					URI modelURI = URI.createURI(incomingReferences.get(i).getModelUrl());
					String typeUri = null;
					// A referencing model that no longer exists keeps its URL but gets a null type
					// URI; otherwise its first root's class URI is used.
					if (welmeVexRepositoryImpl.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelURI, -1)) {
						Resource modelResource = resourceSet.createResource(modelURI);
						modelResource = welmeVexRepositoryImpl.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelURI, -1, new HashMap());
						EObject root = modelResource.getContents().get(0); 
						typeUri = EcoreUtil.getURI(root.eClass()).toString();
					}
					incomingReferencesInfos[i].setReferencingObjectUri(modelURI.toString());
					incomingReferencesInfos[i].setObjectTypeUri(typeUri);
					incomingReferencesInfos[i].setObjectName("");
				}
				return incomingReferencesInfos;
			}
		} else {
			ArrayList<URI> possibleModels = new ArrayList<URI>();
			ArrayList<IncomingReferencesInfo> depInfos = new ArrayList<IncomingReferencesInfo>();
			URI uriWithoutFragment = uri.trimFragment();
			URI resourceLocation = uriWithoutFragment;
			String fragment = uri.fragment();
			
			Resource fragmentResource = resourceSet.createResource(resourceLocation);
			fragmentResource = welmeVexRepositoryImpl.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, resourceLocation, -1, new HashMap());
			// If the fragment does not resolve, currentObject is null, getPossibleModelsFor
			// returns an empty list, and the empty array is returned.
			EObject currentObject = fragmentResource.getEObject(fragment);
			possibleModels = getPossibleModelsFor(currentObject);
			// Built the same way as in fillDependenciesInfoList, so both sides compare strings
			// like b.model#//@items.0.
			String currentObjectUriLastSegmentWithFragment = URI.createURI(uriWithoutFragment.lastSegment()).appendFragment(fragment).toString();
			
			if (!possibleModels.isEmpty()) {
				for (URI modelUri : possibleModels) {
					Resource modelResource = resourceSet.createResource(modelUri);
					modelResource = welmeVexRepositoryImpl.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelUri, -1, new HashMap());
					TreeIterator allContents = modelResource.getAllContents();
					while (allContents.hasNext()) {
						EObject referencingObject = (EObject) allContents.next();
						EClass referencingObjectClass = referencingObject.eClass();
						EList<EReference> allReferences = referencingObjectClass.getEAllReferences();
						for (EReference eReference : allReferences) {
							if (!eReference.isDerived()) {
								// Proxies are left unresolved, so the compared URI is the one
								// written in the candidate model and no further model is loaded.
								Object reference = referencingObject.eGet(eReference, SAVE_REFERENCED_OBJECTS);
								if (reference instanceof EList<?>) {
									EList<EObject> eReferences = (EList<EObject>) reference;
									for(EObject eObject2 : eReferences) {
										URI objectUri = EcoreUtil.getURI(eObject2);
										// References within the candidate's own resource cannot
										// point at the looked-up object's model and are skipped.
										if (!objectUri.trimFragment().equals(modelResource.getURI())) {
											fillDependenciesInfoList(objectUri, referencingObject, currentObjectUriLastSegmentWithFragment, depInfos);
										}
									}
								} else {
									EObject currObject = (EObject) reference;
									if (currObject != null) {
										URI objectUri = EcoreUtil.getURI(currObject);
										if (!objectUri.trimFragment().equals(modelResource.getURI())) {
											fillDependenciesInfoList(objectUri, referencingObject, currentObjectUriLastSegmentWithFragment, depInfos);
										}
									}
								}
							}
						}
					}
			    }	 
				return depInfos.toArray(new IncomingReferencesInfo[depInfos.size()]);
			}
		}
		return new IncomingReferencesInfo[0];				
	}
	
	// Returns the outgoing model URLs as stored, or an empty list when the model has no companion.
	public List<String> getDependenciesFor(URI modelUri) throws RepositoryAuthentificationException, NonExistingResourceException, UnresolvedReferencesException {
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		resourceSet.getPackageRegistry().put(DependenciesPackage.eINSTANCE.getNsURI(), DependenciesPackage.eINSTANCE);
		
		List<String> dependenciesUrls = new ArrayList<String>();
		// The fragment is dropped so an object URI also finds its model's companion.
		modelUri = modelUri.trimFragment();
		URI dependenciesLocation = modelUri.appendFileExtension("dependencies");
		if (welmeVexRepositoryImpl.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, -1)) {
			Resource resource = resourceSet.createResource(dependenciesLocation);
			resource = welmeVexRepositoryImpl.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, -1, new HashMap());
			DependenciesModel dependenciesModel = (DependenciesModel) resource.getContents().get(0);
			EList<Dependency> dependencies = dependenciesModel.getDependencies();
			for(Dependency dependency: dependencies) {
				dependenciesUrls.add(dependency.getModelUrl());
			}
			return dependenciesUrls;
		}
		
		return dependenciesUrls;
	}

	// Dependencies are read before the file is deleted, because they come from that file.
	// Incoming entries naming this model are removed from the models it depends on first.
	protected void deleteDependenciesInfos(URI modelURI) throws RepositoryAuthentificationException, NonExistingResourceException, UnresolvedReferencesException, LockedException, InvalidValueException, ConstraintViolationException {
		List<String> dependencies = getDependenciesFor(modelURI);
		List<URI> dependencyModelsToCheck = new ArrayList<URI>();
		for (String dependency: dependencies) {
			dependencyModelsToCheck.add(URI.createURI(dependency)) ;
		}
 
		// delete entries in dependencies
		deleteDependencyEntries(dependencyModelsToCheck, modelURI);
		
	    // delete the file itself
		URI modelDependenciesFileLocation = modelURI.appendFileExtension("dependencies");
		// A model whose references were never saved has no companion to delete.
		if (welmeVexRepositoryImpl.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelDependenciesFileLocation, -1)) {
			welmeVexRepositoryImpl.delete(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelDependenciesFileLocation, "[no comment]", -1);
		}
	}
	
	// Opens the companion of each dependency that has one, removes the first incoming entry named
	// by the deleted model, and checks it in even when nothing was removed. saveIncomingReferences
	// keeps at most one entry per referencing model, so one removal is enough.
	private void deleteDependencyEntries(List<URI> dependencyModelsToCheck, URI model) throws RepositoryAuthentificationException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, LockedException, UnresolvedReferencesException {
	    for (URI modelURI: dependencyModelsToCheck) {
	    	if (welmeVexRepositoryImpl.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelURI.appendFileExtension("dependencies"), -1)) {
		    	// Relies on the cache being empty; the finally below clears it after each model.
		    	DependenciesModel dependenciesModel = getDependenciesModel(modelURI);
		    	EList<IncomingReference> incomingReferences = dependenciesModel.getIncomingReferences();
		    	for (IncomingReference incomingReference : incomingReferences) {
					URI incomingModelUri = URI.createURI(incomingReference.getModelUrl());
					if (incomingModelUri.equals(model)) {
						incomingReferences.remove(incomingReference);
						// Leaving the loop straight after remove means the for-each iterator never
						// advances over the changed list.
						break;
					}
				}
		    	try {
		    		welmeVexRepositoryImpl.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesModel.eResource(), "internal update");
		    	} finally {
		    		this.dependenciesModel = null;
		    	}
	    	} 
		}
	}
		
	// This listener does nothing when a model is created.
	public void createModel(URI modelUri, String user) {
	}

	// This listener does nothing when a model is deleted.
	public void deleteModel(URI modelUri, String user) {
	}

	// When any companion is updated, the cache is dropped so the next write reloads from the
	// repository; a URI without an extension yields null and is ignored.
	public void updateModel(URI modelUri, String user) {
		String fileExtension = modelUri.fileExtension();
		if (fileExtension != null && fileExtension.equals("dependencies")) {
			dependenciesModel = null;
		}
	}

	// This listener ignores change notifications.
	public void commitChangeModelNotification(String messageID, URI modelUri,
			DataHandler changeModelContent) {
	}
	
}
