package org.welmevex.model.lock;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>LockModel</b></em>'.
 * @model
 * @generated
 */
public interface LockModel extends EObject {

	EList<Lock> getLock();

}
