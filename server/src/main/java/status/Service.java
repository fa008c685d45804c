package status;

import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>Service</b></em>'.
 * @model
 * @generated
 */
public interface Service extends EObject {

	String getLocation();

	void setLocation(String value);

	String getInterface();

	void setInterface(String value);

	String getName();

	void setName(String value);

	long getStartup();

	void setStartup(long value);

}
