package org.welmevex.model.dependencies;

import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>Dependency</b></em>'.
 * @model
 * @generated
 */
public interface Dependency extends EObject {

	String getModelUrl();

	void setModelUrl(String value);

}
