/*
 * Caches checked-out resources by the string form of their model URI and empties the whole cache
 * on a fixed schedule. A miss checks the model out at revision -1 through the internal session and
 * stores the result. A daemon timer clears every entry, first at construction and then once per
 * interval. Lookups and the timed clear both synchronize on the cache instance, so a flush never
 * interleaves with a lookup.
 */
package org.welmevex.services.repository.server.common;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;
import org.welmevex.services.repository.server.IWelmeVexRepository;

public class WelmeVexRepositoryCache {

	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final long DEFAULT_TIMER_INTERVAL = 1000L * 60L * 5L;
	private HashMap<String,Resource> cache;
	private IWelmeVexRepository welmeVexRepository;
	private long timerInterval = DEFAULT_TIMER_INTERVAL;
	private Timer timer;


	public WelmeVexRepositoryCache(IWelmeVexRepository welmeVexRepositoryImpl){
		this.welmeVexRepository = welmeVexRepositoryImpl;
		cache = new HashMap<String, Resource>();
		initializeTimer();
	}

	public  WelmeVexRepositoryCache(IWelmeVexRepository welmeVexRepositoryImpl,long timerInterval){
		this.welmeVexRepository = welmeVexRepositoryImpl;
		this.timerInterval = timerInterval;
		cache = new HashMap<String, Resource>();
		initializeTimer();
	}

	public  WelmeVexRepositoryCache(IWelmeVexRepository welmeVexRepositoryImpl,long timerInterval, int initialCapacity, float loadFactor) {
		this.welmeVexRepository = welmeVexRepositoryImpl;
		this.timerInterval = timerInterval;
		cache = new HashMap<String, Resource>(initialCapacity, loadFactor);
		initializeTimer();
	}

	public  WelmeVexRepositoryCache(IWelmeVexRepository welmeVexRepositoryImpl, long timerInterval,int initialCapacity) {
		this.welmeVexRepository = welmeVexRepositoryImpl;
		this.timerInterval = timerInterval;
		cache = new HashMap<String, Resource>(initialCapacity);
		initializeTimer();
	}

	public synchronized void clear(){
		this.cache.clear();
	}


	private void initializeTimer(){

		if (timer != null) {
			timer.cancel();
		}

		// A daemon thread, so the timer does not keep the JVM alive; the interval must be positive
		// or Timer.schedule throws IllegalArgumentException.
		timer = new Timer("WelmeVexCache Timer", true);

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (WelmeVexRepositoryCache.this) {
					if (!cache.isEmpty())
						cache.clear();
				}

			}
		}, 0, this.timerInterval);
	}

	public synchronized Resource getResourceForModelLocation(URI modelURI) throws UnresolvedReferencesException, NonExistingResourceException, RepositoryAuthentificationException{

		Resource resource = cache.get(modelURI.toString());
		if (resource != null) {
			return resource;
		}

		// Repository exceptions propagate before the put, so failed check-outs are never cached.
		resource = getResourceForModelLocationFromRepository(modelURI);
		cache.put(modelURI.toString(), resource);
		return resource;
	}

	private Resource getResourceForModelLocationFromRepository(URI modelURI) throws UnresolvedReferencesException, NonExistingResourceException, RepositoryAuthentificationException{
		return welmeVexRepository.checkOutModel(AccessManager.INTERNAL_MODEL_BUS_SESSION, modelURI,"-1", new HashMap<String,Object>());
	}

}
