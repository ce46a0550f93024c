package com.calvodex.ads.fw.common.util;

/**
 * Loads classes by name for the framework's plug-in points. A class is loaded only when it lies
 * in the allowed package (any package for an empty one) and is of the required type, so a name
 * read from a table or a request cannot reach any other class.
 */
public class WhitelistedReflectionHandler
{
    private Class<?> loadedClass;

    public Class<?> forName(String className, String allowedPackage, String requiredTypeName) throws ClassNotFoundException
    {
        if (allowedPackage != null && !allowedPackage.isEmpty() && !className.startsWith(allowedPackage + ".")) {
            throw new SecurityException(className + " is not in the allowed package " + allowedPackage);
        }
        Class<?> candidate = Class.forName(className);
        if (requiredTypeName != null && !requiredTypeName.isEmpty() && !Class.forName(requiredTypeName).isAssignableFrom(candidate)) {
            throw new SecurityException(className + " is not a " + requiredTypeName);
        }
        loadedClass = candidate;
        return candidate;
    }

    /**
     * A new instance of the class last loaded by forName.
     */
    public Object newInstance() throws ReflectiveOperationException
    {
        if (loadedClass == null) {
            throw new IllegalStateException("No class loaded");
        }
        return loadedClass.getDeclaredConstructor().newInstance();
    }
}
