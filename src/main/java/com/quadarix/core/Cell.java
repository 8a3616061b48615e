/*
 * Names one square of a fixed lat/lng grid by column and row, and gives its bounds. Equality and
 * hashing use only the two indices, so cells can serve as map keys.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

/**
 * One square of the grid that locations are filed in, by its column and row.
 *
 * @see Grid
 */
final class Cell
{
    private final int column;
    private final int row;

    Cell( int column, int row )
    {
        this.column = column;
        this.row = row;
    }

    MPLatLngBounds getBounds()
    {
        // The row scales latitude and the column scales longitude. Example: with a cell size of 1,
        // cell (2, 3) spans lat 3 to 4 and lng 2 to 3.
        return new MPLatLngBounds( new MPLatLng( row * Grid.CELL_SIZE, column * Grid.CELL_SIZE ),
                new MPLatLng( ( row + 1 ) * Grid.CELL_SIZE, ( column + 1 ) * Grid.CELL_SIZE ) );
    }

    boolean intersects( MPLatLngBounds bounds )
    {
        // A null bounds never intersects; otherwise any overlap counts, as judged by
        // MPLatLngBounds.intersection.
        return bounds != null && bounds.intersection( getBounds() ) != null;
    }

    @Override
    public boolean equals( Object other )
    {
        if( !( other instanceof Cell ) ) {
            return false;
        }
        Cell cell = (Cell) other;
        return column == cell.column && row == cell.row;
    }

    @Override
    public int hashCode()
    {
        // Equal cells always hash alike; different cells such as (0, 31) and (1, 0) can also share
        // a hash.
        return 31 * column + row;
    }
}
