/*
 * Keeps, beside each repository model, a companion model with the .dependencies suffix that
 * records which models it points to and which models point into it, and answers queries from those
 * records. saveDependencies walks every object of a saved model and counts the references that
 * leave it, per target model and per target type. It then writes an incoming entry into each
 * target's companion file and the outgoing list into the model's own companion file. Companion
 * files are created on first write, after the dependencies meta model has been stored at a fixed
 * repository URI, and they are read and written through a single-slot cache that each writer
 * clears after its check-in. The query methods read companion files to list a model's
 * dependencies, the models referencing it (with symbolic-link versions merged in), or, for a
 * single object, the objects in other models that reference it, while deleteDependenciesInfos
 * removes a model from its neighbours' files before deleting its own.
 */
package org.welmevex.services.repository.server.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.InvalidRevisionException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;
import org.welmevex.model.dependencies.DependenciesFactory;
import org.welmevex.model.dependencies.DependenciesModel;
import org.welmevex.model.dependencies.DependenciesPackage;
import org.welmevex.model.dependencies.Dependency;
import org.welmevex.model.dependencies.IncomingReference;
import org.welmevex.model.dependencies.ReferencedType;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.WelmeVexNodeKind;

/**
 * Unchecked warnings are suppressed for the casts of many-valued reference values to
 * EList<EObject> in the object walks below.
 */
@SuppressWarnings("unchecked")
public class DependenciesManager extends AbstractManager
{

   /** save the references to other models directly in the .dependencies file */
   private final boolean SAVE_REFERENCED_OBJECTS = false;

   /**
    * Factory for the empty root model; the helper methods below call DependenciesFactory.eINSTANCE
    * directly, which is this same singleton.
    */
   private final DependenciesFactory dependenciesFactory = DependenciesFactory.eINSTANCE;

   /**
    * Single-slot cache filled by getDependenciesModel. It is set back to null in a finally block
    * after every writer's check-in, and by deleteModel and updateModel when a .dependencies file
    * changes, so the next lookup loads the file for the URI it is asked about.
    */
   private DependenciesModel dependenciesModel;

   private boolean referencedObjects = false;

   public DependenciesManager(IWelmeVexRepository welmeVexRepositoryImpl)
   {
      super(welmeVexRepositoryImpl);
      // Registers the XMI factory in the global registry for the .dependencies extension, so
      // companion files load and save as XMI wherever that registry is used.
      Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("dependencies", new XMIResourceFactoryImpl());
   }

   /**
    * Builds an empty root with no dependencies and no incoming references; it is used only when a
    * companion file is first created.
    */
   private DependenciesModel createModel()
   {
      return dependenciesFactory.createDependenciesModel();
   }

   public boolean isReferencedObjects()
   {
      return referencedObjects;
   }

   public void setReferencedObjects(boolean saveReferencedObjects)
   {
      this.referencedObjects = saveReferencedObjects;
   }

   private static URI createDependenciesURI(URI uri)
   {
      String uriString = uri.toString();
      if (uriString.endsWith("/"))
      {
         uriString = uriString.substring(0, uriString.length() - 1);
      }
      return URI.createURI(uriString + "." + "dependencies");
   }

   /**
    * Loads the dependencies model belonging to the given model, creating the
    * dependencies meta model and the dependencies file first if they do not exist.
    */
   private DependenciesModel prepareDependenciesModel(URI modelURI) throws RepositoryAuthentificationException,
         InvalidValueException, ConstraintViolationException, UnresolvedReferencesException,
         NonExistingResourceException, LockedException
   {

      // From here on modelURI names the companion file, not the model; both the existence check
      // and the create or check-out below use it.
      modelURI = createDependenciesURI(modelURI);

      // register the XMI factory and the dependencies package
      Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
      Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put(DependenciesPackage.eINSTANCE.getNsURI(),
            DependenciesPackage.eINSTANCE);

      // check if the meta model exists
      URI dependenciesMMURI = URI
            .createURI("http://www.welmevex.org/system/model/dependencies.ecore");
      // A null node kind means the path is not present; the meta model is then created once at the
      // fixed URI, so companion files created below can name their root type by a fragment of it.
      WelmeVexNodeKind nodeKindMetaModel = welmeVexRepository.checkPathFileSystem(
            AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesMMURI, "-1");
      if (nodeKindMetaModel == null)
      {
         Resource dependenciesMMResource = welmeVexRepository.createModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, null, dependenciesMMURI,
               ECLASS_URI, "internal initial model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
         // Clearing first leaves the registered DependenciesPackage as the resource's only root
         // before check-in, whatever createModel put there.
         dependenciesMMResource.getContents().clear();
         dependenciesMMResource.getContents().add(DependenciesPackage.eINSTANCE);

         welmeVexRepository.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesMMResource,
               "internal initial model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
      }

      // check if the dependencies model file exists
      WelmeVexNodeKind nodeKindModel = welmeVexRepository.checkPathFileSystem(
            AccessManager.INTERNAL_MODEL_BUS_SESSION, modelURI, "-1");
      Resource dependenciesResource;
      // A missing companion file is created with a fresh empty root whose type is
      // //DependenciesModel in the stored meta model; the caller fills it and checks it in.
      if (nodeKindModel == null)
      {
         // create new dependencies file
         dependenciesResource = welmeVexRepository.createModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, null, modelURI, dependenciesMMURI.appendFragment("//DependenciesModel"), "internal initial model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
         dependenciesResource.getContents().clear();
         dependenciesResource.getContents().add(createModel());
      }
      else
      {
         // load the existing dependencies file
         dependenciesResource = welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelURI);
      }

