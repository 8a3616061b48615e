/*
 * Maps latitude and longitude to integer cell coordinates by dividing by CELL_SIZE, and lists
 * every cell that a bounds rectangle touches.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLngBounds;

import java.util.HashSet;
import java.util.Set;

/**
 * Divides the map into square cells of a fixed size in degrees, so that the locations in view are
 * found by the cells that the view covers.
 */
final class Grid
{
    /**
     * A cell's side in degrees, about 550 m of latitude.
     */
    static final double CELL_SIZE = 0.005;

    private Grid()
    {
    }

    /**
     * @return the cells that the bounds cover; none for null bounds
     */
    static Set<Cell> getCells( MPLatLngBounds bounds )
    {
        Set<Cell> cells = new HashSet<>();
        if( bounds == null ) {
            return cells;
        }
        // Columns come from longitude and rows from latitude. If the southwest column is greater
        // than the northeast one, the outer loop runs zero times and the set stays empty.
        int firstColumn = index( bounds.southwest.getLng() );
        int lastColumn = index( bounds.northeast.getLng() );
        int firstRow = index( bounds.southwest.getLat() );
        int lastRow = index( bounds.northeast.getLat() );
        for( int column = firstColumn; column <= lastColumn; column++ ) {
            for( int row = firstRow; row <= lastRow; row++ ) {
                cells.add( new Cell( column, row ) );
            }
        }
        return cells;
    }

    private static int index( double degrees )
    {
        // Floor, not a plain cast, so negative degrees round down: -0.001 / 0.005 = -0.2 gives
        // cell -1, whereas a cast would put it in cell 0 with 0.001. 12.5683 gives 2513.
        return (int) Math.floor( degrees / CELL_SIZE );
    }
}
