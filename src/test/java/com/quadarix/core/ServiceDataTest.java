/*
 * Parses service JSON with MPJsonParser into locations, geometries and buildings, and checks the
 * geometry queries built on them. All three tests share HALL, a square polygon with one square
 * hole, so the inside, area and building-lookup results can be worked out by hand.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.quadarix.core.models.MPLatLng;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's JSON as the SDK reads it, and the geometry that locations and buildings rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDataTest {
    /** A square hall, 0.001 degrees a side, with a square courtyard cut out of its middle. */
    private static final String HALL = "{\"type\":\"Polygon\",\"coordinates\":["
            + "[[12.000,55.000],[12.001,55.000],[12.001,55.001],[12.000,55.001],[12.000,55.000]],"
            + "[[12.0004,55.0004],[12.0006,55.0004],[12.0006,55.0006],[12.0004,55.0006],[12.0004,55.0004]]]}";

    @Test
    public void locationsAreReadWithTheirGeometryAndProperties() {
        // Gson needs a TypeToken to keep the element type of a generic list; the geometry is
        // spliced in from HALL.
        List<MPLocation> locations = MPJsonParser.parse("[{\"id\":\"loc-1\",\"geometry\":" + HALL + ","
                + "\"properties\":{\"name\":\"Main hall\",\"type\":\"Hall\",\"floor\":2,\"floorName\":\"2nd\","
                + "\"building\":\"north\",\"venue\":\"expo\",\"externalId\":\"H1\",\"categories\":{\"food\":\"Food\",\"talks\":\"Talks\"}}}]",
                new TypeToken<ArrayList<MPLocation>>() {}.getType());
        MPLocation hall = locations.get(0);
        assertEquals("loc-1", hall.getLocationId());
        assertEquals("Main hall", hall.getName());
        assertEquals("Hall", hall.getType());
        // The floor index comes from the "floor" property, 2 here.
        assertEquals(2, hall.getFloorIndex());
        assertEquals("H1", hall.getExternalId());
        // The categories object has two keys, food and talks, so two categories are read.
        assertEquals(2, hall.getCategories().length);
        // A "Polygon" geometry type is read into MPPolygonGeometry.
        assertTrue(hall.getGeometry() instanceof MPPolygonGeometry);
    }

    @Test
    public void aPolygonHoldsPointsInsideItsOuterRingAndOutsideItsHoles() {
        // The GeoJSON coordinates are longitude then latitude, while MPLatLng takes latitude
        // first, so (55.0002, 12.0002) lies inside the outer ring.
        MPGeometry hall = MPJsonParser.parse(HALL, MPGeometry.class);
        assertTrue(hall.isInside(new MPLatLng(55.0002, 12.0002)));
        // (55.0005, 12.0005) falls in the hole, which spans 55.0004 to 55.0006 and 12.0004 to
        // 12.0006, so it is not inside.
        assertFalse(hall.isInside(new MPLatLng(55.0005, 12.0005)));
        // Latitude 55.0020 is north of the hall's edge at 55.001.
        assertFalse(hall.isInside(new MPLatLng(55.0020, 12.0002)));
        // 0.001 degrees is about 111 m north-south and 64 m east-west at 55 degrees north; the hole
        // takes 4 % of it.
        assertEquals(111.3 * 63.9 * 0.96, hall.getArea(), 150);
    }

    @Test
    public void theBuildingThatHoldsAPointIsFound() {
        // Each building carries the HALL geometry and a floor list; the floor with index 0 is
        // named "Ground".
        List<MPBuilding> buildings = MPJsonParser.parse("[{\"id\":\"north\",\"administrativeId\":\"N\",\"name\":\"North\","
                + "\"geometry\":" + HALL + ",\"floors\":[{\"id\":\"f1\",\"name\":\"Ground\",\"floorIndex\":0}]}]",
                new TypeToken<ArrayList<MPBuilding>>() {}.getType());
        MPBuildingCollection collection = new MPBuildingCollection(buildings);
        // The building is found by the point its geometry holds, with the same outer-ring test as
        // the polygon above.
        assertEquals("north", collection.getBuilding(new MPLatLng(55.0002, 12.0002)).getId());
        assertEquals("Ground", collection.getBuilding(new MPLatLng(55.0002, 12.0002)).getFloorByIndex(0).getDisplayName());
        // A point in the courtyard hole lies in no building, so the lookup returns null.
        assertNull(collection.getBuilding(new MPLatLng(55.0005, 12.0005)));
    }
}
