/*
 * Keeps repository-wide resource locks in a single EMF lock model that is stored in the repository
 * itself, and answers lock queries from it. getLockModel loads that model lazily, creating both
 * its metamodel and an empty instance on first use, and caches it in a static field shared by all
 * instances. lock and unlock edit the cached model and check the whole resource back in through
 * the internal session. Queries copy Lock entries into LockInfo objects, and
 * checkCompletlyAccessibleForUser builds on the prefix-matching query. As a repository listener,
 * an update to the lock model's URI drops the cache so the next call reloads it.
 */
package org.welmevex.services.repository.server.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;
import org.welmevex.model.lock.Lock;
import org.welmevex.model.lock.LockFactory;
import org.welmevex.model.lock.LockModel;
import org.welmevex.model.lock.LockPackage;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexRepositoryListener;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.LockInfo;
import org.welmevex.services.repository.server.WelmeVexNodeKind;

public class LockManager extends AbstractManager implements IWelmeVexRepositoryListener {

	public LockManager(IWelmeVexRepository welmeVexRepository) {
		super(welmeVexRepository);
	}

	private final  LockFactory lockFactory = LockFactory.eINSTANCE;

	/**
	 * Shared across all LockManager instances; null means the model is not loaded yet or was
	 * invalidated by updateModel.
	 */
	private static LockModel lockModel = null;

	private LockModel createModel()  {

		return lockFactory.createLockModel();
	}

