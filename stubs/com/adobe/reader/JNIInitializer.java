/*
 * Stand-in for the PDF engine's native-library loader, which does not ship with this build. The
 * stand-in engine is plain Java, so there is no native library to load and initialisation always
 * succeeds.
 */
package com.adobe.reader;

public class JNIInitializer
{
    private static boolean _initialized = false;

    /**
     * @param soPath where the engine's native library would be; not needed by the stand-in
     * @return whether the engine can be used
     */
    public static synchronized boolean ensureInit(String soPath)
    {
        _initialized = true;
        return _initialized;
    }
}
