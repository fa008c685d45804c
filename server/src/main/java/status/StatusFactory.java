package status;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the status model.
 * @generated
 */
public interface StatusFactory extends EFactory {

	StatusFactory eINSTANCE = status.impl.StatusFactoryImpl.init();

	StatusModel createStatusModel();

	Service createService();

}
