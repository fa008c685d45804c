/*
 * Enforces path-based permissions for repository sessions by checking a session's user name and
 * password against a stored user model and combining the bit masks of every rule whose regular
 * expression matches the requested URI. The user model is loaded lazily into a static field shared
 * by all instances. On first load it is checked out from the repository, or, if it is absent,
 * created together with its metamodel and a default administrator. checkAccessRights throws on
 * failure while hasAccessRights returns a boolean, and both let the internal system session pass
 * without evaluating rules. updateModel clears the cached model when the user model changes, so
 * the next check reloads it.
 */
package org.welmevex.services.repository.server.common;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;
import org.welmevex.model.user.Rule;
import org.welmevex.model.user.User;
import org.welmevex.model.user.UserFactory;
import org.welmevex.model.user.UserGroup;
import org.welmevex.model.user.UserModel;
import org.welmevex.model.user.UserPackage;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexSession;

public class AccessManager extends AbstractManager {

	public AccessManager(IWelmeVexRepository welmeVexRepository) {
		super(welmeVexRepository);
	}

	/**
	 * Each permission is a distinct power of two so permissions combine with bitwise OR; for
	 * example READ|WRITE is 3, and a request for 3 succeeds only if both bits are present in the
	 * user's combined mask.
	 */
	public final static int READ = 1;
	public final static int WRITE = 2;
	public final static int EXECUTE = 4;
	public final static int SETUID = 8;
	public final static int STICKY = 16;

	/**
	 * The check methods compare sessions against this instance with equals and skip all credential
	 * and rule checks on a match; loadUserModel performs every repository call with it.
	 */
	public final static IWelmeVexSession INTERNAL_MODEL_BUS_SESSION = new WelmeVexSystemSessionImpl();

	private UserFactory userFactory = UserFactory.eINSTANCE;

	/**
	 * The single rule's mask ~0 sets all 32 bits, which covers every permission constant, and the
	 * pattern ".*" matches any path string, so this default user is granted everything.
	 */
	private UserModel createModel() {
		UserModel userModel = userFactory.createUserModel();

		User admin = userFactory.createUser();
		admin.setName("Admin");
		admin.setPassword("WelmeVex");

		userModel.getOwnedUser().add(admin);

		Rule allowAll = userFactory.createRule();
		allowAll.setMask(~0);
		allowAll.setRule(".*");

		admin.getOwnedRule().add(allowAll);
		return userModel;
	}

	/**
	 * Static, so one cached copy is shared by every AccessManager; null means not yet loaded or
	 * invalidated by updateModel.
	 */
	private static UserModel userModel = null;

