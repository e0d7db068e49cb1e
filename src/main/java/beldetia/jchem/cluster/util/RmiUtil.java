/*
 * Static helpers for RMI code: one lazily built, shared interruptible socket factory and a debug
 * dump of an object's class hierarchy through Trace.
 */
package beldetia.jchem.cluster.util;

import java.rmi.server.RMISocketFactory;

import org.neilja.net.interruptiblermi.InterruptibleRMISocketFactory;

/**
 * Utility routines available to other classes in the package
 */
public class RmiUtil {
    /**
     * Shared instance, built on first request; the synchronized getter keeps concurrent first
     * calls from creating two.
     */
    private static RMISocketFactory interruptibleRMISocketFactory;

    private RmiUtil() {
    }

    // Lazily creates the shared interruptible socket factory.
    public static synchronized RMISocketFactory getInterruptibleRMISocketFactory() {
        if (interruptibleRMISocketFactory == null) {
            interruptibleRMISocketFactory = new InterruptibleRMISocketFactory();
        }
        return interruptibleRMISocketFactory;
    }

    /**
     * Logs the runtime class name, then the interfaces that class itself declares (getInterfaces
     * leaves out those declared only by superclasses), then each superclass up to
     * java.lang.Object; a null argument fails with NullPointerException.
     */
    public static void describeObject(Object obj) throws Exception {
        Class clazz = obj.getClass();
        Trace.debug(clazz.getName());
        Trace.debug("Implemented interfaces: ");
        Class[] interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class ifClazz = interfaces[i];
            Trace.debug(ifClazz.getName());
        }
        Trace.debug("Superclasses: ");
        Class superClass = clazz.getSuperclass();
        while (superClass != null) {
            Trace.debug(superClass.getName());
            superClass = superClass.getSuperclass();
        }
    }


}
