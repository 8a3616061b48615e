/*
 * A single callback whose map pairs string keys with string values.
 */
package com.quadarix.core;

import java.util.Map;

/**
 * Gets the authentication details of a solution's gateway; null when they could not be fetched.
 */
public interface OnAuthDetailsReadyListener
{
    void onAuthDetailsReady( Map<String, String> authDetails );
}
