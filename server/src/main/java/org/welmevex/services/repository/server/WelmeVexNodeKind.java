/*
 * Kind of a repository node, as returned by getKind and checkPath.
 */
package org.welmevex.services.repository.server;

public enum WelmeVexNodeKind
{
	DIR, FILE, NONE, UNKNOWN
}
