/*
 * Session identity for system-internal work: it gets a random UUID id at construction, answers
 * "System" for every key, ignores property updates and throws a RuntimeException when asked for
 * its properties, while id and context are plain settable values.
 */
package org.welmevex.services.repository.server.common;

import java.util.Collection;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.welmevex.services.repository.server.IWelmeVexProperty;
import org.welmevex.services.repository.server.IWelmeVexSession;

public class WelmeVexSystemSessionImpl implements IWelmeVexSession {

	private String id = EcoreUtil.generateUUID();
	private IWelmeVexSession context;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public IWelmeVexSession getContext() {
		return context;
	}

	public void setContext(IWelmeVexSession context) {
		this.context = context;
	}

	public String getValueForKey(String key) {
		return "System";
	}

	public Collection<IWelmeVexProperty> getProperties() {
		throw new RuntimeException("NYI");
	}

	public void setProperties(Collection<IWelmeVexProperty> properties) {
	}

}
