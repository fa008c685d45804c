package status;

import org.eclipse.emf.ecore.EPackage;

/**
 * The package of the status model: its classes and features, with their IDs.
 * @generated
 */
public interface StatusPackage extends EPackage {

	String eNAME = "status";

	String eNS_URI = "http://www.welmevex.org/system/model/status.ecore";

	String eNS_PREFIX = "status";

	StatusPackage eINSTANCE = status.impl.StatusPackageImpl.init();

	int STATUS_MODEL = 0;

	int STATUS_MODEL__STARTUP = 0;

	int STATUS_MODEL__LOCATION = 1;

	int STATUS_MODEL__SECURE_LOCATION = 2;

	int STATUS_MODEL__SERVICES = 3;

	int SERVICE = 1;

	int SERVICE__LOCATION = 0;

	int SERVICE__INTERFACE = 1;

	int SERVICE__NAME = 2;

	int SERVICE__STARTUP = 3;

}
