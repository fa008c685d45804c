package status.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import status.Service;
import status.StatusPackage;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class ServiceImpl extends MinimalEObjectImpl.Container implements Service {

	protected ServiceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) StatusPackage.eINSTANCE.getEClassifiers().get(StatusPackage.SERVICE);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getLocation() {
		return (String) eGet(StatusPackage.SERVICE__LOCATION, true, true);
	}

	public void setLocation(String newLocation) {
		eSet(StatusPackage.SERVICE__LOCATION, newLocation);
	}

	public String getInterface() {
		return (String) eGet(StatusPackage.SERVICE__INTERFACE, true, true);
	}

	public void setInterface(String newInterface) {
		eSet(StatusPackage.SERVICE__INTERFACE, newInterface);
	}

	public String getName() {
		return (String) eGet(StatusPackage.SERVICE__NAME, true, true);
	}

	public void setName(String newName) {
		eSet(StatusPackage.SERVICE__NAME, newName);
	}

	public long getStartup() {
		return (Long) eGet(StatusPackage.SERVICE__STARTUP, true, true);
	}

	public void setStartup(long newStartup) {
		eSet(StatusPackage.SERVICE__STARTUP, newStartup);
	}

}
