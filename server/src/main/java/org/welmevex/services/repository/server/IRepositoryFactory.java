package org.welmevex.services.repository.server;

/**
 * Creates a repository of one kind. Implementations are installed as services of this interface
 * (META-INF/services) and found by {@link RepositoryFactoryFactory}.
 */
public interface IRepositoryFactory
{

	/**
	 * Returns null when this kind of repository is not configured.
	 */
	public IWelmeVexRepository createWelmeVexRepository(boolean forceCreation);

}
