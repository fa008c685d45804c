package org.welmevex.model.dependencies;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The model object '<em><b>DependenciesModel</b></em>'.
 * @model
 * @generated
 */
public interface DependenciesModel extends EObject {

	EList<Dependency> getDependencies();

	EList<IncomingReference> getIncomingReferences();

}
