/*
 * Builds a MarkerStyle that keeps the icon's own size and shows the count as bold white text on a
 * badge at the top right, then draws it through MarkerBitmapFactory.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Makes the icon of a group of locations: the group's icon with the number of locations in a
 * badge at its top right.
 */
final class GroupIconFactory
{
    private static final int BADGE_COLOR = 0xFF3071D9;
    private static final float TEXT_SIZE_DP = 11f;
    private static final float PADDING_DP = 3f;

    private GroupIconFactory()
    {
    }

    static Bitmap getDefaultPoiGroupIcon( Bitmap icon, int number )
    {
        MarkerStyle style = new MarkerStyle( icon, icon.getWidth(), icon.getHeight(), DimensionUtils.getDensity(),
                MPBadgePosition.topRight, Integer.toString( number ), null, Typeface.DEFAULT_BOLD, Color.WHITE,
                TEXT_SIZE_DP, BADGE_COLOR, PADDING_DP, 0f );
        Bitmap bitmap = MarkerBitmapFactory.createMarkerBitmap( style, false );
        // When drawing yields no bitmap, the plain icon comes back without a count. icon must not
        // be null, since its width is read first.
        return bitmap != null ? bitmap : icon;
    }
}
