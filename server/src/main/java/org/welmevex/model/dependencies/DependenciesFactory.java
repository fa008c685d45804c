package org.welmevex.model.dependencies;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the dependencies model.
 * @generated
 */
public interface DependenciesFactory extends EFactory {

	DependenciesFactory eINSTANCE = org.welmevex.model.dependencies.impl.DependenciesFactoryImpl.init();

	DependenciesModel createDependenciesModel();

	Dependency createDependency();

	IncomingReference createIncomingReference();

	ReferencedType createReferencedType();

}
