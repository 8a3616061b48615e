/*
 * Maps each solution-wide display rule to the string id it is stored under among the solution's
 * display rules.
 */
package com.quadarix.core;

/**
 * The display rules that a solution has for parts of the map rather than for locations.
 */
public enum MPSolutionDisplayRule
{
    /**
     * The outline drawn around the building in view.
     */
    BUILDING_OUTLINE( "buildingOutline" ),
    /**
     * The highlight drawn on the selected location.
     */
    SELECTION_HIGHLIGHT( "selectionHighlight" ),
    /**
     * The marker of the user's position.
     */
    POSITION_INDICATOR( "positionIndicator" );

    private final String id;

    /**
     * The id is the camelCase key, for example "selectionHighlight" for SELECTION_HIGHLIGHT. getId
     * is package-private, so only SDK code looks rules up by it.
     */
    MPSolutionDisplayRule( String id )
    {
        this.id = id;
    }

    /**
     * @return the id of this rule among the solution's display rules
     */
    String getId()
    {
        return id;
    }
}
