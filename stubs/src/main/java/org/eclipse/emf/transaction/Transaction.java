// Stand-in for the EMF Transaction API, written for this project (EMF Transaction is not served
// by any registry reached here). Only the members WelmeVex calls.
package org.eclipse.emf.transaction;

/**
 * Names of the transaction options. The stand-in runs no transactions, so they are only keys.
 */
public interface Transaction {

	String OPTION_NO_UNDO = "no_undo";

	String OPTION_UNPROTECTED = "unprotected";

}
