package status.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import status.Service;
import status.StatusModel;
import status.StatusPackage;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class StatusModelImpl extends MinimalEObjectImpl.Container implements StatusModel {

	protected StatusModelImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) StatusPackage.eINSTANCE.getEClassifiers().get(StatusPackage.STATUS_MODEL);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public long getStartup() {
		return (Long) eGet(StatusPackage.STATUS_MODEL__STARTUP, true, true);
	}

	public void setStartup(long newStartup) {
		eSet(StatusPackage.STATUS_MODEL__STARTUP, newStartup);
	}

	public String getLocation() {
		return (String) eGet(StatusPackage.STATUS_MODEL__LOCATION, true, true);
	}

	public void setLocation(String newLocation) {
		eSet(StatusPackage.STATUS_MODEL__LOCATION, newLocation);
	}

	public String getSecureLocation() {
		return (String) eGet(StatusPackage.STATUS_MODEL__SECURE_LOCATION, true, true);
	}

	public void setSecureLocation(String newSecureLocation) {
		eSet(StatusPackage.STATUS_MODEL__SECURE_LOCATION, newSecureLocation);
	}

	@SuppressWarnings("unchecked")
	public EList<Service> getServices() {
		return (EList<Service>) eGet(StatusPackage.STATUS_MODEL__SERVICES, true, true);
	}

}
