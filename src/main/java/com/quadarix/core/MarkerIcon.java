/*
 * Pairs a marker bitmap with an alignment. The bitmap is either given directly or resolved lazily
 * from IconCache by icon id, in which case the alignment is CENTER. Equality and hash codes
 * compare the resolved bitmap by reference, together with the alignment.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

public class MarkerIcon {

    private Bitmap icon;
    private final MPAlign align;
    private String iconId = "";

    public MarkerIcon(Bitmap icon, MPAlign align) {
        this.icon = icon;
        this.align = align;
    }

    public MarkerIcon(String iconId) {
        this.iconId = iconId;
        this.align = MPAlign.CENTER;
    }

    MPAlign getAlign() {
        return align;
    }

    Bitmap getIcon() {
        if ( icon == null ) {
            // Resolved once on first use, with IconCache's getIconOrDefault supplying the bitmap
            // for the id.
            icon = IconCache.getInstance().getIconOrDefault(iconId).getIcon();
        }
        return icon;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) return true;

        if (!(other instanceof MarkerIcon)) return false;

        MarkerIcon markerIconOther = (MarkerIcon) other;

        // Comparing the bitmaps by reference makes both icons resolve first.
        boolean isEqualIcons = (markerIconOther.getIcon() == getIcon() );
        boolean isEqualAligns = align.equals(markerIconOther.getAlign());

        return isEqualIcons && isEqualAligns;
    }

    @Override
    public int hashCode() {
        if (getIcon()!=null) {
            return getIcon().hashCode() * align.hashCode();
        } else {
            return align.hashCode();
        }
    }
}
