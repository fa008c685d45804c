package org.welmevex.model.dependencies.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.welmevex.model.dependencies.DependenciesFactory;
import org.welmevex.model.dependencies.DependenciesModel;
import org.welmevex.model.dependencies.DependenciesPackage;
import org.welmevex.model.dependencies.Dependency;
import org.welmevex.model.dependencies.IncomingReference;
import org.welmevex.model.dependencies.ReferencedType;

/**
 * @generated
 */
public class DependenciesFactoryImpl extends EFactoryImpl implements DependenciesFactory {

	public static DependenciesFactory init() {
		DependenciesFactory theDependenciesFactory = (DependenciesFactory) EPackage.Registry.INSTANCE.getEFactory(DependenciesPackage.eNS_URI);
		return theDependenciesFactory != null ? theDependenciesFactory : new DependenciesFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case DependenciesPackage.DEPENDENCIES_MODEL: return createDependenciesModel();
			case DependenciesPackage.DEPENDENCY: return createDependency();
			case DependenciesPackage.INCOMING_REFERENCE: return createIncomingReference();
			case DependenciesPackage.REFERENCED_TYPE: return createReferencedType();
			default: throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	public DependenciesModel createDependenciesModel() {
		return new DependenciesModelImpl();
	}

	public Dependency createDependency() {
		return new DependencyImpl();
	}

	public IncomingReference createIncomingReference() {
		return new IncomingReferenceImpl();
	}

	public ReferencedType createReferencedType() {
		return new ReferencedTypeImpl();
	}

}
