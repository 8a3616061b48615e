/*
 * Names three tile scales, each doubling the previous pixel size, starting from 256 pixels.
 */
package com.quadarix.core;

enum TileScale
{
    X1(256, "X1"),
    X2(512, "X2"),
    X4(1024, "X4");

    private final int pixelSize;
    private final String label;

    TileScale(int size, String label)
    {
        this.pixelSize = size;
        this.label = label;
    }

    int getPixelSize()
    {
        return pixelSize;
    }
}
