/*
 * Carries the setup from the app to the map control in two steps: an SDK adapter's Builder
 * subclass gathers the context, map view, provider and options, and iBuild copies them into a
 * config that the subclass supplies. Options sit in one Settings object whose field defaults apply
 * wherever the app sets nothing, and the getters read straight from it. destroy drops only the
 * provider, so the view and context stay readable afterwards.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMapProvider;

/**
 * The setup of a map control: the map provider and its view, and how the control behaves on it.
 * Each map SDK's adapter extends it and its Builder, and supplies the provider.
 */
public abstract class MPIMapConfig
{
    /**
     * Protected so the adapter's subclass can reach the provider; null once destroy has run.
     */
    protected MPIMapProvider mMap;
    private View mapView;
    private Context context;
    /**
     * Holds the defaults until iBuild replaces it with the builder's Settings.
     */
    private Settings settings = new Settings();

    /**
     * The setup that the Builder collects and the config keeps.
     */
    private static final class Settings
    {
        /**
         * Both selection modes start as AUTOMATIC, and the floor selector and info windows start
         * on, so a builder with no setters called still gives a working setup.
         */
        MPSelectionMode buildingSelectionMode = MPSelectionMode.AUTOMATIC;
        MPSelectionMode floorSelectionMode = MPSelectionMode.AUTOMATIC;
        /**
         * A boxed Integer, so null can mean that no floor was asked for.
         */
        Integer initialFloorIndex;
        Typeface typeface;
        MPClusterIconAdapter clusterIconAdapter;
        MPFloorSelectorInterface floorSelector;
        IInfoWindowAdapter infoWindowAdapter;
        boolean showFloorSelector = true;
        boolean showInfoWindowOnClick = true;
        /**
         * A Boolean rather than a boolean, so null can show that the app never called
         * setShowUserPosition; once that setter is called, the value is never null again.
         */
        Boolean showUserPosition;
    }

    public MPIMapProvider getMapProvider()
    {
        return mMap;
    }

    public View getMapView()
    {
        return mapView;
    }

    public Context getContext()
    {
        return context;
    }

    public MPSelectionMode getBuildingSelectionMode()
    {
        return settings.buildingSelectionMode;
    }

    public MPSelectionMode getFloorSelectionMode()
    {
        return settings.floorSelectionMode;
    }

    /**
     * @return the floor shown first, or null for the venue's default floor
     */
    public Integer getInitialFloorIndex()
    {
        return settings.initialFloorIndex;
    }

    /**
     * @return the font of the map's labels, or null for the default one
     */
    public Typeface getTypeface()
    {
        return settings.typeface;
    }

    public MPClusterIconAdapter getClusterIconAdapter()
    {
        return settings.clusterIconAdapter;
    }

    /**
     * @return the app's floor selector, or null for the SDK's own
     */
    public MPFloorSelectorInterface getFloorSelector()
    {
        return settings.floorSelector;
    }

    public IInfoWindowAdapter getInfoWindowAdapter()
    {
        return settings.infoWindowAdapter;
    }

    public boolean isFloorSelectorShown()
    {
        return settings.showFloorSelector;
    }

    public boolean isInfoWindowOnClickEnabled()
    {
        return settings.showInfoWindowOnClick;
    }

    /**
     * @return whether the user's position is shown, or null when the app did not say
     */
    public Boolean getShowUserPosition()
    {
        return settings.showUserPosition;
    }

    /**
     * Releases the map provider.
     */
    public void destroy()
    {
        // Clears only the provider; the map view, context and settings are left as they are, so
        // after this call getMapProvider returns null.
        mMap = null;
    }

    /**
     * Collects the setup; build() makes the config.
     */
    public abstract static class Builder
    {
        protected final Context mContext;
        protected final View mMapView;
        /**
         * Null unless the subclass sets it; iBuild copies it as it stands, so it has to be set
         * before iBuild runs.
         */
        protected MPIMapProvider mMap;
        /**
         * Final, and handed over whole by iBuild rather than copied.
         */
        private final Settings settings = new Settings();

        /**
         * Both values are kept as given, without null checks, and iBuild passes them on to the
         * config.
         */
        protected Builder( Context context, View mapView )
        {
            this.mContext = context;
            this.mMapView = mapView;
        }

        /**
         * @return the map provider on this builder's map view
         */
        public abstract MPIMapProvider buildProvider();

        public abstract MPIMapConfig build();

        /**
         * Copies this builder's setup into the config and returns it.
         */
        protected MPIMapConfig iBuild( MPIMapConfig config )
        {
            config.mMap = mMap;
            config.mapView = mMapView;
            config.context = mContext;
            // The config takes this very Settings object, so a setter called on the builder after
            // the config is built still changes what the config reports.
            config.settings = settings;
            return config;
        }

        public Builder setBuildingSelectionMode( MPSelectionMode mode )
        {
            settings.buildingSelectionMode = mode;
            return this;
        }

        public Builder setFloorSelectionMode( MPSelectionMode mode )
        {
            settings.floorSelectionMode = mode;
            return this;
        }

        public Builder setInitialFloorIndex( Integer initialFloorIndex )
        {
            settings.initialFloorIndex = initialFloorIndex;
            return this;
        }

        public Builder setMapFont( Typeface typeface )
        {
            settings.typeface = typeface;
            return this;
        }

        public Builder setClusterIconAdapter( MPClusterIconAdapter imageAdapter )
        {
            settings.clusterIconAdapter = imageAdapter;
            return this;
        }

        public Builder setFloorSelector( MPFloorSelectorInterface customFloorSelector )
        {
            settings.floorSelector = customFloorSelector;
            return this;
        }

        public Builder setInfoWindowAdapter( IInfoWindowAdapter adapter )
        {
            settings.infoWindowAdapter = adapter;
            return this;
        }

        /**
         * @deprecated the labels' color and halo come from the display rules; only the font is kept
         */
        @Deprecated
        public Builder setMapLabelFont( Typeface typeface, String color, boolean showHalo )
        {
            return setMapFont( typeface );
        }

        /**
         * @deprecated the labels' text size comes from the display rules
         */
        @Deprecated
        public Builder setMapLabelTextSize( int textSize )
        {
            // Returns the builder unchanged, so chained calls keep working while the size is
            // ignored.
            return this;
        }

        public Builder setShowFloorSelector( boolean show )
        {
            settings.showFloorSelector = show;
            return this;
        }

        public Builder setShowInfoWindowOnLocationClicked( boolean show )
        {
            settings.showInfoWindowOnClick = show;
            return this;
        }

        public Builder setShowUserPosition( boolean show )
        {
            settings.showUserPosition = show;
            return this;
        }

        /**
         * Kept for the adapters' builders: the map provider decides how its tiles appear.
         */
        public Builder setTileFadeInEnabled( boolean enableFadeIn )
        {
            // Stores nothing: the argument is ignored, and only the builder comes back for
            // chaining.
            return this;
        }
    }
}
