/*
 * Two static checks: one throws QuadaRixException when QuadaRix.isInitialized is false, and the
 * other only logs through MPDebugLog and hands back its condition.
 */
package com.quadarix.core;

import com.quadarix.core.errors.QuadaRixException;

/**
 * Checks that the SDK is used as its rules say.
 */
final class Preconditions
{
    private static final String TAG = Preconditions.class.getSimpleName();

    private Preconditions()
    {
    }

    /**
     * @throws QuadaRixException when QuadaRix is not initialized
     */
    static void checkInitialized()
    {
        if( !QuadaRix.isInitialized() ) {
            throw new QuadaRixException( "QuadaRix is not initialized: call QuadaRix.initialize first" );
        }
    }

    /**
     * Logs the message when the condition fails.
     *
     * @return the condition
     */
    static boolean checkCondition( boolean condition, String message )
    {
        if( !condition ) {
            MPDebugLog.LogE( TAG, message );
        }
        // Returning the condition lets a caller test and log in one expression, for example
        // returning early when it is false.
        return condition;
    }
}
