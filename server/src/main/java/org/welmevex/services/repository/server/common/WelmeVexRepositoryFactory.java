/*
 * Obtains a repository from the installed repository factories, asking each in list order and
 * returning the first non-null result, or null when none produces one.
 */
package org.welmevex.services.repository.server.common;

import java.util.Iterator;
import java.util.List;

import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IRepositoryFactory;
import org.welmevex.services.repository.server.RepositoryFactoryFactory;

public class WelmeVexRepositoryFactory {

	public static IWelmeVexRepository createWelmeVexRepository(){
		// The no-argument form always passes forceCreation as true.
		return createWelmeVexRepository(true);
	}

	public static IWelmeVexRepository createWelmeVexRepository(boolean forceCreation){
		List<IRepositoryFactory> factories = RepositoryFactoryFactory.getInstance().getInstalledRepositoryFactories();

		IRepositoryFactory factory;
		IWelmeVexRepository welmeVexRepository;

		for (Iterator<IRepositoryFactory> iterator = factories.iterator(); iterator.hasNext();) {
			factory = iterator.next();
			welmeVexRepository = factory.createWelmeVexRepository(forceCreation);
			if (welmeVexRepository != null) {
				return welmeVexRepository;
			}
		}

		return null;
	}

	private static IWelmeVexRepository defaultWelmeVexRepository;

	public static synchronized IWelmeVexRepository getDefaultWelmeVexRepository(){
		// Created once and then shared; if creation returned null, the next call tries again.
		if (defaultWelmeVexRepository == null) {
			defaultWelmeVexRepository = createWelmeVexRepository();
		}
		return defaultWelmeVexRepository;
	}
}
