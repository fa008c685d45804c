package org.welmevex.model.user;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>UserGroup</b></em>'.
 * @model
 * @generated
 */
public interface UserGroup extends EObject {

	EList<User> getUser();

	EList<Rule> getOwnedRule();

}
