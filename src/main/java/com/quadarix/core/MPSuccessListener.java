/*
 * Two callbacks with no arguments; neither carries a result or an error.
 */
package com.quadarix.core;



/**
 * Told whether a piece of work succeeded.
 */
public interface MPSuccessListener
{
    void onSuccess();

    void onFailure();
}
