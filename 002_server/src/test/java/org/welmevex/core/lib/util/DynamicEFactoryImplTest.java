package org.welmevex.core.lib.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.Test;

public class DynamicEFactoryImplTest {

	@Test
	public void aDataTypeWithoutJavaClassKeepsItsLiteralsThroughSaveAndLoad() throws Exception {
		EcoreFactory ecore = EcoreFactory.eINSTANCE;
		EPackage ePackage = ecore.createEPackage();
		ePackage.setName("p");
		ePackage.setNsPrefix("p");
		ePackage.setNsURI("http://www.example.org/test/p");
		ePackage.setEFactoryInstance(new DynamicEFactoryImpl());
		EDataType point = ecore.createEDataType();
		point.setName("Point");
		point.setInstanceClassName("org.example.missing.Point");
		ePackage.getEClassifiers().add(point);
		EClass eClass = ecore.createEClass();
		eClass.setName("Shape");
		ePackage.getEClassifiers().add(eClass);
		EAttribute at = ecore.createEAttribute();
		at.setName("at");
		at.setEType(point);
		eClass.getEStructuralFeatures().add(at);
		EAttribute path = ecore.createEAttribute();
		path.setName("path");
		path.setEType(point);
		path.setUpperBound(-1);
		eClass.getEStructuralFeatures().add(path);

		assertEquals("1,2", ePackage.getEFactoryInstance().convertToString(point, ePackage.getEFactoryInstance().createFromString(point, "1,2")));

		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getPackageRegistry().put(ePackage.getNsURI(), ePackage);
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		EObject shape = ePackage.getEFactoryInstance().create(eClass);
		shape.eSet(at, ePackage.getEFactoryInstance().createFromString(point, "1,2"));
		shape.eSet(path, Arrays.asList("3,4", "5,6"));
		Resource resource = resourceSet.createResource(URI.createURI("http://www.example.org/test/shape.xmi"));
		resource.getContents().add(shape);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resource.save(out, null);

		Resource loaded = resourceSet.createResource(URI.createURI("http://www.example.org/test/loaded.xmi"));
		loaded.load(new ByteArrayInputStream(out.toByteArray()), null);
		EObject loadedShape = loaded.getContents().get(0);
		assertEquals("1,2", loadedShape.eGet(at));
		assertEquals(Arrays.asList("3,4", "5,6"), loadedShape.eGet(path));
	}

}
