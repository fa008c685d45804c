package org.welmevex.model.user;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>UserModel</b></em>'.
 * @model
 * @generated
 */
public interface UserModel extends EObject {

	EList<User> getOwnedUser();

	EList<UserGroup> getOwnedUserGroup();

}
