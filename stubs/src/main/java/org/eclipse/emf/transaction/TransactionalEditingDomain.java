// Stand-in for the EMF Transaction API, written for this project (EMF Transaction is not served
// by any registry reached here). Only the members WelmeVex calls.
package org.eclipse.emf.transaction;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * An editing domain over one resource set. The stand-in holds the resource set only.
 */
public interface TransactionalEditingDomain {

	ResourceSet getResourceSet();

	interface Factory {

		Factory INSTANCE = new Factory() {
			public TransactionalEditingDomain createEditingDomain(final ResourceSet rset) {
				return new TransactionalEditingDomain() {
					public ResourceSet getResourceSet() {
						return rset;
					}
				};
			}
		};

		TransactionalEditingDomain createEditingDomain(ResourceSet rset);
	}

}
