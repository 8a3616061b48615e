/*
 * Resolves the SDK's data and cache folders under the app's files and cache directories, and
 * deletes them. initialize fixes both roots and makes them, and until then the getters fall back
 * to folders under the JVM's temporary directory.
 */
package com.quadarix.core;

import android.content.Context;

import java.io.File;

/**
 * The SDK's folders on the device: the data it keeps for offline use, and its caches.
 */
final class StorageManager
{
    /**
     * Both roots are read and written only under the class lock.
     */
    private static File dataRoot;
    private static File cacheRoot;

    private StorageManager()
    {
    }

    static synchronized void initialize( Context context )
    {
        dataRoot = new File( context.getFilesDir(), "quadarix" );
        cacheRoot = new File( context.getCacheDir(), "quadarix" );
        dataRoot.mkdirs();
        cacheRoot.mkdirs();
    }

    /**
     * @return the folder of the SDK's data; the JVM's temporary folder before initialize
     */
    static synchronized File getDataRoot()
    {
        return dataRoot != null ? dataRoot : new File( System.getProperty( "java.io.tmpdir" ), "quadarix" );
    }

    static synchronized File getCacheRoot()
    {
        return cacheRoot != null ? cacheRoot : new File( System.getProperty( "java.io.tmpdir" ), "quadarix-cache" );
    }

    /**
     * Deletes a folder of the SDK's data with all it holds; "" deletes all data and caches.
     */
    static void clearCache( String folder )
    {
        deleteTree( new File( getDataRoot(), folder ) );
        if( folder.isEmpty() ) {
            deleteTree( getCacheRoot() );
        }
    }

    private static void deleteTree( File file )
    {
        // Children go first because File.delete fails on a non-empty folder. listFiles gives null
        // for a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        if( children != null ) {
            for( File child : children ) {
                deleteTree( child );
            }
        }
        // A failed delete is ignored.
        file.delete();
    }
}
