/*
 * Tests for CommandPacket transmissions. They check the Fletcher16 checksum, the header bytes and
 * the one-byte sequence number that wraps, the clamping of settings into one byte, and how long
 * the command counters are held. The checksum covers bytes 0 to 20 and is stored high byte first
 * in bytes 21 and 22.
 */
package com.garleno.djisharedlibrary.ignis;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandPacketTest {
    private final CommandPacket p = new CommandPacket();

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Copies a[from..to) as unsigned ints so that byte values above 127 compare as written.
     */
    private static int[] bytes(byte[] a, int from, int to) {
        int[] r = new int[to - from];
        for (int i = from; i < to; i++) r[i - from] = a[i] & 0xFF;
        return r;
    }

    @Test
    public void fletcher16KnownValues() {
        // The second call places the same five bytes at offset 1 and gets the same sum, so the
        // offset is honoured.
        assertEquals(0xC8F0, GarleNoProtocol.Fletcher16("abcde".getBytes(), 0, 5));
        assertEquals(0xC8F0, GarleNoProtocol.Fletcher16("xabcdey".getBytes(), 1, 5));
        assertEquals(0x0627, GarleNoProtocol.Fletcher16("abcdefgh".getBytes(), 0, 8));
    }

    @Test
    public void headerSequenceNumberAndChecksum() {
        byte[] a = p.createTransmission();
        assertEquals("[218, 23, 0, 1, 1]", Arrays.toString(bytes(a, 0, 5)));
        int sum = GarleNoProtocol.Fletcher16(a, 0, 21);
        assertEquals(sum >> 8, a[21] & 0xFF);
        assertEquals(sum & 0xFF, a[22] & 0xFF);
        assertEquals(1, p.createTransmission()[2]);
        for (int i = 2; i < 256; i++) p.createTransmission();
        // The first call sent sequence 0 and the loop sent up to 255, so the 257th transmission
        // wraps back to 0.
        assertEquals("257th wraps", 0, p.createTransmission()[2]);
    }

    @Test
    public void settingsAreClampedToTheWireRange() {
        // Before any setter runs, bytes 6 to 9 all hold 255.
        assertEquals("[255, 255, 255, 255]", Arrays.toString(bytes(p.createTransmission(), 6, 10)));
        p.setDroppingPeriod(255);
        p.setInjectionAmountA(-2);
        p.setInjectionAmountB(254);
        p.setDropGroupSize(0);
        // Values above 254 clamp to 254 and negatives become 255. For example, 255 becomes 254, -2
        // becomes 255, 1000 becomes 254 and 300 becomes 254.
        assertEquals("[254, 255, 254, 0]", Arrays.toString(bytes(p.createTransmission(), 6, 10)));
        p.setDroppingPeriod(-1);
        p.setInjectionAmountA(1000);
        p.setInjectionAmountB(-9);
        p.setDropGroupSize(300);
        assertEquals("[255, 254, 255, 254]", Arrays.toString(bytes(p.createTransmission(), 6, 10)));
    }

    /**
     * Bit 0 of byte 5 follows arming, and bytes 11, 19 and 20 hold the three command counters.
     */
    private String counts() {
        byte[] a = p.createTransmission();
        return (a[5] & 1) + " " + a[11] + " " + a[19] + " " + a[20];
    }

    @Test
    public void commandCountsReturnToZeroFiveSecondsAfterTheLastCommand() {
        later(10000);
        p.dropGroup();
        // A drop sent while disarmed is not counted.
        assertEquals("drop ignored while disarmed", "0 0 0 0", counts());
        p.arm();
        p.dropGroup();
        p.emergencyRelease();
        p.stopDroppingGroup();
        later(3000);
        p.dropGroup();
        p.emergencyRelease();
        p.stopDroppingGroup();
        assertEquals("1 2 2 2", counts());
        // The counters are still held exactly 5000 ms after the last command and cleared 1 ms
        // later. The armed bit stays set until disarm.
        later(5000);
        assertEquals("1 2 2 2", counts());
        later(1);
        assertEquals("1 0 0 0", counts());
        p.disarm();
        assertEquals("0 0 0 0", counts());
    }
}
