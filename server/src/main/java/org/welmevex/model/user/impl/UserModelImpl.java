package org.welmevex.model.user.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.user.User;
import org.welmevex.model.user.UserGroup;
import org.welmevex.model.user.UserModel;
import org.welmevex.model.user.UserPackage;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class UserModelImpl extends MinimalEObjectImpl.Container implements UserModel {

	protected UserModelImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) UserPackage.eINSTANCE.getEClassifiers().get(UserPackage.USER_MODEL);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public EList<User> getOwnedUser() {
		return (EList<User>) eGet(UserPackage.USER_MODEL__OWNED_USER, true, true);
	}

	@SuppressWarnings("unchecked")
	public EList<UserGroup> getOwnedUserGroup() {
		return (EList<UserGroup>) eGet(UserPackage.USER_MODEL__OWNED_USER_GROUP, true, true);
	}

}
