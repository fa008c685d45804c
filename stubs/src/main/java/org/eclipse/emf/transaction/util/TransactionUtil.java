// Stand-in for the EMF Transaction API, written for this project (EMF Transaction is not served
// by any registry reached here). Only the members WelmeVex calls.
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.ecore.resource.Resource;

public class TransactionUtil {

	/**
	 * The stand-in domain does not bind resources to itself, so there is nothing to release.
	 */
	public static void disconnectFromEditingDomain(Resource resource) {
	}

}
