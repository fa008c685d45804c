package org.welmevex.model.lock.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.lock.Lock;
import org.welmevex.model.lock.LockModel;
import org.welmevex.model.lock.LockPackage;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class LockModelImpl extends MinimalEObjectImpl.Container implements LockModel {

	protected LockModelImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) LockPackage.eINSTANCE.getEClassifiers().get(LockPackage.LOCK_MODEL);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public EList<Lock> getLock() {
		return (EList<Lock>) eGet(LockPackage.LOCK_MODEL__LOCK, true, true);
	}

}
