/*
 * Builds immutable error values through several public constructors that all lead to one private
 * constructor. Fields that are left out default to null for message and errors, and to 0 for
 * statusCode.
 */
package com.quadarix.core.errors;

import java.util.ArrayList;
import java.util.List;

/**
 * An error reported by the SDK: a numeric code, a message and, for a combined error, the errors
 * it holds.
 */
public class MIError
{
    public final int code;
    public final String message;
    public final int statusCode;
    public final List<MIError> errors;

    public MIError( int code )
    {
        this( code, null, 0, null );
    }

    public MIError( int code, String message )
    {
        this( code, message, 0, null );
    }

    /**
     * @param statusCode the HTTP status code that caused the error
     */
    public MIError( int code, int statusCode )
    {
        this( code, null, statusCode, null );
    }

    public MIError( int code, List<MIError> errors )
    {
        this( code, null, 0, errors );
    }

    public MIError( MIErrorEnum error )
    {
        this( error.code, error.message, 0, null );
    }

    public MIError( MIErrorEnum error, String message )
    {
        this( error.code, message, 0, null );
    }

    public MIError( MIError other )
    {
        // Copies another error's fields; its sub-error list is copied again by the private
        // constructor.
        this( other.code, other.message, other.statusCode, other.errors );
    }

    private MIError( int code, String message, int statusCode, List<MIError> errors )
    {
        this.code = code;
        this.message = message;
        this.statusCode = statusCode;
        // Copying the list means later changes to the caller's list do not show in this error;
        // null stays null.
        this.errors = errors == null ? null : new ArrayList<>( errors );
    }

    @Override
    public String toString()
    {
        // The errors part is left out when there are none, e.g. code 5 with no message prints
        // MIError{code=5, message=null, statusCode=0}.
        return "MIError{code=" + code + ", message=" + message + ", statusCode=" + statusCode +
                ( errors != null ? ", errors=" + errors : "" ) + "}";
    }
}
