/*
 * Stand-in for the utility library, which no registry serves: only the members this project calls.
 */
package com.alibaba.common.lang;

public class ClassLoaderUtil {
    /** Loads through the thread's context class loader, or this library's own where it has none. */
    public static Class loadClass(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        return Class.forName(className, true, loader != null ? loader : ClassLoaderUtil.class.getClassLoader());
    }

    /** Creates an instance through the public no-argument constructor. */
    public static Object newInstance(String className) throws ClassNotFoundException, ClassInstantiationException {
        Class cls = loadClass(className);

        try {
            return cls.getConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception e) {
            throw new ClassInstantiationException("Failed to instantiate class: " + className, e);
        }
    }
}
