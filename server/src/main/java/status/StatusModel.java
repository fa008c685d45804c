package status;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>StatusModel</b></em>'.
 * @model
 * @generated
 */
public interface StatusModel extends EObject {

	long getStartup();

	void setStartup(long value);

	String getLocation();

	void setLocation(String value);

	String getSecureLocation();

	void setSecureLocation(String value);

	EList<Service> getServices();

}
