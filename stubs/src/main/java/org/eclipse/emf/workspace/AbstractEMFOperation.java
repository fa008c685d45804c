// Stand-in for the EMF Workspace API, written for this project (EMF Workspace is not served by
// any registry reached here). Only the members WelmeVex calls.
package org.eclipse.emf.workspace;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * An operation on an editing domain. The stand-in runs doExecute directly, without a transaction
 * and without undo recording, whatever the options say.
 */
public abstract class AbstractEMFOperation {

	public AbstractEMFOperation(TransactionalEditingDomain domain, String label, Map<?, ?> options) {
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
		return doExecute(monitor, info);
	}

	protected abstract IStatus doExecute(IProgressMonitor monitor, IAdaptable info);

}
