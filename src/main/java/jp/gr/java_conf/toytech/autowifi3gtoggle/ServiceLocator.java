/*
 * Fetches a system service through reflection. It loads android.os.ServiceManager and calls its
 * static getService with a service name to get a raw binder. It then passes that binder to the
 * static asInterface of the named stub class to get a typed proxy. Each method comes from
 * getDeclaredMethod and is made accessible, so the method must be declared on that exact class.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ServiceLocator {
    private static final Class forName(String className)
            throws ClassNotFoundException {
        return getClassLoader().loadClass(className);
    }

    private static final ClassLoader getClassLoader() {
        return ServiceLocator.class.getClassLoader();
    }

    private static final Object wrapAsInterface(Object binder, Class stubClass)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {

        // A null receiver works only because asInterface is static.
        return asInterfaceMethod(stubClass).invoke(null, binder);

    }

    /**
     * Synchronized on the class. Any failure along the chain, such as an unknown class, a missing
     * method or an exception from the invoked code, is logged and returns null.
     */
    public static final synchronized Object getService(String serviceName, String stubClassName) {
        Object service;
        try {
            service = getServiceFromManager(serviceName, stubClassName);
        } catch (Exception e) {
            Log.e("ServiceLocator", "", e);
            service = null;
        }

        return service;
    }

    private static final Method getServiceMethod(Class serviceManagerClass)
            throws NoSuchMethodException {
        return getDeclaredAccessibleMethod(serviceManagerClass, "getService",
                new Class[] { String.class });
    }

    private static final Method getDeclaredAccessibleMethod(Class targetClass, String methodName, Class[] parameterTypes)
            throws NoSuchMethodException {

        Method method = targetClass.getDeclaredMethod(methodName,
                parameterTypes);
        if (!method.isAccessible())
            method.setAccessible(true);
        return method;

    }

    private static final Class getServiceManagerClass()
            throws ClassNotFoundException {
        return getClassLoader().loadClass("android.os.ServiceManager");
    }

    private static final Object getServiceFromManager(String serviceName, String stubClassName)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {

        return wrapAsInterface(
                getServiceMethod(getServiceManagerClass()).invoke(null,
                        serviceName), forName(stubClassName));
    }

    private static final Method asInterfaceMethod(Class stubClass)
            throws NoSuchMethodException {
        return getDeclaredAccessibleMethod(stubClass, "asInterface",
                new Class[] { IBinder.class });
    }
}
