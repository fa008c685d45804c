package status.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import status.Service;
import status.StatusFactory;
import status.StatusModel;
import status.StatusPackage;

/**
 * @generated
 */
public class StatusFactoryImpl extends EFactoryImpl implements StatusFactory {

	public static StatusFactory init() {
		StatusFactory theStatusFactory = (StatusFactory) EPackage.Registry.INSTANCE.getEFactory(StatusPackage.eNS_URI);
		return theStatusFactory != null ? theStatusFactory : new StatusFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case StatusPackage.STATUS_MODEL: return createStatusModel();
			case StatusPackage.SERVICE: return createService();
			default: throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	public StatusModel createStatusModel() {
		return new StatusModelImpl();
	}

	public Service createService() {
		return new ServiceImpl();
	}

}
