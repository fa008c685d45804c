package org.welmevex.model.user.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.user.Rule;
import org.welmevex.model.user.UserPackage;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class RuleImpl extends MinimalEObjectImpl.Container implements Rule {

	protected RuleImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) UserPackage.eINSTANCE.getEClassifiers().get(UserPackage.RULE);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getRule() {
		return (String) eGet(UserPackage.RULE__RULE, true, true);
	}

	public void setRule(String newRule) {
		eSet(UserPackage.RULE__RULE, newRule);
	}

	public int getMask() {
		return (Integer) eGet(UserPackage.RULE__MASK, true, true);
	}

	public void setMask(int newMask) {
		eSet(UserPackage.RULE__MASK, newMask);
	}

}
