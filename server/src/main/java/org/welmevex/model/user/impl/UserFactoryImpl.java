package org.welmevex.model.user.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.welmevex.model.user.Rule;
import org.welmevex.model.user.User;
import org.welmevex.model.user.UserFactory;
import org.welmevex.model.user.UserModel;
import org.welmevex.model.user.UserPackage;

/**
 * @generated
 */
public class UserFactoryImpl extends EFactoryImpl implements UserFactory {

	public static UserFactory init() {
		UserFactory theUserFactory = (UserFactory) EPackage.Registry.INSTANCE.getEFactory(UserPackage.eNS_URI);
		return theUserFactory != null ? theUserFactory : new UserFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case UserPackage.USER_MODEL: return createUserModel();
			case UserPackage.USER: return createUser();
			case UserPackage.USER_GROUP: return new UserGroupImpl();
			case UserPackage.RULE: return createRule();
			default: throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	public UserModel createUserModel() {
		return new UserModelImpl();
	}

	public User createUser() {
		return new UserImpl();
	}

	public Rule createRule() {
		return new RuleImpl();
	}

}
