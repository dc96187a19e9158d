/*
 * Stand-in for the utility library, which no registry serves: only the members this project calls.
 */
package com.alibaba.common.lang;

import java.util.ArrayList;
import java.util.List;

public class ClassUtil {
    /** The class name without its package, as in "FreeMarkerService". */
    public static String getShortClassName(Class cls) {
        String name = cls.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** Superclasses from the nearest up to java.lang.Object. */
    public static List getSuperclasses(Class cls) {
        List superclasses = new ArrayList();

        for (Class superclass = cls.getSuperclass(); superclass != null; superclass = superclass.getSuperclass()) {
            superclasses.add(superclass);
        }

        return superclasses;
    }

    /** Every interface the class implements, inherited and super-interfaces included, each once. */
    public static List getInterfaces(Class cls) {
        List interfaces = new ArrayList();

        for (; cls != null; cls = cls.getSuperclass()) {
            addInterfaces(interfaces, cls.getInterfaces());
        }

        return interfaces;
    }

    private static void addInterfaces(List interfaces, Class[] classes) {
        for (int i = 0; i < classes.length; i++) {
            if (!interfaces.contains(classes[i])) {
                interfaces.add(classes[i]);
                addInterfaces(interfaces, classes[i].getInterfaces());
            }
        }
    }
}
