/*
 * Groups fixed default values for map display settings: scale, label text, label graphic and
 * position, badge anchor and position, location icon, and pin size and placement. Each group sits
 * in its own static nested holder, and three shared defaults (icon size, label type and icon
 * placement) sit on the outer class. Callers read these constants directly, and no instances are
 * created.
 */
package com.quadarix.core;

abstract class DisplayHolder
{
    abstract static class ScaleDefaults {
        static final Float scale = 1.0f;
        static final String text = null;
    }

    abstract static class LabelTextDefaults {
        static final String text = null;
    }

    abstract static class LabelDefaults {
        /**
         * Built once when LabelDefaults is first initialized, so every reader shares this single
         * MPLabelGraphic instance.
         */
        static final MPLabelGraphic graphic = new MPLabelGraphic(
                "https://app.service.example/cms/assets/graphic-labels/graphic-label-lightgray.png",
                new int[][]{{15, 64}},
                new int[][]{{15, 16}},
                new int[]{10,10,69,22}
        );
        static final MPLabelPosition position = MPLabelPosition.BOTTOM;
    }

    abstract static class AnchorDefaults {
        static final BadgeCorner anchor = BadgeCorner.TOP_LEFT;
    }

    abstract static class LocationIconDefaults {
        static final int iconResId = R.drawable.misdk_ic_my_location;
        static final MPIconSize size = new MPIconSize(23, 23);
    }

    abstract static class BadgeDefaults {
        static final MPBadgePosition position = MPBadgePosition.topLeft;
    }

    abstract static class PinDefaults {
        static final MPIconSize size = new MPIconSize(24, 28);
        static final MPIconPlacement placement = MPIconPlacement.ABOVE;
    }

    static final MPIconSize DEFAULT_ICON_SIZE =
            new MPIconSize(20, 20);
    static final MPLabelType DEFAULT_LABEL_TYPE =
            MPLabelType.FLOATING;
    static final MPIconPlacement DEFAULT_ICON_PLACEMENT =
            MPIconPlacement.CENTER;
}
