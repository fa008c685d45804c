package org.welmevex.services.repository.server.common;

import org.eclipse.emf.ecore.impl.EModelElementImpl;

/**
 * Adds nothing; instances behave exactly as EModelElementImpl does.
 */
public class DynamicModelElemntImpl extends EModelElementImpl {
	// The default implementation is sufficient.
}
