/*
 * Static wrappers over Android's Log that prefix every tag and always pass a message. Assert logs
 * a failed condition under the Assert tag, or throws an AssertionError when developer mode is on.
 * The class also holds a public render-all switch.
 */
package com.quadarix.core;

import android.util.Log;

/**
 * The SDK's log. In developer mode, failed assertions and misuse throw instead of being logged.
 */
public final class MPDebugLog
{
    /**
     * Prefixed to every tag, so the tag "Map" logs as "MI_SDK_Map".
     */
    public static final String sGeneralTag = "MI_SDK_";

    /**
     * When set, every location is rendered, whatever its display rule says.
     */
    public static boolean isRenderAll = false;

    private static boolean developerMode = false;

    private MPDebugLog()
    {
    }

    public static boolean isDeveloperMode()
    {
        return developerMode;
    }

    public static void LogD( String tag, String message )
    {
        // String.valueOf turns a null message into the text "null", so Log always gets a message.
        Log.d( sGeneralTag + tag, String.valueOf( message ) );
    }

    public static void LogI( String tag, String message )
    {
        Log.i( sGeneralTag + tag, String.valueOf( message ) );
    }

    public static void LogW( String tag, String message )
    {
        Log.w( sGeneralTag + tag, String.valueOf( message ) );
    }

    public static void LogE( String tag, String message )
    {
        Log.e( sGeneralTag + tag, String.valueOf( message ) );
    }

    /**
     * Logs the message when the condition fails; in developer mode it throws.
     */
    public static void Assert( boolean condition, String message )
    {
        if( !condition ) {
            if( developerMode ) {
                throw new AssertionError( message );
            }
            LogE( "Assert", message );
        }
    }
}
