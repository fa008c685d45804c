package status.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import status.Service;
import status.StatusFactory;
import status.StatusModel;
import status.StatusPackage;

/**
 * Builds the status package in code, as EMF generates it, and registers it under
 * {@link StatusPackage#eNS_URI} in the global package registry.
 * @generated
 */
public class StatusPackageImpl extends EPackageImpl implements StatusPackage {

	private StatusPackageImpl() {
		super(eNS_URI, StatusFactory.eINSTANCE);
	}

	public static StatusPackage init() {
		StatusPackageImpl theStatusPackage = new StatusPackageImpl();
		theStatusPackage.createPackageContents();
		EPackage.Registry.INSTANCE.put(eNS_URI, theStatusPackage);
		return theStatusPackage;
	}

	private void createPackageContents() {
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		EClass statusModelEClass = createEClass(STATUS_MODEL);
		createEAttribute(statusModelEClass, STATUS_MODEL__STARTUP);
		createEAttribute(statusModelEClass, STATUS_MODEL__LOCATION);
		createEAttribute(statusModelEClass, STATUS_MODEL__SECURE_LOCATION);
		createEReference(statusModelEClass, STATUS_MODEL__SERVICES);
		EClass serviceEClass = createEClass(SERVICE);
		createEAttribute(serviceEClass, SERVICE__LOCATION);
		createEAttribute(serviceEClass, SERVICE__INTERFACE);
		createEAttribute(serviceEClass, SERVICE__NAME);
		createEAttribute(serviceEClass, SERVICE__STARTUP);

		initEClass(statusModelEClass, StatusModel.class, "StatusModel", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute) statusModelEClass.getEStructuralFeatures().get(STATUS_MODEL__STARTUP), ecorePackage.getELong(), "startup", null, 0, 1, StatusModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) statusModelEClass.getEStructuralFeatures().get(STATUS_MODEL__LOCATION), ecorePackage.getEString(), "location", null, 0, 1, StatusModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) statusModelEClass.getEStructuralFeatures().get(STATUS_MODEL__SECURE_LOCATION), ecorePackage.getEString(), "secureLocation", null, 0, 1, StatusModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference) statusModelEClass.getEStructuralFeatures().get(STATUS_MODEL__SERVICES), serviceEClass, null, "services", null, 0, -1, StatusModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(serviceEClass, Service.class, "Service", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute) serviceEClass.getEStructuralFeatures().get(SERVICE__LOCATION), ecorePackage.getEString(), "location", null, 0, 1, Service.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) serviceEClass.getEStructuralFeatures().get(SERVICE__INTERFACE), ecorePackage.getEString(), "interface", null, 0, 1, Service.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) serviceEClass.getEStructuralFeatures().get(SERVICE__NAME), ecorePackage.getEString(), "name", null, 0, 1, Service.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) serviceEClass.getEStructuralFeatures().get(SERVICE__STARTUP), ecorePackage.getELong(), "startup", null, 0, 1, Service.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		createResource(eNS_URI);
	}

}
