package org.welmevex.model.lock;

import org.eclipse.emf.ecore.EPackage;

/**
 * The package of the lock model: its classes and features, with their IDs.
 * @generated
 */
public interface LockPackage extends EPackage {

	String eNAME = "lock";

	String eNS_URI = "http://www.welmevex.org/system/model/lock.ecore";

	String eNS_PREFIX = "lock";

	LockPackage eINSTANCE = org.welmevex.model.lock.impl.LockPackageImpl.init();

	int LOCK_MODEL = 0;

	int LOCK_MODEL__LOCK = 0;

	int LOCK = 1;

	int LOCK__URL = 0;

	int LOCK__USER_NAME = 1;

	int LOCK__TIME = 2;

}
