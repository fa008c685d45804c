package org.welmevex.model.user.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.user.Rule;
import org.welmevex.model.user.User;
import org.welmevex.model.user.UserGroup;
import org.welmevex.model.user.UserPackage;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class UserGroupImpl extends MinimalEObjectImpl.Container implements UserGroup {

	protected UserGroupImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) UserPackage.eINSTANCE.getEClassifiers().get(UserPackage.USER_GROUP);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public EList<User> getUser() {
		return (EList<User>) eGet(UserPackage.USER_GROUP__USER, true, true);
	}

	@SuppressWarnings("unchecked")
	public EList<Rule> getOwnedRule() {
		return (EList<Rule>) eGet(UserPackage.USER_GROUP__OWNED_RULE, true, true);
	}

}
