package org.welmevex.services.repository.server.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * {@link InvocationHandler} to implement dynamic {@link org.eclipse.emf.ecore.EFactory}.
 */
public class DynamicEFactoryInvocationHandler implements InvocationHandler {

	private String value;

	/**
	 * Constructs new object with given string representation.
	 *
	 * @param value string representation of the object
	 */
	public DynamicEFactoryInvocationHandler(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Equality compares the stored string, either with another proxy using this handler or
	 * directly with the argument, so a proxy equals a String of the same value. toString returns
	 * it and hashCode its hash code; every other method returns null.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if ("equals".equals(name)) {
			Object arg = args[0];
			if ((arg instanceof Proxy) && (Proxy.getInvocationHandler(arg) instanceof DynamicEFactoryInvocationHandler)) {
				return getValue().equals(((DynamicEFactoryInvocationHandler) Proxy.getInvocationHandler(arg)).getValue());
			} else {
				return getValue().equals(args[0]);
			}
		} else if ("toString".equals(name)) {
			return getValue();
		} else if ("hashCode".equals(name)) {
			return getValue().hashCode();
		} else {
			return null;
		}
	}

}
