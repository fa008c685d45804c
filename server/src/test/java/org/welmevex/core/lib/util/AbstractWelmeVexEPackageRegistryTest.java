/*
 * Checks the package registry base class through an anonymous subclass whose hooks report one
 * stored metamodel URI as present. Asking for the versioned namespace "…/shop.ecore/1.0" must
 * yield the package checked out for "…/shop.ecore", and that package must then carry a
 * DynamicEFactoryImpl factory. Asking for a namespace that nothing stores must yield null.
 */
package org.welmevex.core.lib.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.junit.Test;

public class AbstractWelmeVexEPackageRegistryTest {

	@Test
	public void findsAStoredMetamodelAboveItsNamespaceAndGivesUpOnAnUnknownOne() {
		final URI stored = URI.createURI("http://www.example.org/shop.ecore");
		final EPackage shop = EcoreFactory.eINSTANCE.createEPackage();
		shop.setName("shop");
		shop.setNsURI("http://www.example.org/shop.ecore/1.0");
		AbstractWelmeVexEPackageRegistry registry = new AbstractWelmeVexEPackageRegistry() {
			private static final long serialVersionUID = 1L;

			protected boolean existsInRepository(URI uri) {
				return stored.equals(uri);
			}

			protected boolean isFileInRepository(URI uri) {
				return stored.equals(uri);
			}

			// Adds the same package to a new resource for any URI, so only the two existence hooks
			// tell stored and unknown URIs apart.
			protected Resource checkOutModel(URI uri) {
				Resource resource = new ResourceImpl(uri);
				resource.getContents().add(shop);
				return resource;
			}

			// An empty listing leaves the lookup no directory entries to search.
			protected List<String> getDirEntryNames(URI dirURI) {
				return Collections.emptyList();
			}
		};

		assertSame(shop, registry.getEPackage("http://www.example.org/shop.ecore/1.0"));
		assertTrue(shop.getEFactoryInstance() instanceof DynamicEFactoryImpl);
		// Neither hook matches this URI, so the lookup is expected to give up and return null.
		assertNull(registry.getEPackage("http://www.example.org/unknown/model.ecore"));
	}

}
