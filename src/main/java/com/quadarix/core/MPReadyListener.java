/*
 * A callback with no arguments, so it carries neither a result nor an error.
 */
package com.quadarix.core;



/**
 * Told when a piece of work is done.
 */
public interface MPReadyListener
{
    void onResult();
}
