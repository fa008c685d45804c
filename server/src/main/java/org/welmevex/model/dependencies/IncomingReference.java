package org.welmevex.model.dependencies;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>IncomingReference</b></em>'.
 * @model
 * @generated
 */
public interface IncomingReference extends EObject {

	String getModelUrl();

	void setModelUrl(String value);

	EList<ReferencedType> getReferencedTypes();

}
