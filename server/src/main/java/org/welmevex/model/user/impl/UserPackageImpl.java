package org.welmevex.model.user.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.welmevex.model.user.Rule;
import org.welmevex.model.user.User;
import org.welmevex.model.user.UserFactory;
import org.welmevex.model.user.UserGroup;
import org.welmevex.model.user.UserModel;
import org.welmevex.model.user.UserPackage;

/**
 * Builds the user package in code, as EMF generates it, and registers it under
 * {@link UserPackage#eNS_URI} in the global package registry.
 * @generated
 */
public class UserPackageImpl extends EPackageImpl implements UserPackage {

	private UserPackageImpl() {
		super(eNS_URI, UserFactory.eINSTANCE);
	}

	public static UserPackage init() {
		UserPackageImpl theUserPackage = new UserPackageImpl();
		theUserPackage.createPackageContents();
		EPackage.Registry.INSTANCE.put(eNS_URI, theUserPackage);
		return theUserPackage;
	}

	private void createPackageContents() {
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		EClass userModelEClass = createEClass(USER_MODEL);
		createEReference(userModelEClass, USER_MODEL__OWNED_USER);
		createEReference(userModelEClass, USER_MODEL__OWNED_USER_GROUP);
		EClass userEClass = createEClass(USER);
		createEAttribute(userEClass, USER__NAME);
		createEAttribute(userEClass, USER__PASSWORD);
		createEReference(userEClass, USER__OWNED_RULE);
		EClass userGroupEClass = createEClass(USER_GROUP);
		createEReference(userGroupEClass, USER_GROUP__USER);
		createEReference(userGroupEClass, USER_GROUP__OWNED_RULE);
		EClass ruleEClass = createEClass(RULE);
		createEAttribute(ruleEClass, RULE__RULE);
		createEAttribute(ruleEClass, RULE__MASK);

		initEClass(userModelEClass, UserModel.class, "UserModel", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference((EReference) userModelEClass.getEStructuralFeatures().get(USER_MODEL__OWNED_USER), userEClass, null, "ownedUser", null, 0, -1, UserModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference) userModelEClass.getEStructuralFeatures().get(USER_MODEL__OWNED_USER_GROUP), userGroupEClass, null, "ownedUserGroup", null, 0, -1, UserModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(userEClass, User.class, "User", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute) userEClass.getEStructuralFeatures().get(USER__NAME), ecorePackage.getEString(), "name", null, 0, 1, User.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) userEClass.getEStructuralFeatures().get(USER__PASSWORD), ecorePackage.getEString(), "password", null, 0, 1, User.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference) userEClass.getEStructuralFeatures().get(USER__OWNED_RULE), ruleEClass, null, "ownedRule", null, 0, -1, User.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(userGroupEClass, UserGroup.class, "UserGroup", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference((EReference) userGroupEClass.getEStructuralFeatures().get(USER_GROUP__USER), userEClass, null, "user", null, 0, -1, UserGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference) userGroupEClass.getEStructuralFeatures().get(USER_GROUP__OWNED_RULE), ruleEClass, null, "ownedRule", null, 0, -1, UserGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(ruleEClass, Rule.class, "Rule", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute) ruleEClass.getEStructuralFeatures().get(RULE__RULE), ecorePackage.getEString(), "rule", null, 0, 1, Rule.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute) ruleEClass.getEStructuralFeatures().get(RULE__MASK), ecorePackage.getEInt(), "mask", null, 0, 1, Rule.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		createResource(eNS_URI);
	}

}
