package org.welmevex.services.repository.server;

/**
 * One lock held on a model.
 */
public class LockInfo
{

	/**
	 * When the lock was taken, in milliseconds since 1970.
	 */
	public long time;

	public String url;

	public String user;

}
