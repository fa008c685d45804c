package org.welmevex.model.dependencies;

import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>ReferencedType</b></em>'.
 * @model
 * @generated
 */
public interface ReferencedType extends EObject {

	String getTypeURI();

	void setTypeURI(String value);

	void setOccurrence(int value);

}
