/*
 * Signals misuse with an unchecked exception, so callers need not declare or catch it.
 */
package com.quadarix.core.errors;

/**
 * Thrown when the SDK is used against its rules.
 */
public class QuadaRixException extends RuntimeException
{
    public QuadaRixException( String message )
    {
        super( message );
    }
}
