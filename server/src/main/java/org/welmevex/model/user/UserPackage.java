package org.welmevex.model.user;

import org.eclipse.emf.ecore.EPackage;

/**
 * The package of the user model: its classes and features, with their IDs.
 * @generated
 */
public interface UserPackage extends EPackage {

	String eNAME = "user";

	String eNS_URI = "http://www.welmevex.org/system/model/user.ecore";

	String eNS_PREFIX = "user";

	UserPackage eINSTANCE = org.welmevex.model.user.impl.UserPackageImpl.init();

	int USER_MODEL = 0;

	int USER_MODEL__OWNED_USER = 0;

	int USER_MODEL__OWNED_USER_GROUP = 1;

	int USER = 1;

	int USER__NAME = 0;

	int USER__PASSWORD = 1;

	int USER__OWNED_RULE = 2;

	int USER_GROUP = 2;

	int USER_GROUP__USER = 0;

	int USER_GROUP__OWNED_RULE = 1;

	int RULE = 3;

	int RULE__RULE = 0;

	int RULE__MASK = 1;

}