      // The root sits at index 0 both for a new file, where it was added just above, and for a
      // loaded one, and is cast to DependenciesModel.
      return (DependenciesModel) dependenciesResource.getContents().get(0);
   }

   /**
    * The cache holds a single model and does not remember its URI. Until the field is set back to
    * null, a call with a different URI still returns the model loaded first. Every writer below
    * clears it after its check-in for this reason, and the writers run one at a time.
    */
   private synchronized DependenciesModel getDependenciesModel(URI modelURI)
         throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException,
         UnresolvedReferencesException, NonExistingResourceException, LockedException
   {
      // This uses the same object monitor as saveDependencies and deleteDependenciesInfos, so a
      // call from inside them re-enters the lock rather than blocking.
      if (dependenciesModel == null)
         dependenciesModel = prepareDependenciesModel(modelURI);

      return dependenciesModel;
   }

   /**
    * Records one reference to referencedEObject: the outer key is the URI of the resource holding
    * it, the inner key is its class URI, and the value is a running count. Example: three
    * references to objects of class C in model B, then one to class D in B, leave {B: {C: 3, D:
    * 1}}. dependenciesUris receives each model key once, in first-seen order.
    */
   private void fillReferencesMap(EObject referencedEObject,
         HashMap<String, HashMap<String, Integer>> references, List<String> dependenciesUris)
   {
      URI modelURI = EcoreUtil.getURI(referencedEObject).trimFragment();
      String modelUri = modelURI.toString();
      HashMap<String, Integer> referencedTypes = null;

      // An object outside any resource yields an empty base URI and is ignored, so it adds neither
      // a count nor a dependency.
      if (modelUri.isEmpty())
      {
         return;
      }

      if (modelURI.isRelative())
      {
         // A relative model URI gets an http:/ prefix, so models/b.xmi becomes http:/models/b.xmi;
         // that string has the http scheme and is left as it is by the normalisation in the save
         // methods.
         modelUri = "http:/" + modelUri;
      }

      String typeURI = EcoreUtil.getURI(referencedEObject.eClass()).toString();

      // A new model key starts its own type map with a count of 1, while a known key increments
      // the type's count or starts it at 1. The put below matters only for a new map, because a
      // known map is changed in place.
      if (!references.containsKey(modelUri))
      {
         referencedTypes = new HashMap<String, Integer>();
         referencedTypes.put(typeURI, 1);
      }
      else
      {
         referencedTypes = references.get(modelUri);
         if (referencedTypes.containsKey(typeURI))
         {
            int occurence = referencedTypes.get(typeURI);
            referencedTypes.put(typeURI, occurence + 1);
         }
         else
         {
            referencedTypes.put(typeURI, 1);
         }
      }
      references.put(modelUri, referencedTypes);

      if (!dependenciesUris.contains(modelUri))
      {
         dependenciesUris.add(modelUri);
      }
   }

   /**
    * adds a referencing model to the current incoming references
    * 
    * @param incomingReferences current incoming references from a dependencies model
    * @param typeMap map with referenced types from the model we want to add
    * @param resourceURI of the model we want to add
    */
   private void addNewIncomingReference(EList<IncomingReference> incomingReferences,
         HashMap<String, Integer> typeMap, URI resourceURI)
   {
      IncomingReference newIncomingReference = DependenciesFactory.eINSTANCE.createIncomingReference();
      newIncomingReference.setModelUrl(resourceURI.toString());

      addReferencedTypes(newIncomingReference.getReferencedTypes(), typeMap);
      incomingReferences.add(newIncomingReference);
   }

   /**
    * adds one referenced type for each entry of typeMap, with its occurrence
    */
   private void addReferencedTypes(EList<ReferencedType> types, HashMap<String, Integer> typeMap)
   {
      for (Map.Entry<String, Integer> typesEntry : typeMap.entrySet())
      {
         int occurence = typesEntry.getValue();
         ReferencedType newType = DependenciesFactory.eINSTANCE.createReferencedType();
         newType.setTypeURI(typesEntry.getKey());
         newType.setOccurrence(occurence);
         types.add(newType);
      }
   }

   /**
    * saves which models this model references to its own dependencies file and
    * which models are referencing this model to the dependencies files of the other models 
    */
   public synchronized void saveDependencies(Resource resource) throws RepositoryAuthentificationException,
         InvalidValueException, ConstraintViolationException, LockedException, UnresolvedReferencesException,
         NonExistingResourceException

   {
      // Each target's fragment-trimmed URI is compared with resourceURI, so references between
      // objects of the same model are not counted.
      URI resourceURI = resource.getURI();
      // fillReferencesMap fills both collections: references holds the counts per target model and
      // type for the incoming side, and dependenciesUris holds the distinct target models for the
      // outgoing side.
      HashMap<String, HashMap<String, Integer>> references = new HashMap<String, HashMap<String, Integer>>();
      List<String> dependenciesUris = new ArrayList<String>();

      TreeIterator<EObject> ti = resource.getAllContents();
      while (ti.hasNext())
      {

         // get features of every object in the model to add references to the reference map
         EObject eObject = ti.next();
         EClass eClass = eObject.eClass();
         // The object's own class is counted as a reference too, so when the class lies in a
         // resource, the model of its meta model is recorded even if no other reference leaves the
         // model.
         fillReferencesMap(eClass, references, dependenciesUris);
         for (EReference eReference : eClass.getEAllReferences())
         {
            // Derived references are skipped, since their values are computed from other features
            // rather than stored in the model.
            if (!(eReference.isDerived()))
            {
               // Passing false returns proxies as they are instead of loading their targets.
               Object referenceValue = eObject.eGet(eReference, false);
               if (referenceValue instanceof EList<?>)
               {
                  EList<EObject> eReferenceValues = (EList<EObject>) referenceValue;
                  for (EObject eReferenceEObject : eReferenceValues)
                  {
                     // In many-valued references, proxies are skipped, so only non-proxy targets
                     // are counted.
                     if (!(eReferenceEObject.eIsProxy()))
                     {
                        URI eReferenceEObjectUri = EcoreUtil.getURI(eReferenceEObject);
                        if (!(eReferenceEObjectUri.trimFragment().equals(resourceURI)))
                            fillReferencesMap(eReferenceEObject, references, dependenciesUris);
                     }
                  }
               }
               else
               {
                  // link
                  EObject currentObject = (EObject) referenceValue;
                  if (currentObject != null)
                  {
                     if (currentObject.eIsProxy())
                        EcoreUtil.resolve(currentObject, resource.getResourceSet());

                     // EcoreUtil.getURI of a proxy yields its proxy URI, so an unresolved single
                     // link still names the model it points to.
                     URI currentObjectUri = EcoreUtil.getURI(currentObject);
                     if (!(currentObjectUri.trimFragment().equals(resourceURI)))
                         fillReferencesMap(currentObject, references, dependenciesUris);
                  }
               }
            }
         }
      }

      // Nothing is written when references is empty. The incoming entries in the targets' files
      // are written first and this model's own outgoing list second; each writer clears the cache
      // after its check-in, so the second writer loads its own file afresh.
      if (!references.isEmpty())
      {
         // the model references other models
         saveIncomingReferences(references, resource);
         saveOutgoingReferences(dependenciesUris, resource);
      }
   }

   /**
    * saves which models this model is referencing to the dependencies file of this model;
    * existing dependencies are replaced by the new ones
    */
   private void saveOutgoingReferences(List<String> dependenciesUris, Resource resource) throws InvalidValueException,
         ConstraintViolationException, RepositoryAuthentificationException, LockedException,
         UnresolvedReferencesException, NonExistingResourceException
   {
      URI resourceURI = resource.getURI();
      // Loads this model's own companion file through the cache, creating it first if it does not
      // exist.
      DependenciesModel dependenciesModel = getDependenciesModel(resourceURI);
      EList<Dependency> dependencies = dependenciesModel.getDependencies();
      List<Dependency> newDependencies = new ArrayList<Dependency>();

      // build a list of dependencies to be added 
      for (String dependencyUriString : dependenciesUris)
      {
         URI dependencyURI = URI.createURI(dependencyUriString);
         if (RepositoryUtil.isPathMapURI(dependencyURI))
            dependencyUriString = dependencyUriString.replace("pathmap://", "http://");
         else if (dependencyURI.isPlatformPlugin())
            dependencyUriString = dependencyUriString.replace("platform:/plugin/", "http://");
         else if (dependencyURI.isPlatformResource())
            dependencyUriString = dependencyUriString.replace("platform:/resource/", "http://");
         else if (!"http".equals(dependencyURI.scheme()))
         {
            String authority = resourceURI.authority();
            int index = -1;
            if (authority != null)
            {
               index = dependencyUriString.indexOf(resourceURI.authority());
            }

            if (index == -1)
            {
               index = dependencyUriString.indexOf(resourceURI.path());
            }

            if (index != -1)
            {
               dependencyUriString = "http://" + dependencyUriString.substring(index);
            }
            else
            {
               // this is a simple model-relative URI...
               dependencyUriString = resourceURI.trimSegments(1)
                     .appendSegment(URI.createURI(dependencyUriString).lastSegment()).toString();
            }
         }
         // Two targets can normalise to the same string, so the list is checked before adding,
         // which keeps one Dependency per URL.
         boolean dependencyExists = false;
         for (Dependency dep : newDependencies)
         {
            if (dep.getModelUrl().equals(dependencyUriString))
            {
               dependencyExists = true;
               break;
            }
         }
         if (!dependencyExists)
         {
            Dependency newDependency = DependenciesFactory.eINSTANCE.createDependency();
            newDependency.setModelUrl(dependencyUriString);
            newDependencies.add(newDependency);
         }
      }
      // The stored list is replaced rather than merged, so a model that is no longer referenced
      // drops out of the outgoing list on this save.
      dependencies.clear();
      dependencies.addAll(newDependencies);
      try
      {
         welmeVexRepository.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesModel.eResource(), "internal update", AbstractWelmeVexRepository.getDefaultOptionsMap());
      }
      finally
      {
         // The reset happens in finally, so a failed check-in still empties the cache and the next
         // lookup reloads from the repository instead of reusing edited, unsaved state.
         this.dependenciesModel = null;
      }
   }

   /**
    * saves which models this model is referenced by to all the dependencies files of those models;
    * if the model already has an entry, its types are replaced by the ones counted now
    */
   private void saveIncomingReferences(
         HashMap<String, HashMap<String, Integer>> references, Resource resource)
         throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException,
         UnresolvedReferencesException, NonExistingResourceException, LockedException
   {
      URI resourceURI = resource.getURI();

      for (Map.Entry<String, HashMap<String, Integer>> entry : references.entrySet())
      {
         String modelUriKey = entry.getKey();
         HashMap<String, Integer> typeMap = entry.getValue();

         // Keys are normalised by the same rules as the outgoing list, so the companion file
         // opened here is the one derived from the target's http form.
         if (RepositoryUtil.isPathMapURI(URI.createURI(modelUriKey)))
            modelUriKey = modelUriKey.replace("pathmap://", "http://");
         else if (modelUriKey.startsWith("platform:/plugin/"))
            modelUriKey = modelUriKey.replace("platform:/plugin/", "http://");
         else if (modelUriKey.startsWith("platform:/resource/"))
            modelUriKey = modelUriKey.replace("platform:/resource/", "http://");
         else if (!"http".equals(URI.createURI(modelUriKey).scheme()))
         {
            String authority = resourceURI.authority();
            int index = -1;
            if (authority != null)
            {
               index = modelUriKey.indexOf(resourceURI.authority());
            }

            if (index == -1)
            {
               index = modelUriKey.indexOf(resourceURI.path());
            }

            if (index != -1)
            {
               modelUriKey = "http://" + modelUriKey.substring(index);
            }
            else
            {
               // this is a simple model-relative URI...
               modelUriKey = resourceURI.trimSegments(1)
                     .appendSegment(URI.createURI(modelUriKey).lastSegment()).toString();
            }
         }

         URI modelURI = URI.createURI(modelUriKey);

         // Loads the target's companion file, creating it first if the target has none yet.
         DependenciesModel dependenciesModel = getDependenciesModel((modelURI.trimFragment()));
         EList<IncomingReference> incomingReferences = dependenciesModel.getIncomingReferences();
         int incomingReferencesSize = incomingReferences.size();
         if (!incomingReferences.isEmpty())
         {
            // there are already models with incoming references in the dependencies file -> check if the current incoming reference has to be added
            for (int i = 0; i < incomingReferencesSize; i++)
            {
               // Entries are matched by the full string of this resource's URI. A new entry is
               // added only when the loop reaches the last index without a match, so an existing
               // entry is updated and none is duplicated. The size is read before the loop, which
               // keeps the newly added entry out of the scan.
               IncomingReference incomingReference = incomingReferences.get(i);

               if (incomingReference.getModelUrl().equals(resourceURI.toString()))
               {
                  // existing reference to the model we are working with -> update existing entries
                  EList<ReferencedType> types = incomingReference.getReferencedTypes();
                  // The stored types are replaced by this save's counts, so every type is updated or
                  // added, and a type no longer referenced keeps no stale count.
                  types.clear();
                  addReferencedTypes(types, typeMap);
                  break;
               }
               else if (i == (incomingReferencesSize - 1))
               {
                  addNewIncomingReference(incomingReferences, typeMap, resourceURI);
               }
            }
         }
         else
         {
            // there are no other models with incoming references, the current model should be the first one
            addNewIncomingReference(incomingReferences, typeMap, resourceURI);
         }
         // Each target's file is checked in before the next key is handled, and the cache is
         // cleared in finally, so the next key loads its own file rather than this one.
         try
         {
            welmeVexRepository.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesModel.eResource(), "internal update", AbstractWelmeVexRepository.getDefaultOptionsMap());
         }
         finally
         {
            this.dependenciesModel = null;
         }
      }
   }

   /**
    * Lists the models recorded as referencing eObject's type, read from the incoming entries of
    * the companion file of eObject's model. It returns an empty list for a null object or for a
    * model without a companion file. A model is added once for each of its referenced-type entries
    * that matches.
    */
   private ArrayList<URI> getPossibleModelsFor(EObject eObject) throws RepositoryAuthentificationException,
         NonExistingResourceException, UnresolvedReferencesException
   {
      ResourceSet resourceSet = createResourceSet();
      if (eObject == null)
      {
         return new ArrayList<URI>();
      }
      URI dependenciesLocation = createDependenciesURI(EcoreUtil.getURI(eObject).trimFragment());
      Resource resource = resourceSet.createResource(dependenciesLocation);

      if (!(welmeVexRepository.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, "-1")))
         return new ArrayList<URI>();
      resource = welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, "-1", new HashMap<>());
      DependenciesModel dependenciesModel = (DependenciesModel) resource.getContents().get(0);

      EList<IncomingReference> incomingReferences = dependenciesModel.getIncomingReferences();
      ArrayList<URI> modelUrls = new ArrayList<URI>();
      for (IncomingReference incomingReference : incomingReferences)
      {
         URI modelURI = URI.createURI(incomingReference.getModelUrl());
         for (Iterator<ReferencedType> iterator = incomingReference.getReferencedTypes().iterator(); iterator
               .hasNext();)
         {
            ReferencedType type = iterator.next();
            URI eObjectTypeURI = EcoreUtil.getURI(eObject.eClass());
            URI typeURI = URI.createURI(type.getTypeURI());
            if (eObjectTypeURI.lastSegment().concat(eObjectTypeURI.fragment()).equals(typeURI.lastSegment().concat(typeURI.fragment())))
            {
               modelUrls.add(modelURI);
            }
         }
      }

      return modelUrls;
   }

   /**
    * Adds an info entry when the referenced URI, reduced to last segment plus fragment, equals the
    * key of the object being queried. The entry carries the referencing object's URI, its class
    * URI, and the value of its attribute named name, or an empty string when there is no such
    * attribute or its value is null.
    */
   private void fillIncomingReferencesInfoList(URI referencedObjectUri, EObject referencingObject,
         String currentObjectUriLastSegmentWithFragment, List<IncomingReferencesInfo> incomingReferencesInfos)
   {
      // A target outside any resource has an empty base URI and is ignored.
      if (referencedObjectUri.trimFragment().toString().isEmpty())
      {
         return;
      }
      String referencedObjectUriLastSegmentWithFragment = URI.createURI(referencedObjectUri.lastSegment()).appendFragment(referencedObjectUri.fragment()).toString();
      if (referencedObjectUriLastSegmentWithFragment.equals(currentObjectUriLastSegmentWithFragment))
      {
         IncomingReferencesInfo incomingReferencesInfo = new IncomingReferencesInfo();
         String referencingObjectUri = EcoreUtil.getURI(referencingObject).toString();
         EClass referencingObjectClass = referencingObject.eClass();
         EList<EAttribute> attributes = referencingObjectClass.getEAllAttributes();
         Object attributName = null;
         String name = "";
         for (EAttribute attribute : attributes)
         {
            if ("name".equals(attribute.getName()))
            {
               attributName = referencingObject.eGet(attribute);
               if (attributName != null)
               {
                  name = attributName.toString();
               }
            }
         }
         incomingReferencesInfo.setReferencingObjectUri(referencingObjectUri);
         incomingReferencesInfo.setObjectTypeUri(EcoreUtil.getURI(referencingObjectClass).toString());
         incomingReferencesInfo.setObjectName(name);

         incomingReferencesInfos.add(incomingReferencesInfo);
      }
   }

   /**
    * Each query gets a fresh resource set that loads any extension as XMI and knows the
    * dependencies package by its namespace URI, without relying on the global registry.
    */
   private static ResourceSet createResourceSet()
   {
      ResourceSet resourceSet = new ResourceSetImpl();
      resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
      resourceSet.getPackageRegistry().put(DependenciesPackage.eINSTANCE.getNsURI(), DependenciesPackage.eINSTANCE);
      return resourceSet;
   }

   /**
    * A URI without a fragment is treated as a model and answered from companion files alone. A URI
    * with a fragment names one object and is answered by scanning the referencing models
    * themselves.
    */
   public IncomingReferencesInfo[] getIncomingReferencesFor(URI uri) throws RepositoryAuthentificationException,
         NonExistingResourceException, UnresolvedReferencesException
   {
      if (uri.fragment() == null)
      {
         // this is a model
         List<IncomingReferencesInfo> incomingRefs = getModelIncomingReferencesFor(uri);

         if (welmeVexRepository.areSymbolicLinksEnabled())
         {
            // if we have symbolic links, also check for incoming refs of external versions
            List<IWelmeVexDirEntry> entries = null;
            try
            {
               // InvalidRevisionException is not declared by this method, so it is rethrown
               // wrapped in the unchecked RepositoryRuntimeException.
               entries = welmeVexRepository.info(AccessManager.INTERNAL_MODEL_BUS_SESSION, uri, "-1");
            }
            catch (InvalidRevisionException exc)
            {
               throw new RepositoryRuntimeException(exc.getMessage(), exc);
            }

            if (entries != null)
            {
               // for each entry which has a MB_SymLink property set
               // we read the incoming references
               for (IWelmeVexDirEntry entry : entries)
               {
                  String symLinkPath = entry.getProperty("MB_SymLink");
                  if (symLinkPath != null)
                  {
                     List<IncomingReferencesInfo> otherIncomingRefs = getModelIncomingReferencesFor(URI
                           .createURI(symLinkPath));

                     // consider the other refs only if they do not already contain an equal entry
                     for (IncomingReferencesInfo otherRef : otherIncomingRefs)
                     {
                        boolean refIncluded = false;
                        for (IncomingReferencesInfo ref : incomingRefs)
                        {
                           // Duplicate detection rests on IncomingReferencesInfo.equals; the
                           // model's own entries stay first and the symlinked ones follow.
                           if (ref.equals(otherRef))
                           {
                              refIncluded = true;
                              break;
                           }
                        }

                        if (!refIncluded)
                        {
                           incomingRefs.add(otherRef);
                        }
                     }
                  }
               }
            }
         }

         return incomingRefs.toArray(new IncomingReferencesInfo[incomingRefs.size()]);
      }
      else
      {
         // For an object, the model holding it is checked out and the object is located by its
         // fragment; the candidate models come from that model's companion file.
         ResourceSet resourceSet = createResourceSet();

         List<URI> possibleModels = new ArrayList<URI>();
         List<IncomingReferencesInfo> depInfos = new ArrayList<IncomingReferencesInfo>();

         URI uriWithoutFragment = uri.trimFragment();
         URI resourceLocation = uriWithoutFragment;
         String fragment = uri.fragment();

         Resource fragmentResource = resourceSet.createResource(resourceLocation);
         fragmentResource = welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, resourceLocation, "-1", new HashMap<>());

         // getEObject returns null for an unknown fragment; getPossibleModelsFor then returns an
         // empty list and this method returns an empty array.
         EObject currentObject = fragmentResource.getEObject(fragment);

         possibleModels = getPossibleModelsFor(currentObject);

         // This is the key of the queried object, built the same way as in
         // fillIncomingReferencesInfoList, e.g. m.xmi#//@items.0.
         String currentObjectUriLastSegmentWithFragment = URI.createURI(uriWithoutFragment.lastSegment())
               .appendFragment(fragment).toString();

         if (!possibleModels.isEmpty())
         {
            for (URI modelUri : possibleModels)
            {
               Resource modelResource = resourceSet.createResource(modelUri);
               modelResource = welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelUri, "-1", new HashMap<>());

               TreeIterator<EObject> iterator = modelResource.getAllContents();
               while (iterator.hasNext())
               {
                  // Every object of each candidate model is visited, and each non-derived
                  // reference is read without resolving proxies, so a cross-model target keeps its
                  // proxy URI; targets inside the candidate model itself are skipped.
                  EObject referencingObject = iterator.next();

                  EClass referencingObjectClass = referencingObject.eClass();
                  EList<EReference> allReferences = referencingObjectClass.getEAllReferences();
                  for (EReference eReference : allReferences)
                  {
                     if (!(eReference.isDerived()))
                     {
                        Object referenceValue = referencingObject.eGet(eReference, false);
                        if (referenceValue instanceof EList<?>)
                        {
                           EList<EObject> eReferenceValues = (EList<EObject>) referenceValue;
                           for (EObject eReferenceValue : eReferenceValues)
                           {
                              URI objectUri = EcoreUtil.getURI(eReferenceValue);

                              if (!(objectUri.trimFragment().equals(modelResource.getURI())))
                                  fillIncomingReferencesInfoList(objectUri, referencingObject,
                                        currentObjectUriLastSegmentWithFragment, depInfos);

                           }
                        }
                        else
                        {
                           EObject currObject = (EObject) referenceValue;
                           if (currObject != null)
                           {
                              URI objectUri = EcoreUtil.getURI(currObject);

                              if (!(objectUri.trimFragment().equals(modelResource.getURI())))
                                  fillIncomingReferencesInfoList(objectUri, referencingObject,
                                        currentObjectUriLastSegmentWithFragment, depInfos);
                           }
                        }
                     }
                  }
               }
            }

            // One info entry is produced per matching reference value, so an object that
            // references the queried object through several features appears several times.
            return depInfos.toArray(new IncomingReferencesInfo[depInfos.size()]);
         }

         return new IncomingReferencesInfo[] {};
      }
   }

   /**
    * Builds one info per incoming entry in the model's companion file, in stored order. The
    * referencing URI is set for every entry, but the root class URI and empty name are added only
    * when the referencing model exists and can be checked out; a failed check-out is caught and
    * leaves the entry with the URI only. An empty list is returned when there is no companion
    * file, and any other failure is rethrown as RepositoryRuntimeException.
    */
   private List<IncomingReferencesInfo> getModelIncomingReferencesFor(URI uri) {

      ResourceSet resourceSet = createResourceSet();
      List<IncomingReferencesInfo> incomingReferencesInfos = new ArrayList<IncomingReferencesInfo>();

      URI dependenciesLocation = createDependenciesURI(uri);
      try
      {

         if (!welmeVexRepository.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, "-1"))
            return incomingReferencesInfos;

         Resource resource = resourceSet.createResource(dependenciesLocation);
         resource = welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, "-1", new HashMap<>());
         DependenciesModel dependenciesModel = (DependenciesModel) resource.getContents().get(0);

         EList<IncomingReference> incomingReferences = dependenciesModel.getIncomingReferences();

         for (int i = 0; i < incomingReferences.size(); i++)
         {
            IncomingReferencesInfo incomingReferencesInfo = new IncomingReferencesInfo();
            URI modelURI = URI.createURI(incomingReferences.get(i).getModelUrl());
            if (welmeVexRepository.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelURI, "-1"))
            {
               Resource modelResource = resourceSet.createResource(modelURI);
               try
               {
                  modelResource = welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelURI, "-1", new HashMap<>());
                  EObject root = modelResource.getContents().get(0);
                  // The type recorded is the class of the referencing model's first root object.
                  incomingReferencesInfo.setObjectTypeUri(EcoreUtil.getURI(root.eClass()).toString());
                  incomingReferencesInfo.setObjectName("");
               }
               catch (Exception e)
               {
               }
            }

            incomingReferencesInfo.setReferencingObjectUri(modelURI.toString());
            incomingReferencesInfos.add(incomingReferencesInfo);
         }

         return incomingReferencesInfos;

      }
      catch (Exception e)
      {
         throw new RepositoryRuntimeException(e.getMessage(), e);
      }
   }

   /**
    * Returns the stored outgoing model URLs in stored order, as normalised by
    * saveOutgoingReferences, or an empty list when the model has no companion file; any fragment
    * in the argument is dropped first.
    */
   public List<String> getDependenciesFor(URI modelUri) throws RepositoryAuthentificationException,
         NonExistingResourceException, UnresolvedReferencesException
   {
      ResourceSet resourceSet = createResourceSet();
      List<String> dependenciesUrls = new ArrayList<String>();
      modelUri = modelUri.trimFragment();
      URI dependenciesLocation = createDependenciesURI(modelUri);
      if (!(welmeVexRepository.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, "-1")))
         return dependenciesUrls;
      Resource resource = resourceSet.createResource(dependenciesLocation);
      resource = welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesLocation, "-1", new HashMap<>());
      DependenciesModel dependenciesModel = (DependenciesModel) resource.getContents().get(0);

      EList<Dependency> dependencies = dependenciesModel.getDependencies();
      for (Dependency dependency : dependencies)
      {
         dependenciesUrls.add(dependency.getModelUrl());
      }

      return dependenciesUrls;
   }

   /**
    * Removes this model from the dependencies files of the models that reference it and of the
    * models it depends on, and then deletes its own dependencies file.
    */
   public synchronized void deleteDependenciesInfos(URI modelURI) throws RepositoryAuthentificationException,
         NonExistingResourceException, UnresolvedReferencesException, LockedException, InvalidValueException,
         ConstraintViolationException
   {
      // The neighbours are read before anything is deleted, because both lookups read this model's
      // own companion file, which is removed last. For a model URI, the referencing URIs returned
      // are model URIs.
      IncomingReferencesInfo[] incomingReferencesInfos = getIncomingReferencesFor(modelURI);
      List<URI> dependencyModelsToCheck = new ArrayList<URI>();

      for (IncomingReferencesInfo incomingReferencesInfo : incomingReferencesInfos)
      {
         dependencyModelsToCheck.add(URI.createURI(incomingReferencesInfo.getReferencingObjectUri()));
      }
      for (String dependencyUrl : getDependenciesFor(modelURI))
      {
         dependencyModelsToCheck.add(URI.createURI(dependencyUrl));
      }

      deleteDependencyEntries(dependencyModelsToCheck, modelURI);

      URI modelDependenciesFileLocation = createDependenciesURI(modelURI);
      // The companion file is deleted only when it exists.
      if (welmeVexRepository.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelDependenciesFileLocation, "-1"))
         welmeVexRepository.delete(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelDependenciesFileLocation, "[no comment]", "-1");
   }

   /**
    * For each neighbour that has a companion file, this removes the first incoming entry and the
    * first dependency that name model, then checks the file in. Incoming entries are compared as
    * URIs, and dependencies as strings against model.toString().
    */
   private void deleteDependencyEntries(List<URI> dependencyModelsToCheck, URI model)
         throws RepositoryAuthentificationException, NonExistingResourceException, InvalidValueException,
         ConstraintViolationException, LockedException, UnresolvedReferencesException
   {
      for (URI modelURI : dependencyModelsToCheck)
      {
         if (welmeVexRepository.exists(AccessManager.INTERNAL_MODEL_BUS_SESSION, createDependenciesURI(modelURI), "-1"))
         {
            DependenciesModel dependenciesModel = getDependenciesModel(modelURI);
            EList<IncomingReference> incomingReferences = dependenciesModel.getIncomingReferences();
            for (IncomingReference incomingReference : incomingReferences)
            {
               URI incomingModelUri = URI.createURI(incomingReference.getModelUrl());
               if (incomingModelUri.equals(model))
               {
                  // Breaking right after the removal stops the for-each iterator from moving on
                  // over the changed list, and limits the removal to one entry.
                  incomingReferences.remove(incomingReference);
                  break;
               }
            }
            EList<Dependency> dependencies = dependenciesModel.getDependencies();
            for (Dependency dependency : dependencies)
            {
               String modelUrl = dependency.getModelUrl();
               if (modelUrl.equals(model.toString()))
               {
                  dependencies.remove(dependency);
                  break;
               }
            }
            try
            {
               welmeVexRepository.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, dependenciesModel.eResource(), "internal update", AbstractWelmeVexRepository.getDefaultOptionsMap());
            }
            finally
            {
               // Cleared in finally so the next neighbour is loaded from its own companion file.
               this.dependenciesModel = null;
            }
         }
      }

   }

   /**
    * Nothing is done on model creation; prepareDependenciesModel creates a companion file when a
    * writer first needs it.
    */
   @Override
   public void createModel(URI modelUri, IWelmeVexSession session) {
   }

   /**
    * A deleted .dependencies file may be the one held in the cache, so the cache is dropped and
    * the next lookup reloads from the repository; other extensions leave it untouched.
    */
   @Override
   public void deleteModel(URI modelUri, IWelmeVexSession session) {
      String fileExtension = modelUri.fileExtension();
      if (fileExtension != null && fileExtension.equals("dependencies")) {
         dependenciesModel = null;
      }
   }

   /**
    * Same cache reset as deleteModel, here for an updated companion file.
    */
   @Override
   public void updateModel(URI modelUri, IWelmeVexSession session) {
      String fileExtension = modelUri.fileExtension();
      if (fileExtension != null && fileExtension.equals("dependencies")) {
         dependenciesModel = null;
      }
   }

   @Override
   public void commitChangeModelNotification(String messageID, URI modelUri, DataHandler changeModelContent) {
   }
}
