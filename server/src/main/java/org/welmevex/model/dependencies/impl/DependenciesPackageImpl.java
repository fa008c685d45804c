package org.welmevex.model.dependencies.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.welmevex.model.dependencies.DependenciesFactory;
import org.welmevex.model.dependencies.DependenciesModel;
import org.welmevex.model.dependencies.DependenciesPackage;
import org.welmevex.model.dependencies.Dependency;
import org.welmevex.model.dependencies.IncomingReference;
import org.welmevex.model.dependencies.ReferencedType;

/**
 * Builds the dependencies package in code, as EMF generates it, and registers it under
 * {@link DependenciesPackage#eNS_URI} in the global package registry.
 * @generated
 */
public class DependenciesPackageImpl extends EPackageImpl implements DependenciesPackage {

	private DependenciesPackageImpl() {
		super(eNS_URI, DependenciesFactory.eINSTANCE);
	}

	public static DependenciesPackage init() {
		DependenciesPackageImpl theDependenciesPackage = new DependenciesPackageImpl();
		theDependenciesPackage.createPackageContents();
		EPackage.Registry.INSTANCE.put(eNS_URI, theDependenciesPackage);
		return theDependenciesPackage;
	}

	private void createPackageContents() {
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		EClass dependenciesModelEClass = createEClass(DEPENDENCIES_MODEL);
		createEReference(dependenciesModelEClass, DEPENDENCIES_MODEL__DEPENDENCIES);
		createEReference(dependenciesModelEClass, DEPENDENCIES_MODEL__INCOMING_REFERENCES);
		EClass dependencyEClass = createEClass(DEPENDENCY);
		createEAttribute(dependencyEClass, DEPENDENCY__MODEL_URL);
		EClass incomingReferenceEClass = createEClass(INCOMING_REFERENCE);
		createEAttribute(incomingReferenceEClass, INCOMING_REFERENCE__MODEL_URL);
		createEReference(incomingReferenceEClass, INCOMING_REFERENCE__REFERENCED_TYPES);
		EClass referencedTypeEClass = createEClass(REFERENCED_TYPE);
		createEAttribute(referencedTypeEClass, REFERENCED_TYPE__TYPE_URI);
		createEAttribute(referencedTypeEClass, REFERENCED_TYPE__OCCURRENCE);

		initEClass(dependenciesModelEClass, DependenciesModel.class, "DependenciesModel", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference((EReference) dependenciesModelEClass.getEStructuralFeatures().get(DEPENDENCIES_MODEL__DEPENDENCIES), dependencyEClass, null, "dependencies", null, 0, -1, DependenciesModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference) dependenciesModelEClass.getEStructuralFeatures().get(DEPENDENCIES_MODEL__INCOMING_REFERENCES), incomingReferenceEClass, null, "incomingReferences", null, 0, -1, DependenciesModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dependencyEClass, Dependency.class, "Dependency", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute) dependencyEClass.getEStructuralFeatures().get(DEPENDENCY__MODEL_URL), ecorePackage.getEString(), "modelUrl", null, 0, 1, Dependency.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(incomingReferenceEClass, IncomingReference.class, "IncomingReference", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute) incomingReferenceEClass.getEStructuralFeatures().get(INCOMING_REFERENCE__MODEL_URL), ecorePackage.getEString(), "modelUrl", null, 0, 1, IncomingReference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference) incomingReferenceEClass.getEStructuralFeatures().get(INCOMING_REFERENCE__REFERENCED_TYPES), referencedTypeEClass, null, "referencedTypes", null, 0, -1, IncomingReference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(referencedTypeEClass, ReferencedType.class, "ReferencedType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute) referencedTypeEClass.getEStructuralFeatures().get(REFERENCED_TYPE__TYPE_URI), ecorePackage.getEString(), "typeURI", null, 0, 1, ReferencedType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) referencedTypeEClass.getEStructuralFeatures().get(REFERENCED_TYPE__OCCURRENCE), ecorePackage.getEInt(), "occurrence", null, 0, 1, ReferencedType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		createResource(eNS_URI);
	}

}
