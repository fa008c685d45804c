/*
 * Turns the configured SVN location into an IWelmeVexRepository backed by SVNKit. A null location
 * or a configuration error yields null. A file URI opens a local repository with no credentials,
 * while any other URI opens a remote one with the configured user name and password. The root is
 * probed at once. If that probe fails and forceCreation is set, a missing local repository is
 * created; otherwise the failure surfaces as a RepositoryRuntimeException. A synchronized static
 * accessor lazily builds and caches a default instance with forceCreation enabled.
 */
package org.welmevex.services.repository.server.svn;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.welmevex.core.lib.configuration.WelmeVexException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IRepositoryFactory;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class WelmeVexSVNRepositoryFactory implements IRepositoryFactory {

	@Override
	public IWelmeVexRepository createWelmeVexRepository(boolean forceCreation) {
		URI repositoryURI = null;
		String svnUsername = null;
		String svnPassword = null;
		try {
			String svnLocation = WelmeVexSVNRepositoryConfig
					.getSvnRepositoryLocation();
			// No configured location means no repository, not an error.
			if (svnLocation == null) {
				return null;
			}
			repositoryURI = URI.createURI(svnLocation);
			svnUsername = WelmeVexSVNRepositoryConfig.getSvnUserName();
			svnPassword = WelmeVexSVNRepositoryConfig.getSvnPassword();

		} catch (WelmeVexException e) {
			// Configuration failures are printed and reported to the caller as null rather than
			// thrown.
			e.printStackTrace();
			return null;
		}
		SVNRepository repository = null;
		// Must precede SVNRepositoryFactory.create, which can only open URLs whose scheme has a
		// registered factory.
		WelmeVexSVNRepositoryConfig.setupRepository();
		boolean isLocalRespository = repositoryURI.isFile();
		File localRepository = null;
		if (isLocalRespository) {
			localRepository = new File(repositoryURI.toFileString());
		}
		ISVNAuthenticationManager svnAuthManager = null;
		BasicAuthenticationManager manager;
		if (isLocalRespository) {
			// A local filesystem repository needs no login, so an empty authentication list is
			// used.
			manager = new BasicAuthenticationManager(
					new SVNAuthentication[] {});
		} else {
			manager = new BasicAuthenticationManager(svnUsername, svnPassword);
		}
		try {
			if (isLocalRespository) {
				repository = SVNRepositoryFactory.create(SVNURL
						.fromFile(localRepository));
			} else {
				repository = SVNRepositoryFactory
						.create(SVNURL.parseURIEncoded(repositoryURI.toString()));
			}
			repository.setAuthenticationManager(manager);
			// Checking the root at revision -1 (HEAD) forces real access now, so an unreachable or
			// nonexistent repository raises SVNException here rather than on first use.
			repository.checkPath("/", -1L);
			return new SVNWelmeVexRepository(repository);
		} catch (SVNException e) {
			try {
				// a missing local repository is created on demand
				if (forceCreation && localRepository != null) {
					// Only reached for file URIs, since localRepository stays null for remote
					// locations; the new repository's file URL is then opened as usual.
					SVNURL repositoryUrl = SVNRepositoryFactory
							.createLocalRepository(localRepository, true, false);
					repository = SVNRepositoryFactory.create(repositoryUrl);
					repository.setAuthenticationManager(manager);
					return new SVNWelmeVexRepository(repository);
				}
				// Remote failures, and local ones without forceCreation, end here wrapped with the
				// location.
				throw new RepositoryRuntimeException(
						"error while creating an SVNRepository for location '" + repositoryURI.toString() + "'",
						e);
			} catch (SVNException ee) {
				throw new RepositoryRuntimeException(
						"error while creating an SVNRepository for location '" + repositoryURI.toString() + "'",
						ee);
			}
		}
	}

	private static IWelmeVexRepository defaultWelmeVexRepository;

	public static synchronized IWelmeVexRepository getDefaultWelmeVexRepository() {
		if (defaultWelmeVexRepository == null) {
			// If creation returns null, the field stays null and the next call tries again.
			defaultWelmeVexRepository = new WelmeVexSVNRepositoryFactory().createWelmeVexRepository(true);
		}
		return defaultWelmeVexRepository;
	}

}
