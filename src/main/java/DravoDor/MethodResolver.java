package DravoDor;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * This class finds properly formed public method by name and number of arguments
 * in a target class. 
 */
class MethodResolver {

    public Class targetClass;
    private Hashtable methodCache = null;

    /**
     * Returns the first public method with this name and a matching argument count, or null.
     */
    public Method findMethod(String methodName, String[] args) {

        if (methodCache == null)
            methodCache = new Hashtable();

        if (targetClass == null)
            return null;

        // Key is name and count, e.g. "run:2", so overloads with the same count share one entry.
        String methodSig = methodName + ":" + args.length;

        if (methodCache.containsKey(methodSig))
            return (Method) methodCache.get(methodSig);

        // getMethods has no fixed order, so with several matches which one wins is not fixed.
        Method mtd[] = targetClass.getMethods();
        int numargs = 0;
        for (int i = 0; i < mtd.length; i++) {
            Method current = mtd[i];

            if (current.getName().equals(methodName)) {

                Class paramTypes[] = current.getParameterTypes();
                numargs = paramTypes.length;

                // a leading Request parameter is not counted as an argument
                if (paramTypes.length >= 1 && paramTypes[0].equals(Request.class))
                    numargs--;

                // Misses are not cached, so an unknown name rescans on every call.
                if (numargs == args.length) {
                    methodCache.put(methodSig, current);
                    return current;
                }
            }
        }

        return null;
    }
}
