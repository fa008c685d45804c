package org.welmevex.model.dependencies.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.dependencies.DependenciesPackage;
import org.welmevex.model.dependencies.ReferencedType;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class ReferencedTypeImpl extends MinimalEObjectImpl.Container implements ReferencedType {

	protected ReferencedTypeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) DependenciesPackage.eINSTANCE.getEClassifiers().get(DependenciesPackage.REFERENCED_TYPE);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getTypeURI() {
		return (String) eGet(DependenciesPackage.REFERENCED_TYPE__TYPE_URI, true, true);
	}

	public void setTypeURI(String newTypeURI) {
		eSet(DependenciesPackage.REFERENCED_TYPE__TYPE_URI, newTypeURI);
	}

	public void setOccurrence(int newOccurrence) {
		eSet(DependenciesPackage.REFERENCED_TYPE__OCCURRENCE, newOccurrence);
	}

}
