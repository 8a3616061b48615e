/*
 * Reuses the extrusion rule's values for walls by subclassing, without adding members.
 */
package com.quadarix.core;

/**
 * How a display rule draws a location's 3D walls: the same values as an extrusion, kept in its own
 * part of the rule.
 */
class WallDisplayRule extends ExtrusionDisplayRule
{
    /**
     * Only passes the base rule on to the extrusion builder's constructor.
     */
    static class WallDisplayRuleBuilder extends ExtrusionDisplayRuleBuilder
    {
        WallDisplayRuleBuilder( ExtrusionDisplayRule base )
        {
            super( base );
        }
    }
}
