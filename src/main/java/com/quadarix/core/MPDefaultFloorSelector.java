/*
 * Builds its view in code as a white vertical LinearLayout with one centered TextView per floor.
 * setFloors rebuilds the buttons from a sorted copy of the floors, setSelectedFloor restyles them,
 * and a click selects a floor locally and then tells the listener. Visibility is recomputed
 * whenever the floors, the zoom or the show flag change.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The SDK's floor selector: a column of the floors' names, highest floor on top, shown from zoom
 * level 17.
 */
public class MPDefaultFloorSelector implements MPFloorSelectorInterface
{
    static final float MIN_ZOOM = 17f;

    private final LinearLayout view;
    private final List<TextView> buttons = new ArrayList<>();
    private final List<MPFloor> floors = new ArrayList<>();
    private FloorSelectionAdapter listener;
    private boolean shown = true;
    /**
     * Starts at the threshold, so the selector shows before any zoom level has been reported.
     */
    private float zoom = MIN_ZOOM;

    public MPDefaultFloorSelector( Context context )
    {
        view = new LinearLayout( context );
        view.setOrientation( LinearLayout.VERTICAL );
        view.setBackgroundColor( Color.WHITE );
    }

    @Override
    public View getView()
    {
        return view;
    }

    @Override
    public void setOnFloorSelectionChangedListener( FloorSelectionAdapter listener )
    {
        this.listener = listener;
    }

    @Override
    public void setFloors( List<MPFloor> floors )
    {
        this.floors.clear();
        if( floors != null ) {
            this.floors.addAll( floors );
        }
        // Descending floor index puts the highest floor first in the column, so indices 0, 2, 1
        // become 2, 1, 0. Buttons are added in this order, so buttons.get(i) is always the button
        // for floors.get(i).
        this.floors.sort( Comparator.comparingInt( MPFloor::getFloorIndex ).reversed() );
        view.removeAllViews();
        buttons.clear();
        for( MPFloor floor : this.floors ) {
            TextView button = new TextView( view.getContext() );
            button.setText( floor.getDisplayName() );
            button.setGravity( Gravity.CENTER );
            int padding = DimensionUtils.toPixels( 12 );
            button.setPadding( padding, padding, padding, padding );
            button.setOnClickListener( v -> {
                setSelectedFloor( floor );
                if( listener != null ) {
                    listener.onFloorSelected( floor );
                }
            } );
            buttons.add( button );
            view.addView( button );
        }
        updateVisibility();
    }

    @Override
    public void setSelectedFloor( MPFloor floor )
    {
        for( int i = 0; i < floors.size(); i++ ) {
            // Floors match by floor index, not by object, so a floor from another list with the
            // same index is selected too; null clears every button.
            boolean selected = floor != null && floors.get( i ).getFloorIndex() == floor.getFloorIndex();
            buttons.get( i ).setTypeface( selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );
            buttons.get( i ).setTextColor( selected ? 0xFF3071D9 : Color.DKGRAY );
        }
    }

    @Override
    public void zoomLevelChanged( float newZoomLevel )
    {
        zoom = newZoomLevel;
        updateVisibility();
    }

    @Override
    public void show( boolean show )
    {
        shown = show;
        updateVisibility();
    }

    private void updateVisibility()
    {
        // The view shows only while show(true) is in force, the zoom is at least 17 and there is
        // at least one floor; e.g. a zoom of 16.5 hides it, as does a null floor list.
        view.setVisibility( shown && zoom >= MIN_ZOOM && !floors.isEmpty() ? View.VISIBLE : View.GONE );
    }
}
