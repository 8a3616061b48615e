package com.quadarix.core;

import android.util.Log;

import java.util.HashMap;

abstract class SharedLibraryLoader {
    /**
     * Only successful loads are recorded, so a failed library is tried again on the next call.
     */
    private static HashMap loadedLibraries;

     /**
     * Marks the QuadaRix library "micommon" loaded: it is the Java package
     * com.mapspeople.micommon, which has no native part to load.
     */
    static synchronized void loadDefaultLibrary() {
        if( loadedLibraries == null)
            loadedLibraries = new HashMap<>(1);
        loadedLibraries.put("micommon", true);
    }

    /**
     * Loads a shared library, unless it has already been loaded.
     */
    static void loadLibrary(String libName) {

        if( loadedLibraries == null)
            loadedLibraries = new HashMap<>(1);

        try {
            if(!loadedLibraries.containsKey(libName)) {
                System.loadLibrary(libName);
                loadedLibraries.put(libName,true);
            }
        }
        catch( UnsatisfiedLinkError | SecurityException | NullPointerException e ) {
            Log.w("SharedLibraryLoader", "Didn't load the native lib: " + e.getMessage());
        }
    }

    /**
     * Returns true if the specified library has been loaded.
     *
     * @param libName The name of the library (e.g. "micommon" for "micommon.so"). Should <b>not</b> have a file extension or lib- prefix.
     * @return true if the library has been loaded
     */
    static boolean isLibraryLoaded(String libName) {
        return loadedLibraries != null && loadedLibraries.get(libName)!=null;
    }
}
