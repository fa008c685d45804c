/*
 * Checks how the repository loads models whose metamodels are stored in it as ecore files. It
 * covers data types with named instance classes, profiles found under schema folders or pathmap
 * names, UML and notation metamodels registered when a model is stored, and the XMI fallback for a
 * content type that has no handler. Models are written as raw XML with createFile and read back
 * with checkOutModel, so a model can be loaded only once the metamodel file it names is stored.
 * The load helper stores a one-element model and returns its root's class name.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.junit.Test;
import org.welmevex.core.lib.util.DynamicEFactoryImpl;
import org.welmevex.dosgi.repository.descriptor.OptionMapEntry;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.services.repository.server.common.AbstractWelmeVexRepository;
import org.welmevex.services.repository.server.resource.io.ResourceHandlerFactory;

public class MetamodelsTest extends RepositoryTestSupport {

	@Test
	public void modelOfStoredMetamodelKeepsItsDataValues() throws Exception {
		// Money and Task name instance classes; the assertions below expect the values to stay
		// usable as their text, with price equal to the string and task an object whose toString
		// and hashCode match it.
		createFile("http://localhost/mm/shop.ecore", ecore("shop", "http://localhost/mm/shop.ecore", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"Item\"><eStructuralFeatures xsi:type=\"ecore:EAttribute\" name=\"price\" eType=\"#//Money\"/><eStructuralFeatures xsi:type=\"ecore:EAttribute\" name=\"task\" eType=\"#//Task\"/></eClassifiers><eClassifiers xsi:type=\"ecore:EDataType\" name=\"Money\" instanceClassName=\"com.example.Money\"/><eClassifiers xsi:type=\"ecore:EDataType\" name=\"Task\" instanceClassName=\"java.lang.Runnable\"/>"));
		createFile("http://localhost/m/item.shop", "<?xml version=\"1.0\" encoding=\"ASCII\"?>\n<shop:Item xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:shop=\"http://localhost/mm/shop.ecore\" price=\"12.50 EUR\" task=\"run-me\"/>");

		Resource resource = repository.checkOutModel(ADMIN, URI.createURI("http://localhost/m/item.shop"));
		EObject item = resource.getContents().get(0);
		// The package built from the stored ecore uses DynamicEFactoryImpl, which yields these
		// values.
		assertTrue(item.eClass().getEPackage().getEFactoryInstance() instanceof DynamicEFactoryImpl);
		assertEquals("12.50 EUR", item.eGet(item.eClass().getEStructuralFeature("price")));
		Object task = item.eGet(item.eClass().getEStructuralFeature("task"));
		assertEquals("run-me", task.toString());
		assertEquals("run-me".hashCode(), task.hashCode());
		// After price is changed and checked in, both attributes must be written back as text, so
		// task's value survives a save it took no part in.
		item.eSet(item.eClass().getEStructuralFeature("price"), "13 EUR");
		repository.checkInModel(ADMIN, resource, "price", AbstractWelmeVexRepository.getDefaultOptionsMap());
		String content = read("http://localhost/m/item.shop", "-1");
		assertTrue(content, content.contains("price=\"13 EUR\"") && content.contains("task=\"run-me\""));
	}

	/**
	 * The two-minute timeout makes a lookup that keeps retrying fail the test instead of hanging
	 * it.
	 */
	@Test(timeout = 120000)
	public void profilesUnderSchemasAndPathmapAreFound() throws Exception {
		// a profile keeps its package in an annotation; a file named by a pathmap URI is stored under http://
		createFile("http://localhost/schemas/Prof/1.profile.uml", ecore("holder", "http://localhost/holder", "<eAnnotations source=\"profile\"><contents xsi:type=\"ecore:EPackage\" name=\"prof\" nsURI=\"http://localhost/schemas/Prof/1\" nsPrefix=\"prof\"><eClassifiers xsi:type=\"ecore:EClass\" name=\"Stereo\"/></contents></eAnnotations>"));
		createFile("http://PROFILES/p.profile.uml", ecore("p", "pathmap://PROFILES/p.profile.uml", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"P\"/>"));
		// The package nested in the eAnnotations contents is found by its own nsURI, under the
		// schemas folder whose path matches that nsURI.
		assertEquals("Stereo", load("http://localhost/m/a.xmi", "prof", "Stereo", "http://localhost/schemas/Prof/1"));
		assertEquals("P", load("http://localhost/m/b.xmi", "p", "P", "pathmap://PROFILES/p.profile.uml"));
		// stored under a name that reduces to the identifier asked for, also as .epx only
		createFile("http://PROFILES/my-prof.profile.uml", ecore("q", "pathmap://PROFILES/myprof.profile.uml", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"Q\"/>"));
		// The file is named my-prof but is asked for as myprof.
		assertEquals("Q", load("http://localhost/m/q.xmi", "q", "Q", "pathmap://PROFILES/myprof.profile.uml"));
		createFile("http://localhost/schemas/Ep/my-ep.epx", ecore("ep", "http://localhost/schemas/Ep/myep", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"E\"/>"));
		assertEquals("E", load("http://localhost/m/e.xmi", "ep", "E", "http://localhost/schemas/Ep/myep"));
		// a profile name without a known extension is given up, not tried for ever
		FilesAndFoldersTest.failsWith(RepositoryRuntimeException.class, () -> load("http://localhost/m/n.xmi", "n", "N", "pathmap://PROFILES/none"));
	}

	@Test
	public void umlAndNotationMetamodelsAndProfilesRegisteredWhenStored() throws Exception {
		// Each metamodel is stored at a URL equal to its own nsURI.
		String uml = "http://www.eclipse.org/uml2/5.0.0/UML", notation = "http://www.eclipse.org/gmf/runtime/1.0.2/notation";
		createFile(uml, ecore("uml", uml, "<eSubpackages name=\"sub\" nsURI=\"" + uml + "/sub\"/>"));
		createFile(notation, ecore("notation", notation, ""));
		createFile("http://UML_PROFILES/Standard.profile.uml", ecore("standard", "http://www.eclipse.org/uml2/schemas/Standard/1", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"Trace\"/>"));
		// EPackage.Registry.INSTANCE is process-wide, so this check needs nothing in the same JVM
		// to have registered uml before; storing the files alone does not register it.
		assertNull(EPackage.Registry.INSTANCE.get(uml));

		// storing a model with its dependencies registers them first
		repository.createModelwithContent(ADMIN, URI.createURI("http://localhost/m/c.ecore"), dataSource(ecore("c", "http://localhost/c", "")), true, "create", AbstractWelmeVexRepository.getDefaultOptionsMap());
		// Both packages and uml's subpackage are now in the global registry with dynamic
		// factories, and the Standard profile stored under UML_PROFILES resolves through load.
		assertTrue(EPackage.Registry.INSTANCE.getEPackage(uml).getEFactoryInstance() instanceof DynamicEFactoryImpl);
		assertTrue(EPackage.Registry.INSTANCE.getEPackage(notation).getEFactoryInstance() instanceof DynamicEFactoryImpl);
		assertEquals("sub", EPackage.Registry.INSTANCE.getEPackage(uml + "/sub").getName());
		assertEquals("Trace", load("http://localhost/m/d.xmi", "standard", "Trace", "http://www.eclipse.org/uml2/schemas/Standard/1"));
	}

	@Test
	public void contentTypeWithoutHandlerFallsBackToXmi() throws Exception {
		// application/x-uml has no resource handler, as the assertNull below confirms;
		// checkOutModel still loads the file as an XMIResource and returns the stored content type
		// in properties.
		OptionsMap options = new OptionsMap();
		OptionMapEntry contentType = new OptionMapEntry();
		contentType.setOptionName("Content-Type");
		contentType.setOptionValue("application/x-uml");
		options.getMapEntry().add(contentType);
		repository.createFile(ADMIN, URI.createURI("http://localhost/m/e.ecore"), new ByteArrayInputStream(ecore("e", "http://localhost/e", "").getBytes("UTF-8")), "e", options);
		assertNull(ResourceHandlerFactory.getInstance().getResourceHandlerForContentType("application/x-uml"));
		Map<String, Object> properties = new HashMap<String, Object>();
		Resource resource = repository.checkOutModel(ADMIN, URI.createURI("http://localhost/m/e.ecore"), "-1", properties);
		// the stored content type is read back
		assertEquals("application/x-uml", properties.get("Content-Type"));
		assertTrue(resource instanceof XMIResource);
		assertEquals("e", ((EPackage) resource.getContents().get(0)).getName());
	}

	/** Stores a model whose root is a className of nsURI and returns the class name of the root as loaded. */
	private static String load(String uri, String prefix, String className, String nsURI) throws Exception {
		// The root element is prefix:className in namespace nsURI, so checking it out makes the
		// repository find the metamodel for nsURI; if none is found the checkout throws
		// RepositoryRuntimeException.
		createFile(uri, "<?xml version=\"1.0\" encoding=\"ASCII\"?>\n<" + prefix + ":" + className + " xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:" + prefix + "=\"" + nsURI + "\"/>");
		return repository.checkOutModel(ADMIN, URI.createURI(uri)).getContents().get(0).eClass().getName();
	}
}
