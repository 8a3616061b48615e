package com.quadarix.core.models;

/**
 * Style options of the base map; a provider given none keeps its own style.
 */
public class MPMapStyleOptions
{
}
