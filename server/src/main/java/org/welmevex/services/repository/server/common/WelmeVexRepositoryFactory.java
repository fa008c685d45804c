package org.welmevex.services.repository.server.common;

import java.util.Iterator;
import java.util.List;

import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IRepositoryFactory;
import org.welmevex.services.repository.server.RepositoryFactoryFactory;

public class WelmeVexRepositoryFactory {

	public static IWelmeVexRepository createWelmeVexRepository(){
		return createWelmeVexRepository(true);
	}

	public static IWelmeVexRepository createWelmeVexRepository(boolean forceCreation){
		List<IRepositoryFactory> facs = RepositoryFactoryFactory.getInstance().getInstalledRepositoryFactories();

		IRepositoryFactory fac;
		IWelmeVexRepository welmeVexRepository;

		for (Iterator<IRepositoryFactory> iterator = facs.iterator(); iterator.hasNext();) {
			fac = (IRepositoryFactory) iterator.next();
			welmeVexRepository = fac.createWelmeVexRepository(forceCreation);
			if (welmeVexRepository != null) {
				return welmeVexRepository;
			}
		}

		return null;
	}

	private static IWelmeVexRepository defaultWelmeVexRepository;

	public static synchronized IWelmeVexRepository getDefaultWelmeVexRepository(){
		if (defaultWelmeVexRepository == null) {
			defaultWelmeVexRepository = createWelmeVexRepository();
		}
		return defaultWelmeVexRepository;
	}
}
