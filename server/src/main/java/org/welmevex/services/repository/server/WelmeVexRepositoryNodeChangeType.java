/*
 * Change made to one path in a log entry, as returned by getAction.
 */
package org.welmevex.services.repository.server;

public enum WelmeVexRepositoryNodeChangeType
{
	NONE, ADDED, DELETED, MODIFIED, REPLACED
}
