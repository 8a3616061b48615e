/*
 * A single constant names the one caching level the manager accepts.
 */
package com.quadarix.core;

/**
 * How much of a data set is kept offline.
 */
public enum MPDataSetCacheScope
{
    BASIC
}
