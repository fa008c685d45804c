package org.welmevex.model.lock;

import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>Lock</b></em>'.
 * @model
 * @generated
 */
public interface Lock extends EObject {

	String getUrl();

	void setUrl(String value);

	String getUserName();

	void setUserName(String value);

	long getTime();

	void setTime(long value);

}
