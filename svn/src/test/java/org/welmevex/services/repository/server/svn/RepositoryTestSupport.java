package org.welmevex.services.repository.server.svn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.BeforeClass;
import org.welmevex.core.lib.util.LocationsUtil;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.model.user.Rule;
import org.welmevex.model.user.User;
import org.welmevex.model.user.UserFactory;
import org.welmevex.model.user.UserModel;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.common.AbstractWelmeVexRepository;
import org.welmevex.services.repository.server.common.WelmeVexRepositoryFactory;
import org.welmevex.services.repository.server.common.WelmeVexSystemSessionImpl;

/**
 * Opens a fresh file:// repository the way a user does: a locations file named by the system
 * property, then WelmeVexRepositoryFactory. Each test class runs in a JVM of its own (see the
 * pom), because the user and lock models are cached in static fields.
 */
public abstract class RepositoryTestSupport {

	protected static final IWelmeVexSession ADMIN = session("Admin", "WelmeVex");

	protected static File folder;

	protected static IWelmeVexRepository repository;

	/** Location and nsURI of the library metamodel that storeLibraryMetamodel puts in the repository. */
	protected static final String MM = "http://host/mm/library.ecore";

	@BeforeClass
	public static void openRepository() throws Exception {
		folder = Files.createTempDirectory("welmevex").toFile();
		writeLocations(folder, "svnRepositoryLocation=" + URI.createFileURI(new File(folder, "svn").getPath()) + "\nrepositoryLocation=http://localhost/repository\nsecureRepositoryLocation=https://localhost/repository\n");
		repository = WelmeVexRepositoryFactory.createWelmeVexRepository();
	}

	protected static void writeLocations(File folder, String content) throws Exception {
		File locations = new File(folder, "locations.properties");
		try (FileWriter writer = new FileWriter(locations)) {
			writer.write(content);
		}
		System.setProperty(LocationsUtil.LOCATIONS_FILE_PROPERTY, locations.getPath());
	}

	protected static IWelmeVexSession session(final String username, final String password) {
		return new WelmeVexSystemSessionImpl() {
			@Override
			public String getValueForKey(String key) {
				return "username".equals(key) ? username : "password".equals(key) ? password : null;
			}
		};
	}

	/** Adds a user with one rule to the stored user model and returns a session of it. */
	protected static IWelmeVexSession addUser(String name, String password, String ruleText, int mask) throws Exception {
		Resource users = repository.checkOutModel(ADMIN, URI.createURI("http://www.welmevex.org/system/model/WelmeVex.user"));
		User user = UserFactory.eINSTANCE.createUser();
		user.setName(name);
		user.setPassword(password);
		Rule rule = UserFactory.eINSTANCE.createRule();
		rule.setRule(ruleText);
		rule.setMask(mask);
		user.getOwnedRule().add(rule);
		((UserModel) users.getContents().get(0)).getOwnedUser().add(user);
		repository.checkInModel(ADMIN, users, "add " + name, new OptionsMap());
		return session(name, password);
	}

	protected static String createFile(String uri, String content) throws Exception {
		return repository.createFile(ADMIN, URI.createURI(uri), new ByteArrayInputStream(content.getBytes("UTF-8")), "create " + uri, AbstractWelmeVexRepository.getDefaultOptionsMap());
	}

	protected static String read(String uri, String revision) throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		repository.checkOutFile(ADMIN, URI.createURI(uri), revision, new HashMap<String, Object>(), content);
		return content.toString("UTF-8");
	}

	/**
	 * Stores a tiny metamodel at MM as the managers store theirs (createModel with the EClass root,
	 * then the package as its content): Library (books: containment of Book), Book (name,
	 * ref: a Book, possibly in another model).
	 */
	protected static void storeLibraryMetamodel() throws Exception {
		EcoreFactory f = EcoreFactory.eINSTANCE;
		EPackage p = f.createEPackage();
		p.setName("library");
		p.setNsPrefix("library");
		p.setNsURI(MM);
		EClass book = f.createEClass();
		book.setName("Book");
		EAttribute name = f.createEAttribute();
		name.setName("name");
		name.setEType(EcorePackage.Literals.ESTRING);
		EReference ref = f.createEReference();
		ref.setName("ref");
		ref.setEType(book);
		book.getEStructuralFeatures().add(name);
		book.getEStructuralFeatures().add(ref);
		EClass library = f.createEClass();
		library.setName("Library");
		EReference books = f.createEReference();
		books.setName("books");
		books.setEType(book);
		books.setContainment(true);
		books.setUpperBound(-1);
		library.getEStructuralFeatures().add(books);
		p.getEClassifiers().add(library);
		p.getEClassifiers().add(book);
		Resource r = repository.createModel(ADMIN, null, URI.createURI(MM), URI.createURI("http://www.eclipse.org/emf/2002/Ecore#//EClass"), "metamodel", AbstractWelmeVexRepository.getDefaultOptionsMap());
		r.getContents().clear();
		r.getContents().add(p);
		repository.checkInModel(ADMIN, r, "metamodel", AbstractWelmeVexRepository.getDefaultOptionsMap());
	}

	/** XMI of a Library of the MM metamodel holding the given books, e.g. {@code <books name="b1"/>}. */
	protected static String library(String books) {
		return "<?xml version=\"1.0\" encoding=\"ASCII\"?>\n<library:Library xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:library=\"" + MM + "\">" + books + "</library:Library>";
	}

	/** Stores folder/a.library (books b1, b2) and folder/b.library, b referencing a's first book. */
	protected static URI[] storePair(String folder, boolean enableDependencies) throws Exception {
		URI a = URI.createURI("http://host/" + folder + "/a.library");
		URI b = URI.createURI("http://host/" + folder + "/b.library");
		repository.createModelwithContent(ADMIN, a, dataSource(library("<books name=\"b1\"/><books name=\"b2\"/>")), enableDependencies, "a", AbstractWelmeVexRepository.getDefaultOptionsMap());
		repository.createModelwithContent(ADMIN, b, dataSource(library("<books name=\"c1\" ref=\"a.library#//@books.0\"/>")), enableDependencies, "b", AbstractWelmeVexRepository.getDefaultOptionsMap());
		return new URI[] { a, b };
	}

	protected static DataSource dataSource(String content) throws Exception {
		File file = File.createTempFile("model", ".xmi", folder);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return new FileDataSource(file);
	}

	/** XMI of an Ecore package, e.g. {@code ecore("p", "http://p", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"A\"/>")}. */
	protected static String ecore(String name, String nsURI, String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" name=\"" + name + "\" nsURI=\"" + nsURI + "\" nsPrefix=\"" + name + "\">" + content + "</ecore:EPackage>";
	}
}
