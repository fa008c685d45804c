/*
 * Exercises the repository's dependency tracking between stored library models, where model b
 * references model a and both are typed by the library metamodel. The tests store such pairs,
 * query getDependencies for incoming and outgoing reference records, and read the companion
 * ".dependencies" resource kept beside a model. The repository and the metamodel stored once in
 * metamodel() are shared by every test, so each test stores its pair under its own path segment
 * ("get", "del", "off", "again") to keep the records apart.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.DependenciesInfo;
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.OutgoingReferencesInfo;
import org.welmevex.services.repository.server.common.AbstractWelmeVexRepository;

public class DependenciesTest extends RepositoryTestSupport {

	/**
	 * Default options from the repository base class, passed to each low-level check-in and create
	 * call here so these saves get the same option handling as ordinary ones.
	 */
	private static final OptionsMap OPTIONS = AbstractWelmeVexRepository.getDefaultOptionsMap();

	/**
	 * Runs once before any test, because the pairs and library(...) content built below are typed
	 * by the metamodel MM and cannot be stored without it.
	 */
	@BeforeClass
	public static void metamodel() throws Exception {
		storeLibraryMetamodel();
	}

	/**
	 * Model URLs of the outgoing records for uri, in the order the repository returns them;
	 * callers compare with List.of(...), so the order counts, for example MM first and then
	 * a.library for b of a pair.
	 */
	private static List<String> outgoing(URI uri) throws Exception {
		List<String> urls = new ArrayList<String>();
		for (OutgoingReferencesInfo info : repository.getDependencies(ADMIN, uri, false, true).getOutgoingReferencesInfos()) {
			urls.add(info.getModelUrl());
		}
		return urls;
	}

	@Test
	public void getDependenciesOfAModelAndOfOneObject() throws Exception {
		// pair[0] is a.library and pair[1] is b.library, which references a; the assertions below
		// depend on this order.
		URI[] pair = storePair("get", true);
		DependenciesInfo ofA = repository.getDependencies(ADMIN, pair[0], true, true);
		// At model level a has one incoming record, whose referencing object is b and whose type
		// is the Library class of MM, that is, the root of b.
		assertEquals(1, ofA.getIncomingReferencesInfos().size());
		IncomingReferencesInfo model = ofA.getIncomingReferencesInfos().get(0);
		assertEquals("http://host/get/b.library", model.getReferencingObjectUri());
		assertEquals(MM + "#//Library", model.getObjectTypeUri());
		// b's outgoing list holds its own metamodel as well as a, so the dependency on the
		// metamodel is recorded like any other reference.
		assertEquals(List.of(MM, "http://host/get/a.library"), outgoing(pair[1]));

		// Adding a fragment narrows the query to a single object: the first book of a is
		// referenced by the first book of b, named c1.
		DependenciesInfo ofBook = repository.getDependencies(ADMIN, pair[0].appendFragment("//@books.0"), true, false);
		assertEquals(1, ofBook.getIncomingReferencesInfos().size());
		IncomingReferencesInfo object = ofBook.getIncomingReferencesInfos().get(0);
		assertEquals("http://host/get/b.library#//@books.0", object.getReferencingObjectUri());
		assertEquals(MM + "#//Book", object.getObjectTypeUri());
		assertEquals("c1", object.getObjectName());
		assertTrue(ofBook.getOutgoingReferencesInfos().isEmpty());
	}

	@Test
	public void deletingAModelRemovesItsEntries() throws Exception {
		URI[] pair = storePair("del", true);
		// Deleting a also removes its a.library.dependencies resource, and b's outgoing list drops
		// a but keeps MM.
		repository.delete(ADMIN, pair[0], "delete a", "-1");
		assertFalse(repository.exists(ADMIN, URI.createURI("http://host/del/a.library.dependencies"), "-1"));
		assertEquals(List.of(MM), outgoing(pair[1]));

		// deleting the referencing model removes its entry from the model it referenced
		URI[] other = storePair("del2", true);
		repository.delete(ADMIN, other[1], "delete b", "-1");
		// Once b is deleted, a reports no incoming records.
		assertTrue(repository.getDependencies(ADMIN, other[0], true, false).getIncomingReferencesInfos().isEmpty());
	}

	@Test
	public void recordsOnlyWhenEnabledAndReplacesTheOutgoingList() throws Exception {
		// With false the pair is stored without recording, so neither the companion resource nor
		// any incoming record exists.
		URI[] off = storePair("off", false);
		assertFalse(repository.exists(ADMIN, URI.createURI("http://host/off/a.library.dependencies"), "-1"));
		assertTrue(repository.getDependencies(ADMIN, off[0], true, true).getIncomingReferencesInfos().isEmpty());

		// storing b again counts each reference and drops the ones it no longer makes
		URI[] pair = storePair("again", true);
		// b now has two books that both point at a's first book; the companion resource of a shows
		// this as occurrence="2".
		repository.checkInModelLowLevel(ADMIN, pair[1], dataSource(library("<books name=\"c1\" ref=\"a.library#//@books.0\"/><books ref=\"a.library#//@books.0\"/>")), true, "twice", OPTIONS);
		assertTrue(read("http://host/again/a.library.dependencies", "-1").contains("occurrence=\"2\""));
		// A check-in whose content has no reference replaces b's outgoing list, leaving only MM.
		repository.checkInModelLowLevel(ADMIN, pair[1], dataSource(library("<books name=\"c1\"/>")), true, "none", OPTIONS);
		assertEquals(List.of(MM), outgoing(pair[1]));

		// a type referenced from the second save on is counted too
		URI x = URI.createURI("http://host/types/x.ecore"), y = URI.createURI("http://host/types/y.ecore");
		// x.ecore defines class X and data type D; the first save of y references only X.
		repository.createModelwithContent(ADMIN, x, dataSource(ecore("x", "http://host/types/x", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"X\"/><eClassifiers xsi:type=\"ecore:EDataType\" name=\"D\"/>")), true, "x", OPTIONS);
		String refToX = "<eClassifiers xsi:type=\"ecore:EClass\" name=\"Y\"><eStructuralFeatures xsi:type=\"ecore:EReference\" name=\"r\" eType=\"ecore:EClass x.ecore#//X\"/>";
		repository.createModelwithContent(ADMIN, y, dataSource(ecore("y", "http://host/types/y", refToX + "</eClassifiers>")), true, "y", OPTIONS);
		// The second save of y adds attribute d typed by D, and x's companion resource then
		// mentions EDataType, so a reference first made on a later save is recorded.
		repository.checkInModelLowLevel(ADMIN, y, dataSource(ecore("y", "http://host/types/y", refToX + "<eStructuralFeatures xsi:type=\"ecore:EAttribute\" name=\"d\" eType=\"ecore:EDataType x.ecore#//D\"/></eClassifiers>")), true, "y", OPTIONS);
		assertTrue(read("http://host/types/x.ecore.dependencies", "-1").contains("EDataType"));
	}
}
