/*
 * Names cache files after a hash of the url.
 */
package com.quadarix.core;

/**
 * Names of the files that cache the service's answers.
 */
final class FileNames
{
    private FileNames()
    {
    }

    /**
     * The MD5 of the url, then its file extension after an underscore when it has one: an image
     * url ".../logo.png" gives "<md5>_png".
     */
    static String fileName( String url )
    {
        // The hash covers the whole url, query included, while the extension is read only from the
        // part before ? or #.
        String path = url.split( "[?#]", 2 )[0];
        int slash = path.lastIndexOf( '/' );
        int dot = path.lastIndexOf( '.' );
        String hash = HttpRequest.md5( url );
        // The last slash must lie past the scheme's "//". So a bare host with dots and no path
        // gives the hash alone, as does a name that starts or ends with a dot.
        boolean inPath = slash > path.indexOf( "://" ) + 2;
        return inPath && dot > slash + 1 && dot < path.length() - 1 ? hash + "_" + path.substring( dot + 1 ) : hash;
    }
}
