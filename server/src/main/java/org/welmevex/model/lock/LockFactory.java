package org.welmevex.model.lock;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the lock model.
 * @generated
 */
public interface LockFactory extends EFactory {

	LockFactory eINSTANCE = org.welmevex.model.lock.impl.LockFactoryImpl.init();

	LockModel createLockModel();

	Lock createLock();

}
