package org.welmevex.services.repository.server.common;

import org.eclipse.emf.common.util.URI;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexRepositoryListener;

/**
 * Base of the repository's managers: holds the repository and registers the manager as one of
 * its listeners, so that the manager drops its cached model when the repository changes it.
 */
public abstract class AbstractManager implements IWelmeVexRepositoryListener {

	/**
	 * Root element of a metamodel stored in the repository.
	 */
	protected static final URI ECLASS_URI = URI.createURI("http://www.eclipse.org/emf/2002/Ecore#//EClass");

	protected IWelmeVexRepository welmeVexRepository;

	public AbstractManager(IWelmeVexRepository welmeVexRepository) {
		this.welmeVexRepository = welmeVexRepository;
		welmeVexRepository.addWelmeVexRepositoryListener(this);
	}
}
