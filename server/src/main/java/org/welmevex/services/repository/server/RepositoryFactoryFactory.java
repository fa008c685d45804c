package org.welmevex.services.repository.server;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class RepositoryFactoryFactory
{

	private static RepositoryFactoryFactory _instance;

	private RepositoryFactoryFactory()
	{
	}

	public synchronized static RepositoryFactoryFactory getInstance()
	{
		if (_instance == null)
		{
			_instance = new RepositoryFactoryFactory();
		}
		return _instance;
	}

	/**
	 * The factories named in META-INF/services/org.welmevex.services.repository.server.IRepositoryFactory
	 * on the class path, in class path order, each created anew on every call.
	 */
	public List<IRepositoryFactory> getInstalledRepositoryFactories()
	{
		List<IRepositoryFactory> factories = new ArrayList<IRepositoryFactory>();
		for (IRepositoryFactory factory : ServiceLoader.load(IRepositoryFactory.class))
		{
			factories.add(factory);
		}
		return factories;
	}

}
