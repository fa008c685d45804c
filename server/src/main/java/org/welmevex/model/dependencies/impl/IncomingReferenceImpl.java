package org.welmevex.model.dependencies.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.dependencies.DependenciesPackage;
import org.welmevex.model.dependencies.IncomingReference;
import org.welmevex.model.dependencies.ReferencedType;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class IncomingReferenceImpl extends MinimalEObjectImpl.Container implements IncomingReference {

	protected IncomingReferenceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) DependenciesPackage.eINSTANCE.getEClassifiers().get(DependenciesPackage.INCOMING_REFERENCE);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getModelUrl() {
		return (String) eGet(DependenciesPackage.INCOMING_REFERENCE__MODEL_URL, true, true);
	}

	public void setModelUrl(String newModelUrl) {
		eSet(DependenciesPackage.INCOMING_REFERENCE__MODEL_URL, newModelUrl);
	}

	@SuppressWarnings("unchecked")
	public EList<ReferencedType> getReferencedTypes() {
		return (EList<ReferencedType>) eGet(DependenciesPackage.INCOMING_REFERENCE__REFERENCED_TYPES, true, true);
	}

}
