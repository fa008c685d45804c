package org.welmevex.services.repository.server;

import javax.activation.DataHandler;

import org.eclipse.emf.common.util.URI;

/**
 * Told by the repository about the models it creates, updates and deletes and about the change
 * models committed to it.
 */
public interface IWelmeVexRepositoryListener
{

	public void createModel(URI modelUri, IWelmeVexSession session);

	public void updateModel(URI modelUri, IWelmeVexSession session);

	public void deleteModel(URI modelUri, IWelmeVexSession session);

	public void commitChangeModelNotification(String messageID, URI modelUri, DataHandler changeModelContent);

}
