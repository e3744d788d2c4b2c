/*
 * Tests for LocationUtils distances and the point-cluster check, and for the coordinate offset of
 * CoordinateConverter, which applies only inside China.
 */
package com.dalteza.yling.util.location;

import static org.junit.Assert.*;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    @Test
    public void distanceInMetresRoundedToADecimetre() {
        // Points one degree apart from (0,0) must come out as 111319.5 metres, rounded to one
        // decimal, within 1e-6.
        assertEquals(111319.5, LocationUtils.calculateDistance(0, 0, 1, 0), 1e-6);
    }

    @Test
    public void pointsWithinADistance() {
        LatLonPoint a = new LatLonPoint(39.9135, 116.4115), b = new LatLonPoint(39.9100, 116.4125);
        // An empty list gives false and one point gives true; a and b are about 400 m apart, while
        // the third point lies about 0.11° of longitude (roughly 9 km) to the west, which breaks
        // the 1000 m bound.
        assertFalse(LocationUtils.areAllPointsWithin(new ArrayList<LatLonPoint>(), 1000));
        assertTrue(LocationUtils.areAllPointsWithin(new ArrayList<>(Arrays.asList(a)), 1000));
        assertTrue(LocationUtils.areAllPointsWithin(new ArrayList<>(Arrays.asList(a, b)), 1000));
        assertFalse(LocationUtils.areAllPointsWithin(new ArrayList<>(Arrays.asList(a, b, new LatLonPoint(39.9, 116.3))), 1000));
    }

    @Test
    public void nationalGridOffsetOnlyInsideChina() {
        // A point in Paris gives null, while one in Beijing comes back shifted by about +0.0014 in
        // latitude and +0.0062 in longitude.
        assertNull(CoordinateConverter.offsetCoordinate(48.8566, 2.3522));
        CoordinatePoint p = CoordinateConverter.offsetCoordinate(39.9087, 116.3975);
        assertEquals(39.9087 + 0.0014, p.getLatitude(), 1e-4);
        assertEquals(116.3975 + 0.0062, p.getLongitude(), 1e-4);
    }
}
