package org.welmevex.model.dependencies.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.dependencies.DependenciesPackage;
import org.welmevex.model.dependencies.Dependency;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class DependencyImpl extends MinimalEObjectImpl.Container implements Dependency {

	protected DependencyImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) DependenciesPackage.eINSTANCE.getEClassifiers().get(DependenciesPackage.DEPENDENCY);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getModelUrl() {
		return (String) eGet(DependenciesPackage.DEPENDENCY__MODEL_URL, true, true);
	}

	public void setModelUrl(String newModelUrl) {
		eSet(DependenciesPackage.DEPENDENCY__MODEL_URL, newModelUrl);
	}

}
