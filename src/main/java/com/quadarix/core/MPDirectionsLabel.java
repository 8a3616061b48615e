package com.quadarix.core;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Styling of the transition labels drawn by the directions rendering.
 *
 * @see MPDirectionsRenderer#setLabel(MPDirectionsLabel)
 */
public class MPDirectionsLabel {
    /**
     * Note that the constructor takes these two in the opposite order, with text color first.
     */
    private final int labelColor, textColor;
    private final boolean textEnabled;


    /**
     * Keys are transition names from MPDirectionsRenderer.ACTION_NAMES plus "general". Every value
     * put here is a Bitmap, and getIcon relies on that when it casts.
     */
    private final HashMap icons;

    MPDirectionsLabel(int textColor, int labelColor, HashMap icons, boolean textEnabled) {

        this.labelColor = labelColor;
        this.textColor = textColor;
        // The map is kept as passed, with no copy. A Builder hands over its own map, so icons set
        // on that Builder after build() also show up in labels it has already built.
        this.icons = icons;
        this.textEnabled = textEnabled;
    }


    int getLabelColor() {
        return labelColor;
    }

    int getTextColor() {
        return textColor;
    }

    /**
     * This uses containsKey, so a key set to a null icon still counts as present, and getIcon then
     * returns null.
     */
    boolean hasIcon(String transition) {
        return icons.containsKey(transition);
    }

    Bitmap getIcon(String transition) {
        return (Bitmap) icons.get(transition);
    }


    public static class Builder {
        private final HashMap icons = new HashMap();
        /**
         * These are ARGB ints, and both defaults are fully opaque.
         */
        private int labelColor = 0xFFF5A623;
        private int textColor = 0xFFFFFFFF;
        private boolean textEnabled = true;


        public MPDirectionsLabel build() {
            return new MPDirectionsLabel(textColor, labelColor, icons, textEnabled);
        }


        /**
         * Set up an icon for changing the elevator level
         *
         * @param icon to use
         * @return this builder
         */
        public Builder setElevatorIcon(Bitmap icon) {
            // The key is the renderer's action name at this index, so the index must stay in step
            // with the order of ACTION_NAMES.
            icons.put(MPDirectionsRenderer.ACTION_NAMES[0], icon);
            return this;
        }

        /**
         * Set up an icon for changing the escalator level
         *
         * @param icon to use
         * @return this builder
         */
        public Builder setEscalatorIcon(Bitmap icon) {
            icons.put(MPDirectionsRenderer.ACTION_NAMES[1], icon);
            return this;
        }

        /**
         * Set up a default icon for changing the level if there is no custom icon for this particular level change
         *
         * @param icon to use as default
         * @return this builder
         */
        public Builder setGeneralIcon(Bitmap icon) {
            // This must equal the key the renderer looks up for its fallback transition marker.
            icons.put("general", icon);
            return this;
        }

        public Builder setLabelColor(int labelColor) {
            this.labelColor = labelColor;
            return this;
        }


        /**
         * Set up an icon for changing the ladder level
         *
         * @param icon to use
         * @return this builder
         */
        public Builder setLadderIcon(Bitmap icon) {
            icons.put(MPDirectionsRenderer.ACTION_NAMES[7], icon);
            return this;
        }

        /**
         * Set up an icon for changing the level by ramp
         *
         * @param icon to use
         * @return this builder
         */
        public Builder setRampIcon(Bitmap icon) {
            icons.put(MPDirectionsRenderer.ACTION_NAMES[4], icon);
            return this;
        }


        /**
         * Set up an icon for changing the staircase level
         *
         * @param icon to use
         * @return this builder
         */
        public Builder setStaircaseIcon(Bitmap icon) {
            icons.put(MPDirectionsRenderer.ACTION_NAMES[2], icon);
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTextEnabled(boolean enabled) {
            this.textEnabled = enabled;
            return this;
        }

        /**
         * Set up an icon for changing the level by travelator
         *
         * @param icon to use
         * @return this builder
         */
        public Builder setTravelatorIcon(Bitmap icon) {
            icons.put(MPDirectionsRenderer.ACTION_NAMES[3], icon);
            return this;
        }

        /**
         * Set up an icon for changing the level by wheelchair lift
         *
         * @param icon to use
         * @return this builder
         */
        public Builder setWheelchairLiftIcon(Bitmap icon) {
            icons.put(MPDirectionsRenderer.ACTION_NAMES[6], icon);
            return this;
        }

        /**
         * Set up an icon for changing the level by wheelchair ramp
         *
         * @param icon to use
         * @return this builder
         */
        public Builder setWheelchairRampIcon(Bitmap icon) {
            icons.put(MPDirectionsRenderer.ACTION_NAMES[5], icon);
            return this;
        }


    }
}
