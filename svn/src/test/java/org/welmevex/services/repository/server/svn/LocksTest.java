/*
 * Tests repository locks: a lock records its URL, user name and time, getLocks filters by URL
 * prefix, unlock removes only its own URL, and locks are kept in the WelmeVex.lock system model
 * that a newly created repository can check out. Each test unlocks whatever it locked, so that the
 * prefix counts in the other tests start from zero.
 */
package org.welmevex.services.repository.server.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.Test;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.model.lock.Lock;
import org.welmevex.model.lock.LockModel;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.LockInfo;
import org.welmevex.services.repository.server.common.WelmeVexRepositoryFactory;

public class LocksTest extends RepositoryTestSupport {

	private static final URI MODEL = URI.createURI("http://host/locks/a.library");

	@Test
	public void lockGetLocksUnlock() throws Exception {
		// Taken before locking, so the lock time in milliseconds must be at or after it.
		long before = System.currentTimeMillis();
		repository.lock(ADMIN, MODEL);
		URI elsewhere = URI.createURI("http://host/other/e.library");
		// A lock outside the prefix, which getLocks below must leave out; it is unlocked at the
		// end of the test.
		repository.lock(ADMIN, elsewhere);
		// only the locks below the prefix
		LockInfo[] locks = repository.getLocks(ADMIN, "http://host/locks");
		assertEquals(1, locks.length);
		assertEquals(MODEL.toString(), locks[0].url);
		assertEquals("Admin", locks[0].user);
		assertTrue(locks[0].time >= before);

		repository.unlock(ADMIN, MODEL);
		assertEquals(0, repository.getLocks(ADMIN, "http://host/locks").length);
		repository.unlock(ADMIN, elsewhere);
	}

	@Test
	public void storedLockModelLoadsBackInARepositoryOpenedAgain() throws Exception {
		URI other = URI.createURI("http://host/locks/b.library");
		repository.lock(ADMIN, other);
		// A repository created fresh from the factory reads the lock model from storage, so the
		// lock taken through repository must already be stored; the newest lock is expected last
		// in the list.
		IWelmeVexRepository reopened = WelmeVexRepositoryFactory.createWelmeVexRepository();
		Resource resource = reopened.checkOutModel(ADMIN, URI.createURI("http://www.welmevex.org/system/model/WelmeVex.lock"));
		LockModel lockModel = (LockModel) resource.getContents().get(0);
		Lock lock = lockModel.getLock().get(lockModel.getLock().size() - 1);
		assertEquals(other.toString(), lock.getUrl());
		assertEquals("Admin", lock.getUserName());
		repository.unlock(ADMIN, other);
	}

	@Test
	public void unlockKeepsOtherLocksAndLockNeedsAValidUser() throws Exception {
		URI first = URI.createURI("http://host/locks/c.library");
		URI second = URI.createURI("http://host/locks/d.library");
		repository.lock(ADMIN, first);
		repository.lock(ADMIN, second);
		repository.unlock(ADMIN, first);
		LockInfo[] locks = repository.getLocks(ADMIN, "http://host/locks");
		assertEquals(1, locks.length);
		assertEquals(second.toString(), locks[0].url);
		repository.unlock(ADMIN, second);
		try {
			// A wrong password throws RepositoryAuthentificationException, and the count below
			// shows it left no lock behind.
			repository.lock(session("Admin", "wrong"), first);
			fail();
		} catch (RepositoryAuthentificationException expected) {
		}
		assertEquals(0, repository.getLocks(ADMIN, "http://host/locks").length);
	}
}
