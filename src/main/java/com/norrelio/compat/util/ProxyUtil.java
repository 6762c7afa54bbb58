package com.norrelio.compat.util;

import java.lang.reflect.Proxy;

public class ProxyUtil {
	
	// If the object does not implement every interface, returns null, or in
	// strict mode a proxy forwarding each call to the same-named method by reflection.
	public static Object wrap(Object object, boolean strict,
			Class<?>... interfaces) {
		for (Class<?> ifc : interfaces)
			if (!ifc.isInstance(object)) {
				if (!strict)
					return null;
				// The first interface's class loader defines the proxy. Each call is matched by
				// name and parameter types on the object's runtime class, so a missing method
				// fails only when it is called.
				return Proxy.newProxyInstance(interfaces[0].getClassLoader(),
						interfaces, (proxy, method, args) -> {
							return object.getClass().getMethod(method.getName(),
									method.getParameterTypes()).invoke(object, args);
						});
			}
		return object;
	}
	
	public static Object wrap(Object object, Class<?>... interfaces) {
		return wrap(object, false, interfaces);
	}
	
}
