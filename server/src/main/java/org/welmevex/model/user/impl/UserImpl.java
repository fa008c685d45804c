package org.welmevex.model.user.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.user.Rule;
import org.welmevex.model.user.User;
import org.welmevex.model.user.UserPackage;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class UserImpl extends MinimalEObjectImpl.Container implements User {

	protected UserImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) UserPackage.eINSTANCE.getEClassifiers().get(UserPackage.USER);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(UserPackage.USER__NAME, true, true);
	}

	public void setName(String newName) {
		eSet(UserPackage.USER__NAME, newName);
	}

	public String getPassword() {
		return (String) eGet(UserPackage.USER__PASSWORD, true, true);
	}

	public void setPassword(String newPassword) {
		eSet(UserPackage.USER__PASSWORD, newPassword);
	}

	@SuppressWarnings("unchecked")
	public EList<Rule> getOwnedRule() {
		return (EList<Rule>) eGet(UserPackage.USER__OWNED_RULE, true, true);
	}

}
