package org.welmevex.model.dependencies.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.welmevex.model.dependencies.DependenciesModel;
import org.welmevex.model.dependencies.DependenciesPackage;
import org.welmevex.model.dependencies.Dependency;
import org.welmevex.model.dependencies.IncomingReference;

/**
 * Keeps its features in the reflective (dynamic) settings of EMF.
 * @generated
 */
public class DependenciesModelImpl extends MinimalEObjectImpl.Container implements DependenciesModel {

	protected DependenciesModelImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass) DependenciesPackage.eINSTANCE.getEClassifiers().get(DependenciesPackage.DEPENDENCIES_MODEL);
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public EList<Dependency> getDependencies() {
		return (EList<Dependency>) eGet(DependenciesPackage.DEPENDENCIES_MODEL__DEPENDENCIES, true, true);
	}

	@SuppressWarnings("unchecked")
	public EList<IncomingReference> getIncomingReferences() {
		return (EList<IncomingReference>) eGet(DependenciesPackage.DEPENDENCIES_MODEL__INCOMING_REFERENCES, true, true);
	}

}
