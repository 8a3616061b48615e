/*
 * Reads, writes and deletes the SDK's files, resolving relative paths against a base folder or the
 * data root, and hands out data and cache folders. Reads report failure as null rather than
 * throwing. saveStream writes through a sibling .part file that is then moved into place.
 */
package com.quadarix.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * Files of the SDK. A relative path is taken from a base folder, or from the SDK's data folder
 * when the base is null.
 */
final class StorageUtils
{
    private StorageUtils()
    {
    }

    static File getFile( String path, String base )
    {
        // An absolute path ignores the base: "/x/a.json" stays as it is, while "a.json" with a
        // null base becomes a.json in the data root.
        File file = new File( path );
        if( file.isAbsolute() ) {
            return file;
        }
        return new File( base != null ? new File( base ) : StorageManager.getDataRoot(), path );
    }

    static boolean exists( String path, String base )
    {
        // A folder at the path counts as absent.
        return getFile( path, base ).isFile();
    }

    /**
     * @return the file's stream, or null when it cannot be opened
     */
    static InputStream openStream( String path, String base )
    {
        try {
            return new FileInputStream( getFile( path, base ) );
        } catch( FileNotFoundException e ) {
            return null;
        }
    }

    /**
     * @return the file's text, or null when it cannot be read
     */
    static String readString( File file )
    {
        try {
            return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
        } catch( IOException e ) {
            return null;
        }
    }

    static boolean deleteFile( String path, String base )
    {
        return getFile( path, base ).delete();
    }

    /**
     * Writes the stream to the file, replacing it once all is written, so that a reader finds the
     * old file or the new one, never a part.
     *
     * @return the file, or null when writing failed
     */
    static File saveStream( File destination, InputStream stream )
    {
        // The .part file sits beside the destination in the same folder, so the final move can be
        // atomic.
        File part = new File( destination.getPath() + ".part" );
        // The caller's stream is read to its end but not closed here. The try closes only the
        // .part file's stream.
        try( OutputStream out = new FileOutputStream( part ) ) {
            byte[] buffer = new byte[8192];
            int read;
            while( ( read = stream.read( buffer ) ) != -1 ) {
                out.write( buffer, 0, read );
            }
        } catch( IOException e ) {
            part.delete();
            return null;
        }
        try {
            // On a file system without atomic moves this throws, and the method returns null with
            // the old file left in place.
            Files.move( part.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
            return destination;
        } catch( IOException e ) {
            part.delete();
            return null;
        }
    }

    /**
     * Sets the file's modification time from an HTTP date; other text is ignored.
     */
    static void setLastModified( File file, String httpDate )
    {
        Date date = HttpDates.parse( httpDate );
        if( date != null ) {
            file.setLastModified( date.getTime() );
        }
    }

    /**
     * @return a folder of the SDK's caches, made if missing
     */
    static File getCacheDir( String name )
    {
        File dir = new File( StorageManager.getCacheRoot(), name );
        dir.mkdirs();
        return dir;
    }

    /**
     * @return a folder of the SDK's data, made if missing
     */
    static File getDirectory( String name )
    {
        File dir = new File( StorageManager.getDataRoot(), name );
        dir.mkdirs();
        return dir;
    }
}
