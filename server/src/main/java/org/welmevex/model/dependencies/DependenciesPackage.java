package org.welmevex.model.dependencies;

import org.eclipse.emf.ecore.EPackage;

/**
 * The package of the dependencies model: its classes and features, with their IDs.
 * @generated
 */
public interface DependenciesPackage extends EPackage {

	String eNAME = "dependencies";

	String eNS_URI = "http://www.welmevex.org/system/model/dependencies.ecore";

	String eNS_PREFIX = "dependencies";

	DependenciesPackage eINSTANCE = org.welmevex.model.dependencies.impl.DependenciesPackageImpl.init();

	int DEPENDENCIES_MODEL = 0;

	int DEPENDENCIES_MODEL__DEPENDENCIES = 0;

	int DEPENDENCIES_MODEL__INCOMING_REFERENCES = 1;

	int DEPENDENCY = 1;

	int DEPENDENCY__MODEL_URL = 0;

	int INCOMING_REFERENCE = 2;

	int INCOMING_REFERENCE__MODEL_URL = 0;

	int INCOMING_REFERENCE__REFERENCED_TYPES = 1;

	int REFERENCED_TYPE = 3;

	int REFERENCED_TYPE__TYPE_URI = 0;

	int REFERENCED_TYPE__OCCURRENCE = 1;

}
