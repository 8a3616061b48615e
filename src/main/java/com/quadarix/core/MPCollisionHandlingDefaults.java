/*
 * Holds ALLOW_OVERLAP as the default; its private constructor keeps the class from being made.
 */
package com.quadarix.core;

/**
 * The collision handling used while no solution sets one.
 */
final class MPCollisionHandlingDefaults
{
    static final MPCollisionHandling DEFAULT = MPCollisionHandling.ALLOW_OVERLAP;

    private MPCollisionHandlingDefaults()
    {
    }
}
