/*
 * Five values: one per hundred range of codes, and UNKNOWN otherwise.
 */
package com.quadarix.core;

/**
 * The class of an HTTP status code.
 */
public enum ResponseStatus
{
    SUCCESS,
    REDIRECTION,
    CLIENT_ERROR,
    SERVER_ERROR,
    UNKNOWN
}
