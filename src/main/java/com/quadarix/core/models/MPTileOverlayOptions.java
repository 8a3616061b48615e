/*
 * Wraps a TileProvider, which supplies the URL template, style, tile set version, floor index and
 * offline-tile location that an overlay needs.
 */
package com.quadarix.core.models;

/**
 * What a tile overlay shows: the tiles that its provider names.
 */
public class MPTileOverlayOptions
{
    /**
     * Where the tiles of one floor come from.
     */
    public interface TileProvider
    {
        /**
         * @return the URL template of the tiles, with {style}, {floor}, {z}, {x} and {y} to fill
         */
        String getTilesUrlTemplate();

        String getMapStyle();

        int getTileSetVersion();

        int getFloorIndex();

        boolean hasOfflineTiles();

        /**
         * @return the folder that holds the offline tiles
         */
        String getLocalTilesPath();
    }

    /**
     * Final, so the options always name the provider they were built with.
     */
    private final TileProvider tileProvider;

    /**
     * Keeps the given provider as it is; getTileProvider returns that same object.
     */
    public MPTileOverlayOptions( TileProvider tileProvider )
    {
        this.tileProvider = tileProvider;
    }

    public TileProvider getTileProvider()
    {
        return tileProvider;
    }
}
