/*
 * No other class can create one, because its only constructor is private.
 */
package com.quadarix.core;

/**
 * Memory data that stands for data still to come: a loader that holds one has no data yet.
 */
final class ProgressiveKey
{
    private ProgressiveKey()
    {
    }
}
