package org.welmevex.model.user;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the user model.
 * @generated
 */
public interface UserFactory extends EFactory {

	UserFactory eINSTANCE = org.welmevex.model.user.impl.UserFactoryImpl.init();

	UserModel createUserModel();

	User createUser();

	Rule createRule();

}