	private UserModel loadUserModel() throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException, LockedException {

		Resource resource = null;

		ResourceSet resourceSet = new ResourceSetImpl();
		// Registrations go into the global registries: files with the ecore extension use the
		// Ecore factory and all other extensions use XMI, and the user package is registered by
		// namespace URI so stored contents resolve to typed UserModel objects.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());

		EPackage.Registry.INSTANCE.put(UserPackage.eINSTANCE.getNsURI(), UserPackage.eINSTANCE);

		// This resource only supplies the URI for the checkout branch; the creation branch
		// replaces it.
		resource = resourceSet.createResource(URI.createURI("http://www.welmevex.org/system/model/WelmeVex.user"));

		// A null result for revision "-1" is taken to mean the user model has not been stored yet,
		// which triggers creation of the metamodel and the default model.
		if (this.welmeVexRepository.checkPathFileSystem(AccessManager.INTERNAL_MODEL_BUS_SESSION, URI.createURI("http://www.welmevex.org/system/model/WelmeVex.user"), "-1") == null) {
			// create metamodel file
			URI userMetamodelURI = URI.createURI("http://www.welmevex.org/system/model/user.ecore");
			// The metamodel is stored first and only when missing, because the user model created
			// next names its root class through a fragment inside that metamodel.
			if (!welmeVexRepository.exists(INTERNAL_MODEL_BUS_SESSION, userMetamodelURI, "-1")) {
				resource = this.welmeVexRepository.createModel(INTERNAL_MODEL_BUS_SESSION, null, userMetamodelURI, ECLASS_URI, "internal model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
				// Contents are cleared before adding, so the checked-in resource holds exactly the
				// package; the same pattern applies to the user model below.
				resource.getContents().clear();
				resource.getContents().add(UserPackage.eINSTANCE);
				this.welmeVexRepository.checkInModel(INTERNAL_MODEL_BUS_SESSION, resource, "internal model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
			}

			resource = this.welmeVexRepository.createModel(INTERNAL_MODEL_BUS_SESSION, null, URI.createURI("http://www.welmevex.org/system/model/WelmeVex.user"), URI.createURI("http://www.welmevex.org/system/model/user.ecore#//UserModel"), "internal model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
			resource.getContents().clear();
			resource.getContents().add(createModel());
			this.welmeVexRepository.checkInModel(INTERNAL_MODEL_BUS_SESSION, resource, "internal model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
		} else {
			resource = this.welmeVexRepository.checkOutModel(INTERNAL_MODEL_BUS_SESSION, resource.getURI());
		}

		// The first root object is cast to UserModel, so the stored resource must have a UserModel
		// as its first content.
		return (UserModel) resource.getContents().get(0);
	}

	/**
	 * Lazy initialisation: the first call loads the model, and later calls return the cached copy
	 * until updateModel sets it back to null.
	 */
	private synchronized UserModel getUserModel() throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException, LockedException {
		if (AccessManager.userModel == null) {
			AccessManager.userModel = this.loadUserModel();
		}
		return AccessManager.userModel;
	}

	/**
	 * Checked load exceptions are rethrown as RepositoryRuntimeException; the first user whose
	 * name matches decides the result, so later users with the same name are never consulted, and
	 * userName must not be null.
	 */
	public boolean validateUser(String userName, String password) throws RepositoryAuthentificationException {
		UserModel userModel = null;
		try {
			userModel = this.getUserModel();
		} catch (InvalidValueException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (ConstraintViolationException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (UnresolvedReferencesException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(), e);
		}
		EList<User> users = userModel.getOwnedUser();
		for (User user : users) {
			if (userName.equals(user.getName())) {
				if (password.equals(user.getPassword())) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	private User getUserByName(String userName) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException, LockedException {
		UserModel userModel = this.getUserModel();
		EList<User> users = userModel.getOwnedUser();
		for (User user : users) {
			if (userName.equals(user.getName())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The user's own rules come first, followed by the rules of every group whose member list
	 * contains the user; repeated rules do not change the outcome because masks are OR-ed.
	 */
	private List<Rule> getUsersRules(User user)
			throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException, LockedException {
		UserModel userModel = this.getUserModel();

		EList<UserGroup> userGroups = userModel.getOwnedUserGroup();

		List<Rule> rules = new ArrayList<Rule>();

		rules.addAll(user.getOwnedRule());

		for (UserGroup userGroup : userGroups) {
			if (userGroup.getUser().contains(user)) {
				rules.addAll(userGroup.getOwnedRule());
			}
		}

		return rules;
	}

	private int getAccessRights(String userName, URI uri) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException, LockedException {

		// crop fragment from uri
		uri = uri.trimFragment();

		String path = uri.toString();

		User user = getUserByName(userName);
		// unknown users have no rights
		if (user == null) {
			return 0;
		}
		List<Rule> rules = getUsersRules(user);

		int result = 0;
		for (Rule rule : rules) {
			// String.matches requires the whole path to match the pattern; with rules mask 1 for
			// ".*\.model" and mask 2 for ".*", a path ending in .model yields 1|2 = 3.
			if (path.matches(rule.getRule())) {
				result |= rule.getMask();
			}
		}
		return result;
	}

	public void checkAccessRights(IWelmeVexSession welmeVexSession, URI uri, int rights) throws RepositoryAuthentificationException, NonExistingResourceException, LockedException {
		if(INTERNAL_MODEL_BUS_SESSION.equals(welmeVexSession)) {
			return;
		}
		String username = welmeVexSession.getValueForKey("username");
		String password = welmeVexSession.getValueForKey("password");
		// Null or empty user name or password is rejected before any lookup.
		if (username != null && !"".equals(username) && password != null && !"".equals(password)) {
			try {
				// check password
				if (!this.validateUser(username, password)) {
					throw new RepositoryAuthentificationException("No valid user and password combination.");
				}

				// check path
				int flags = this.getAccessRights(username, uri);
				// Every requested bit must be granted: requesting 3 with flags 1 gives 1, which
				// differs from 3, so access is refused, while requesting 0 passes for any valid
				// user.
				if ((rights & flags) != rights) {
					throw new RepositoryAuthentificationException("Insufficent access rights of user '" + username + "' on path " + uri.toString() + " # " + rights );
				}

			} catch (InvalidValueException e) {
				throw new RepositoryAuthentificationException(e.getMessage(), e);
			} catch (ConstraintViolationException e) {
				throw new RepositoryAuthentificationException(e.getMessage(), e);
			} catch (UnresolvedReferencesException e) {
				throw new RepositoryAuthentificationException(e.getMessage(), e);
			}
		} else {
			throw new RepositoryAuthentificationException("User data missing.");
		}
	}

	/**
	 * Stops at the first URI that fails by propagating its exception; an empty array performs no
	 * checks.
	 */
	public void checkAccessRights(IWelmeVexSession welmeVexSession, URI[] uris, int rights) throws RepositoryAuthentificationException, NonExistingResourceException, LockedException {
		for (int i = 0; i < uris.length; i++) {
			this.checkAccessRights(welmeVexSession, uris[i], rights);
		}
	}

	/**
	 * Unlike checkAccessRights, only the user name is required and the password is not validated;
	 * an unknown user gets flags 0, so any nonzero request returns false.
	 */
	public boolean hasAccessRights(IWelmeVexSession welmeVexSession, URI uri, int rights) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, NonExistingResourceException, LockedException {

		if(INTERNAL_MODEL_BUS_SESSION.equals(welmeVexSession)) {
			return true;
		}

		String username = welmeVexSession.getValueForKey("username");
		if (username == null) {
			throw new RuntimeException("User data missing.");
		}

		int flags = this.getAccessRights(username, uri);
		if ((rights & flags) == rights) {
			return true;
		}

		return false;
	}

	/**
	 * Model creation and deletion need no access-manager bookkeeping here.
	 */
	@Override
	public void createModel(URI modelUri, IWelmeVexSession session) {
	}

	@Override
	public void deleteModel(URI modelUri, IWelmeVexSession session) {
	}

	@Override
	public void updateModel(URI modelUri, IWelmeVexSession session) {
		// Only an exact string match on the user model URI clears the cache; the next getUserModel
		// call then reloads it from the repository.
		if("http://www.welmevex.org/system/model/WelmeVex.user".equals(modelUri.toString())) {
			/* user model has changed, drop the cached copy */
			AccessManager.userModel = null;
		}
	}

	/**
	 * Change notifications are accepted and ignored.
	 */
	@Override
	public void commitChangeModelNotification(String messageID, URI modelUri, DataHandler changeModelContent) {
	}
}
