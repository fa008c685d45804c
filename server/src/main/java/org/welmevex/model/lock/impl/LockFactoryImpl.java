package org.welmevex.model.lock.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.welmevex.model.lock.Lock;
import org.welmevex.model.lock.LockFactory;
import org.welmevex.model.lock.LockModel;
import org.welmevex.model.lock.LockPackage;

/**
 * @generated
 */
public class LockFactoryImpl extends EFactoryImpl implements LockFactory {

	public static LockFactory init() {
		LockFactory theLockFactory = (LockFactory) EPackage.Registry.INSTANCE.getEFactory(LockPackage.eNS_URI);
		return theLockFactory != null ? theLockFactory : new LockFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case LockPackage.LOCK_MODEL: return createLockModel();
			case LockPackage.LOCK: return createLock();
			default: throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	public LockModel createLockModel() {
		return new LockModelImpl();
	}

	public Lock createLock() {
		return new LockImpl();
	}

}
