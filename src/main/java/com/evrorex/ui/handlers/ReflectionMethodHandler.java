/*
 * Callback that answers each call made on a proxy built by ReflectionFactory.implementInterface.
 */
package com.evrorex.ui.handlers;

import java.lang.reflect.Method;

public interface ReflectionMethodHandler {
	
	public Object handle(Object proxy, Method method, Object[] args);
	
}
