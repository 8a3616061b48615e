/*
 * One callback; receivers check which argument is null to tell success from failure.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told the result of a route request: the route, or null and an error.
 */
public interface OnRouteResultListener
{
    void onRouteResult( MPRoute route, MIError error );
}
