/*
 * Builds an immutable camera position: Builder collects the four values, and build passes the
 * builder to the private constructor, which copies them.
 */
package com.quadarix.core.models;

/**
 * Where the camera looks: its target, zoom, tilt and bearing.
 */
public class MPCameraPosition
{
    private final MPLatLng target;
    private final float zoom;
    private final float tilt;
    private final float bearing;

    /**
     * Private, so a position can only come from Builder; the values are copied, so changing the
     * builder afterwards leaves a built position alone.
     */
    private MPCameraPosition( Builder builder )
    {
        target = builder.target;
        zoom = builder.zoom;
        tilt = builder.tilt;
        bearing = builder.bearing;
    }

    public MPLatLng getTarget()
    {
        return target;
    }

    public float getZoom()
    {
        return zoom;
    }

    public float getTilt()
    {
        return tilt;
    }

    public float getBearing()
    {
        return bearing;
    }

    public static class Builder
    {
        /**
         * Unset fields keep Java defaults: new Builder().setZoom(18).build() has a null target and
         * a tilt and bearing of 0.
         */
        private MPLatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder setTarget( MPLatLng target )
        {
            this.target = target;
            return this;
        }

        public Builder setZoom( float zoom )
        {
            this.zoom = zoom;
            return this;
        }

        public Builder setTilt( float tilt )
        {
            this.tilt = tilt;
            return this;
        }

        public Builder setBearing( float bearing )
        {
            this.bearing = bearing;
            return this;
        }

        public MPCameraPosition build()
        {
            return new MPCameraPosition( this );
        }
    }
}
