package org.welmevex.model.user;

import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>Rule</b></em>'.
 * @model
 * @generated
 */
public interface Rule extends EObject {

	String getRule();

	void setRule(String value);

	int getMask();

	void setMask(int value);

}