	/**
	 * Registers the Ecore and catch-all XMI resource factories and the lock package before
	 * touching the repository, so the stored lock resources can be parsed into typed Lock objects.
	 */
	private LockModel loadLockModel() throws RepositoryAuthentificationException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, LockedException {

		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put(
				"ecore", new EcoreResourceFactoryImpl());
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put(
				"*", new XMIResourceFactoryImpl());

		EPackage.Registry.INSTANCE.put(LockPackage.eINSTANCE.getNsURI(), LockPackage.eINSTANCE);

		URI lockMMURI = URI.createURI("http://www.welmevex.org/system/model/lock.ecore");
		URI welmeVexLockURI = URI.createURI("http://www.welmevex.org/system/model/WelmeVex.lock");

		// A null node kind at revision -1 means the lock model has never been stored, which
		// triggers first-time creation of both resources.
		WelmeVexNodeKind nodeKind = welmeVexRepository.checkPathFileSystem(AccessManager.INTERNAL_MODEL_BUS_SESSION, welmeVexLockURI, "-1");
		boolean lockModelExists = (nodeKind != null);
		Resource resource;
		if (!lockModelExists) {
			/*
			 * Is the lock model existing?
			 * If no, so we have to create it!
			 */
			Resource lockResource = welmeVexRepository.createModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, null, lockMMURI, ECLASS_URI, "internal model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
			// The metamodel resource is emptied and given the LockPackage itself, so the instance
			// model created next can be typed by lockMMURI with the //LockModel fragment.
			lockResource.getContents().clear();
			lockResource.getContents().add(LockPackage.eINSTANCE);
			welmeVexRepository.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, lockResource, "internal model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());


			resource = welmeVexRepository.createModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, null, welmeVexLockURI, lockMMURI.appendFragment("//LockModel"), "internal model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
			// Starts the instance model with one empty LockModel root and checks it in, so later
			// check-outs find it.
			resource.getContents().clear();
			resource.getContents().add(createModel());
			welmeVexRepository.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, resource, "internal model creation", AbstractWelmeVexRepository.getDefaultOptionsMap());
		} else {
			resource = welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, welmeVexLockURI);
		}

		// Both branches yield a resource whose first root is the LockModel; an empty resource here
		// would make get(0) throw IndexOutOfBoundsException.
		return (LockModel) resource.getContents().get(0);
	}


	/**
	 * Synchronized so concurrent first calls on the same instance load only once; the result is
	 * kept until updateModel clears it.
	 */
	synchronized private LockModel getLockModel() throws RepositoryAuthentificationException, NonExistingResourceException, InvalidValueException, ConstraintViolationException, UnresolvedReferencesException, LockedException {
		if (lockModel == null) {
			lockModel = loadLockModel();
		}

		return lockModel;
	}

	public void lock(URI uri, String username) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, LockedException, UnresolvedReferencesException  {
		LockModel lockModel;
		// Failures while loading the lock model are rethrown unchecked as
		// RepositoryRuntimeException; only RepositoryAuthentificationException passes through as
		// is, and the other declared exceptions come from the check-in below.
		try {
			lockModel = getLockModel();
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (InvalidValueException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (ConstraintViolationException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (UnresolvedReferencesException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		}
		// There is no duplicate check: locking the same URI twice stores two entries, which a
		// single unlock of that URI then removes together.
		Lock lock = lockFactory.createLock();

		lock.setUrl(uri.toString());
		lock.setUserName(username);
		lock.setTime(System.currentTimeMillis());

		lockModel.getLock().add(lock);

		// Each lock is persisted at once by checking in the whole lock resource.
		welmeVexRepository.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, lockModel.eResource(), "internal update", AbstractWelmeVexRepository.getDefaultOptionsMap());
	}

	public void unlock(URI uri, String username) throws RepositoryAuthentificationException, InvalidValueException, ConstraintViolationException, LockedException, UnresolvedReferencesException {
		LockModel lockModel;
		try {
			lockModel = getLockModel();
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (InvalidValueException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (ConstraintViolationException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (UnresolvedReferencesException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		}

		List<Lock> locks = lockModel.getLock();
		boolean changed = false;
		// Scans every entry instead of stopping at the first match, so all duplicates of the URI
		// go; a null uri removes nothing.
		for (Iterator<Lock> iterator = locks.iterator(); iterator.hasNext();) {
			Lock currentLock = iterator.next();

			/*
			 * Locks are removed by URL only; the user name is not checked.
			 */
			if (uri != null && uri.toString().equals(currentLock.getUrl())) {
				iterator.remove();
				changed = true;
			}
		}// end for

		// Checks in only when something was removed, so unlocking a URI that holds no lock leaves
		// the repository untouched.
		if (changed)
			welmeVexRepository.checkInModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, lockModel.eResource(), "internal update", AbstractWelmeVexRepository.getDefaultOptionsMap());
	}

	public LockInfo[] getLockInfos() throws RepositoryAuthentificationException {
		LockModel lockModel;
		try {
			lockModel = getLockModel();
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (InvalidValueException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (ConstraintViolationException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (UnresolvedReferencesException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		}

		List<Lock> locks = lockModel.getLock();
		// A snapshot of every lock in model order; an empty model yields an empty array.
		LockInfo[] lockInfos = new LockInfo[locks.size()];

		int i = 0;
		for (Lock currentLock : locks) {
			lockInfos[i] = new LockInfo();
			lockInfos[i].time = currentLock.getTime();
			lockInfos[i].url = currentLock.getUrl();
			lockInfos[i].user = currentLock.getUserName();
			i++;
		}

		return lockInfos;
	}

	// FIXME Better name...
	public LockInfo[] getLockInfosFor(URI url) throws RepositoryAuthentificationException {
		LockModel lockModel;
		try {
			lockModel = getLockModel();
		} catch (NonExistingResourceException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (InvalidValueException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (ConstraintViolationException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (UnresolvedReferencesException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		} catch (LockedException e) {
			throw new RepositoryRuntimeException(e.getMessage(),e);
		}

		List<Lock> locks = lockModel.getLock();
		List<LockInfo> lockInfos = new ArrayList<LockInfo>();

		for (Lock currentLock : locks) {


			if (url.toString().startsWith(currentLock.getUrl())) {
				LockInfo lockInfo = new LockInfo();
				lockInfo.time = currentLock.getTime();
				lockInfo.url = currentLock.getUrl();
				lockInfo.user = currentLock.getUserName();
				lockInfos.add(lockInfo);
			}
		}

		return lockInfos.toArray(new LockInfo[lockInfos.size()]);
	}

	/*
	 * Also here: better name please.
	 */
	public boolean checkCompletlyAccessibleForUser(URI url, String user) throws RepositoryAuthentificationException {
		// Returns false as soon as a covering lock belongs to another user; with no covering
		// locks, or only the user's own, the resource counts as accessible. user must be non-null
		// whenever a lock matches, since equals is called on it.
		LockInfo[] lockInfos = getLockInfosFor(url);
		for (LockInfo lockInfo : lockInfos) {
            if (user.equals(lockInfo.user)) {
                continue;
            } else {
                if (!user.equals(lockInfo.user)) {
                    return false;
                }
            }

		}

		return true;
	}





	/**
	 * Creation and deletion events need no action here; only updates of the lock model matter.
	 */
	public void createModel(URI modelURI, IWelmeVexSession session) {

	}

	public void deleteModel(URI model, IWelmeVexSession session) {

	}

	public void updateModel(URI modelURI, IWelmeVexSession session) {
		if ("http://www.welmevex.org/system/model/WelmeVex.lock"
				.equals(modelURI.toString())) {
			// Dropping the cached model forces the next getLockModel call to check the stored
			// version out again.
			lockModel = null;
		}
	}

	public void commitChangeModelNotification(String userID, URI modelURL,
			DataHandler body) {

	}

}
