package org.welmevex.model.lock.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.welmevex.model.lock.Lock;
import org.welmevex.model.lock.LockFactory;
import org.welmevex.model.lock.LockModel;
import org.welmevex.model.lock.LockPackage;

/**
 * Builds the lock package in code, as EMF generates it, and registers it under
 * {@link LockPackage#eNS_URI} in the global package registry.
 * @generated
 */
public class LockPackageImpl extends EPackageImpl implements LockPackage {

	private LockPackageImpl() {
		super(eNS_URI, LockFactory.eINSTANCE);
	}

	public static LockPackage init() {
		LockPackageImpl theLockPackage = new LockPackageImpl();
		theLockPackage.createPackageContents();
		EPackage.Registry.INSTANCE.put(eNS_URI, theLockPackage);
		return theLockPackage;
	}

	private void createPackageContents() {
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		EClass lockModelEClass = createEClass(LOCK_MODEL);
		createEReference(lockModelEClass, LOCK_MODEL__LOCK);
		EClass lockEClass = createEClass(LOCK);
		createEAttribute(lockEClass, LOCK__URL);
		createEAttribute(lockEClass, LOCK__USER_NAME);
		createEAttribute(lockEClass, LOCK__TIME);

		initEClass(lockModelEClass, LockModel.class, "LockModel", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference((EReference) lockModelEClass.getEStructuralFeatures().get(LOCK_MODEL__LOCK), lockEClass, null, "lock", null, 0, -1, LockModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(lockEClass, Lock.class, "Lock", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute) lockEClass.getEStructuralFeatures().get(LOCK__URL), ecorePackage.getEString(), "url", null, 0, 1, Lock.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) lockEClass.getEStructuralFeatures().get(LOCK__USER_NAME), ecorePackage.getEString(), "userName", null, 0, 1, Lock.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) lockEClass.getEStructuralFeatures().get(LOCK__TIME), ecorePackage.getELong(), "time", null, 0, 1, Lock.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		createResource(eNS_URI);
	}

}
