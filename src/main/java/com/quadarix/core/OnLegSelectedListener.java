/*
 * A single callback, given the selected leg's int index.
 */
package com.quadarix.core;



/**
 * Told when a route leg is selected.
 */
public interface OnLegSelectedListener
{
    void onLegSelected( int legIndex );
}
