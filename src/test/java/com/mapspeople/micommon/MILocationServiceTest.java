package com.mapspeople.micommon;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

import org.junit.Test;

public class MILocationServiceTest
{
    private static MILocation location( int drawOrder, double lat, double lng, float floor, int type, EnumSet<MILocationStatus> status, Integer... categories )
    {
        MICoordinate c = new MICoordinate( lat, lng );
        return new MILocation( drawOrder, -1, new ArrayList<>(), Arrays.asList( categories ), status, MIBaseType.POI,
                new ArrayList<>(), new MIGeometry( c, new MICoordinateBounds( c, c ) ), floor, type, 0, false );
    }

    private static MILocationService service( MILocation... locations )
    {
        MILocationService service = MILocationService.create();
        service.registerLocationSources( new ArrayList<>( Collections.singletonList( new MILocationSource()
        {
            public void addLocationsObserver( MILocationsObserver observer ) { }
            public void removeLocationsObserver( MILocationsObserver observer ) { }
            public int sourceId() { return 0; }
            public ArrayList getLocations() { return new ArrayList<>( Arrays.asList( locations ) ); }
            public MILocationSourceStatus status() { return MILocationSourceStatus.AVAILABLE; }
        } ) ) );
        return service;
    }

    private static final EnumSet<MILocationStatus> FOUND = EnumSet.of( MILocationStatus.ACTIVE, MILocationStatus.SEARCHABLE );

    @Test
    public void filterMatchesFloorTypeCategoryAreaAndStatus()
    {
        MILocationService service = service(
                location( 1, 55.0, 12.0, 1, 0, FOUND, 7 ),
                location( 2, 55.0, 12.0, 2, 0, FOUND, 7 ),
                location( 3, 55.0, 12.0, 1, 1, FOUND, 7 ),
                location( 4, 55.0, 12.0, 1, 0, FOUND, 8 ),
                location( 5, 56.0, 12.0, 1, 0, FOUND, 7 ),
                location( 6, 55.0, 12.0, 1, 0, EnumSet.of( MILocationStatus.ACTIVE ), 7 ),
                location( 7, 55.0, 12.0, 1, 0, EnumSet.of( MILocationStatus.ACTIVE, MILocationStatus.SEARCHABLE, MILocationStatus.FORCEINACTIVE ), 7 ) );
        MICoordinateBounds area = new MICoordinateBounds( new MICoordinate( 54.9, 11.9 ), new MICoordinate( 55.1, 12.1 ) );

        MIFilter filter = new MIFilter( new HashSet<>( Collections.singletonList( 0 ) ), new HashSet<>( Collections.singletonList( 7 ) ), 1, area, false );
        assertEquals( Collections.singletonList( 1 ), service.getLocations( new MIQuery( null ), filter ) );

        MIFilter ignoringSearchable = new MIFilter( null, null, Integer.MAX_VALUE, area, true );
        assertEquals( Arrays.asList( 1, 2, 3, 4, 6 ), service.getLocations( new MIQuery( null ), ignoringSearchable ) );

        MIFilter unknownType = new MIFilter( new HashSet<>(), null, null, null, false );
        assertEquals( Collections.emptyList(), service.getLocations( new MIQuery( null ), unknownType ) );
    }

    @Test
    public void queryTextFindsLocationsByTheirTextsAndAliasesAndRanksEarlierTextsFirst()
    {
        MICoordinate c = new MICoordinate( 55.0, 12.0 );
        MIGeometry point = new MIGeometry( c, new MICoordinateBounds( c, c ) );
        MILocationService service = service(
                new MILocation( 1, -1, new ArrayList<>(), null, FOUND, MIBaseType.POI, Arrays.asList(
                        new MITextProperty( "en", "name", "Office" ), new MITextProperty( "en", "building", "Hall A" ) ), point, 0, 0, 0, false ),
                new MILocation( 2, -1, Collections.singletonList( "Big hall" ), null, FOUND, MIBaseType.POI, Collections.singletonList(
                        new MITextProperty( "en", "name", "Auditorium" ) ), point, 0, 0, 0, false ),
                new MILocation( 3, -1, new ArrayList<>(), null, FOUND, MIBaseType.POI, Collections.singletonList(
                        new MITextProperty( "en", "name", "Hall B" ) ), point, 0, 0, 0, false ),
                new MILocation( 4, -1, new ArrayList<>(), null, FOUND, MIBaseType.POI, Collections.singletonList(
                        new MITextProperty( "en", "name", "Kiosk" ) ), point, 0, 0, 0, false ) );

        assertEquals( Arrays.asList( 3, 1, 2 ), service.getLocations( new MIQuery( "hall", null ), new MIFilter( null, null, null, null, false ) ) );
        assertEquals( Collections.singletonList( 1 ), service.getLocations( new MIQuery( "hall", null ), new MIFilter( null, null, null, null, false, 1, 1 ) ) );
        assertEquals( Collections.emptyList(), service.getLocations( new MIQuery( "hall", null ), new MIFilter( null, null, null, null, false, 5, 0 ) ) );
    }

    @Test
    public void queryNearAPointRanksTheNearestFirst()
    {
        MILocationService service = service(
                location( 1, 55.010, 12.0, 0, 0, FOUND ),
                location( 2, 55.001, 12.0, 0, 0, FOUND ),
                location( 3, 55.005, 12.0, 0, 0, FOUND ) );

        MIQuery near = new MIQuery( new MICoordinate( 55.0, 12.0 ) );
        assertEquals( Arrays.asList( 2, 3, 1 ), service.getLocations( near, new MIFilter( null, null, null, null, false ) ) );
    }
}
