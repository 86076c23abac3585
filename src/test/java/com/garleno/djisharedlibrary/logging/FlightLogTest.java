/*
 * Tests for FlightLog CSV files in the app's external files directory. No file appears until the
 * aircraft flies. Each file starts with a "Unix Time" header and gets a row at least every 100 ms
 * while flying. Rows stop after landing, and a new flight opens a new file. A fresh FlightLog
 * reuses the newest file only when it was modified recently.
 */
package com.garleno.djisharedlibrary.logging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import dji.common.battery.BatteryState;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.GPSSignalLevel;

import static com.garleno.flyingapp.FlightHarness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FlightLogTest {
    /**
     * Sorted by name so the same index refers to the same file across calls.
     */
    static File[] logs() {
        File[] f = app().getExternalFilesDir(null).listFiles((d, n) -> n.startsWith("flight_log_"));
        Arrays.sort(f);
        return f;
    }

    static java.util.List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void rowsWhileFlyingAndANewFilePerFlight() throws Exception {
        startBehindFirewall();
        FlightControllerState s = flightController().getState();
        s.setAircraftLocation(47.5, 8.25, 12.5f);
        s.setAttitude(1.5, -2.5, 90);
        s.setVelocity(3, 4, -1);
        s.setSatelliteCount(11);
        s.setGPSSignalLevel(GPSSignalLevel.LEVEL_4);
        aircraft().getAirLink().pushUplinkSignalQuality(70);
        aircraft().getAirLink().pushDownlinkSignalQuality(60);
        for (int i = 0; i < 2; i++)
            aircraft().getBatteries().get(i).pushState(new BatteryState(81 - 4 * i, 30, -5000, 15000, 4000, 90, 20));
        advance(200);
        assertEquals(0, logs().length);
        s.setMotorsOn(true);
        s.setFlying(true);
        advance(1000);
        java.util.List<String> rows = lines(logs()[0]);
        assertTrue(rows.get(0).startsWith("Unix Time"));
        // About ten rows per second plus the header, with a tolerance of one.
        assertEquals(11, rows.size(), 1);
        String[] c = rows.get(rows.size() - 1).split(",", -1);
        // Columns 2 to 26 hold position, attitude and velocity, four zeros, then satellites 11,
        // GPS level 4 and link qualities 70 and 60. Next come 77, 81, 77 from the two batteries,
        // five empty fields and the Ignis status. Columns 0 and 1 are skipped here.
        assertEquals("47.5,8.25,12.5,1.5,-2.5,90.0,3.0,4.0,-1.0,0,0,0,0,11,4,70,60,77,81,77,,,,," + app().ignis.getStatus(),
                String.join(",", Arrays.copyOfRange(c, 2, 27)));
        // Column 0 is a timestamp, and consecutive rows are at least 100 ms apart.
        assertTrue(Long.parseLong(c[0]) - Long.parseLong(rows.get(rows.size() - 2).split(",")[0]) >= 100);

        s.setFlying(false);
        advance(1000);
        int landed = lines(logs()[0]).size();
        advance(500);
        assertEquals(landed, lines(logs()[0]).size());
        s.setFlying(true);
        advance(300);
        // Flying again opens a second file with its own header and leaves the first file's row
        // count unchanged.
        assertEquals(2, logs().length);
        assertEquals(landed, lines(logs()[0]).size());
        assertTrue(lines(logs()[1]).get(0).startsWith("Unix Time"));
    }

    @Test
    public void newFlightLogResumesOnlyARecentFile() throws Exception {
        startBehindFirewall();
        File old = new File(app().getExternalFilesDir(null), "flight_log_0.csv");
        Files.write(old.toPath(), "old\n".getBytes());
        // The clock moves ten minutes forward so that now minus 180 000 is still a positive time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        long now = ShadowSystem.currentTimeMillis();
        old.setLastModified(now - 180_000);
        FlightLog log = new FlightLog();
        log.noteState();
        log.setLoggingState(true);
        log.setLoggingState(false);
        // A file modified 180 s ago is not resumed, so logging creates a second file.
        assertEquals(2, logs().length);
        File recent = logs()[1];
        int n = lines(recent).size();
        recent.setLastModified(now - 60_000);
        log = new FlightLog();
        log.setLoggingState(true);
        log.noteState();
        // A file modified 60 s ago is resumed. The new row is appended to it and no file is
        // created, while the old file keeps its single line.
        assertEquals(2, logs().length);
        assertEquals(n + 1, lines(recent).size());
        assertEquals("[old]", lines(old).toString());
    }
}
