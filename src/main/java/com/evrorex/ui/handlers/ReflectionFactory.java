/*
 * Creates objects, calls methods, reads static fields and looks up enum constants by class and
 * member name at run time, and builds dynamic proxies that forward interface calls to a
 * ReflectionMethodHandler. Lookups go through commons-lang3 reflection helpers, which pick an
 * accessible member compatible with the runtime classes of the arguments. Checked reflection
 * failures are logged and turned into a null result, so callers must treat null as "not
 * available"; a null argument also yields null without any lookup.
 */
package com.evrorex.ui.handlers;

import android.util.Log;

import com.evrorex.service.util.LogHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public class ReflectionFactory {
	
	/**
	 * The constructor is chosen from the arguments' runtime classes, so a String and an Integer
	 * look for a constructor accepting (String, Integer) or compatible wider types; a null
	 * argument has no class and makes the method return null at once.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object create(String className, Object... params) {
		Object ret = null;
		try {
		    Class<?> c = Class.forName(className);
		    final Class[] paramClass = new Class[params.length];
		    for(int i = 0; i < params.length; i++) {
		    	if(params[i] == null) {
		    		return null;
		    	} else {
		    		paramClass[i] = params[i].getClass();
		    	}
		    }
		    
		    final Constructor<?> constructor = ConstructorUtils.getMatchingAccessibleConstructor((Class)c, paramClass);
		    if(constructor == null) {
		    	Log.e("ReflectionFactory", className + ": no matching constructor");
		    	return null;
		    }
		    // An exception thrown by the constructor itself arrives wrapped in
		    // InvocationTargetException and is only logged, leaving ret null.
		    ret = constructor.newInstance(params);
		    		
		} catch (final ClassNotFoundException ex) {
			Log.e("ReflectionFactory", className + ": " + ex.getMessage());
		} catch (final InvocationTargetException ex) {
		    Log.e("ReflectionFactory", className + ": " + ex.getMessage());
		} catch (final IllegalAccessException ex) {
		    Log.e("ReflectionFactory", className + ": " + ex.getMessage());
		} catch (final InstantiationException ex) {
		    Log.e("ReflectionFactory", className + ": " + ex.getMessage());
		}
		
		return ret;
	}


	/**
	 * Matches the same way as create, but against the instance's class; a method that is not found
	 * and a method that returns void both give null, so callers cannot tell them apart.
	 */
	@SuppressWarnings("rawtypes")
	public static Object call(Object instance, String method, Object... params) {
		Object ret = null;
		try {
			Class c = instance.getClass();
			Class[] paramClass = new Class[params.length];
		    for(int i = 0; i < params.length; i++) {
		    	if(params[i] == null) {
		    		return null;
		    	} else {
		    		paramClass[i] = params[i].getClass();
		    	}
		    }
		    Method m = MethodUtils.getMatchingAccessibleMethod(c, method, paramClass);
		    ret = m == null ? null : m.invoke(instance, params);
		    
		} catch (final InvocationTargetException ex) {
		    Log.e("ReflectionFactory", String.valueOf(instance.getClass()) + "." + method + ": " + ex.getMessage());
		} catch (final IllegalAccessException ex) {
			Log.e("ReflectionFactory", String.valueOf(instance.getClass()) + "." + method + ": " + ex.getMessage());
		}
		
		return ret;
	}


	/**
	 * Lets the caller name the parameter type, so a null param or a value whose runtime class is
	 * narrower than the wanted signature can still match; c.cast throws ClassCastException if
	 * param is not of type c.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object call(Object instance, String method, Class c, Object param) {
		Object ret = null;
		try {
			Class c2 = instance.getClass();
			Class[] paramClass = { c };
			Method m = MethodUtils.getMatchingAccessibleMethod(c2, method, paramClass);
			ret = m == null ? null : m.invoke(instance, new Object[] { c.cast(param) });
		} catch (final InvocationTargetException ex) {
			Log.e("ReflectionFactory", String.valueOf(instance.getClass()) + "." + method + ": " + ex.getMessage());
		} catch (final IllegalAccessException ex) {
			Log.e("ReflectionFactory", String.valueOf(instance.getClass()) + "." + method + ": " + ex.getMessage());
		}
		return ret;
	}	
	
	
	/**
	 * Reads a static field by name; a missing class or an inaccessible field is logged and gives
	 * null.
	 */
	public static Object field(String className, String fieldName) {
		Object ret = null;
		try {
			ret = FieldUtils.readStaticField(Class.forName(className), fieldName);
		} catch (ClassNotFoundException e) {
			Log.e("ReflectionFactory", className + "." + fieldName + ": " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e("ReflectionFactory", className + "." + fieldName + ": " + e.getMessage());
	    }
		return ret;
	}


	/**
	 * Returns the named constant of the enum class, or null when the name matches no constant or
	 * the class cannot be found.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object enumVal(String className, String enumValue) {
		Enum ret = null;
		try {
			Class<?> c = Class.forName(className);
			Class<? extends Enum> ce = (Class<Enum>) c;
			ret = EnumUtils.getEnum(ce, enumValue);
		} catch (final ClassNotFoundException ex) {
			Log.e("ReflectionFactory", className + "." + enumValue + ": " + ex.getMessage());
		}
		return ret;
	}	
	
	
	/**
	 * The proxy implements only the named interface and is loaded through that interface's own
	 * class loader; every call on it, including Object methods such as toString, goes to
	 * methodHandler with the proxy, method and arguments, and a null handler makes each call
	 * return null. Returns null when the interface class cannot be found.
	 */
	public static Object implementInterface(String interfaceName, final ReflectionMethodHandler methodHandler) {

		Class<?> interfaceObj = null;

		try {
			interfaceObj = Class.forName(interfaceName);
		} catch (ClassNotFoundException e1) {
			LogHelper.logException(e1);
		}

		return (interfaceObj == null ? null : Proxy.newProxyInstance(interfaceObj.getClassLoader(), new Class[] {interfaceObj}, 
			new InvocationHandler() {
				
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					return methodHandler != null ? methodHandler.handle(proxy, method, args) : null;
				}
		
		}));
		
	}


}
