/*
 * Checks LatLngToMeters' distances and its local x/y offsets around a centre that can be moved.
 */
package com.garleno.sharedlibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LatLngToMetersTest {
    @Test
    public void distancesAndDirections() {
        LatLngToMeters m = new LatLngToMeters(0, 0);
        // 0.001° of latitude is about 111.19 m. At latitude 60 the same step in longitude is
        // halved by cos 60° to about 55.6 m.
        assertEquals(111.19, m.distance(0, 0, 0.001, 0), 0.01);
        m.updateCenter(60, 10);
        assertEquals(55.6, m.distance(60, 10, 60, 10.001), 0.1);
        assertEquals(0, m.x(10), 1e-9);
        assertTrue(m.x(10.001) > 0 && m.y(60.001) > 0);
        assertTrue(m.x(9.999) < 0 && m.y(59.999) < 0);
        // With the centre 0.0005° west of the antimeridian, −179.9995 lies 0.001° further east, so
        // x must be +111.19 m rather than nearly a full turn around the globe.
        m.updateCenter(0, 179.9995);
        assertEquals(111.19, m.x(-179.9995), 0.01);
    }
}
