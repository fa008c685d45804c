package org.welmevex.model.user;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>User</b></em>'.
 * @model
 * @generated
 */
public interface User extends EObject {

	String getName();

	void setName(String value);

	String getPassword();

	void setPassword(String value);

	EList<Rule> getOwnedRule();

}
