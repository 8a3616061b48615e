/*
 * Maps the four JSON corner names to MPBadgePosition values and MPAlign constants, with
 * fromPosition converting a position back to a corner.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

enum BadgeCorner {
    @SerializedName("BOTTOM_RIGHT")
    BOTTOM_RIGHT(MPBadgePosition.bottomRight),
    @SerializedName("BOTTOM_LEFT")
    BOTTOM_LEFT(MPBadgePosition.bottomLeft),
    @SerializedName("TOP_RIGHT")
    TOP_RIGHT(MPBadgePosition.topRight),
    @SerializedName("TOP_LEFT")
    TOP_LEFT(MPBadgePosition.topLeft);

    MPBadgePosition badgePosition;
    BadgeCorner(MPBadgePosition position){
        this.badgePosition = position;
    }

    /**
     * Each corner maps to the MPAlign that names the horizontal side first, e.g. TOP_RIGHT gives
     * RIGHT_TOP; the switch covers every constant, so the trailing return is only there for the
     * compiler.
     */
    MPAlign toAlign(){
        switch (this){
            case BOTTOM_LEFT:
                return MPAlign.LEFT_BOTTOM;
            case TOP_LEFT:
                return MPAlign.LEFT_TOP;
            case TOP_RIGHT:
                return MPAlign.RIGHT_TOP;
            case BOTTOM_RIGHT:
                return MPAlign.RIGHT_BOTTOM;
        }

        return MPAlign.LEFT_BOTTOM;
    }

    /**
     * Compares the position with equals against three positions and returns TOP_RIGHT for anything
     * else, so a position matching none of them also yields TOP_RIGHT; a null position throws
     * NullPointerException.
     */
    static BadgeCorner fromPosition(MPBadgePosition position){
        if (position.equals(MPBadgePosition.bottomLeft)){
            return BadgeCorner.BOTTOM_LEFT;
        }


        if (position.equals(MPBadgePosition.bottomRight)) {
            return BadgeCorner.BOTTOM_RIGHT;
        }

        if (position.equals(MPBadgePosition.topLeft)) {
            return BadgeCorner.TOP_LEFT;
        }
        return BadgeCorner.TOP_RIGHT;
    }
}
