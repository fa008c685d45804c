package org.welmevex.model.lock.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.lock.Lock;
import org.welmevex.model.lock.LockPackage;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class LockImpl extends MinimalEObjectImpl.Container implements Lock {

	protected LockImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) LockPackage.eINSTANCE.getEClassifiers().get(LockPackage.LOCK);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getUrl() {
		return (String) eGet(LockPackage.LOCK__URL, true, true);
	}

	public void setUrl(String newUrl) {
		eSet(LockPackage.LOCK__URL, newUrl);
	}

	public String getUserName() {
		return (String) eGet(LockPackage.LOCK__USER_NAME, true, true);
	}

	public void setUserName(String newUserName) {
		eSet(LockPackage.LOCK__USER_NAME, newUserName);
	}

	public long getTime() {
		return (Long) eGet(LockPackage.LOCK__TIME, true, true);
	}

	public void setTime(long newTime) {
		eSet(LockPackage.LOCK__TIME, newTime);
	}

}
