/*
 * Checks InternetConnectionTester's two kinds of answer: whether a TCP connection reaches the host
 * and port stored in preferences, and how the active network's transport and state map to its VPN
 * checks.
 */
package com.garleno.sharedlibrary;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static com.garleno.flyingapp.FlightHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionTesterTest {
    /**
     * Polls a new tester for up to 250 × 20 ms = 5 s of real time until it reports a finished
     * check, fails if it has not finished, and otherwise returns its result.
     */
    private static boolean test() throws InterruptedException {
        InternetConnectionTester tester = new InternetConnectionTester();
        for (int i = 0; i < 250 && !tester.hasTestedConnection(); i++)
            Thread.sleep(20);
        assertTrue(tester.hasTestedConnection());
        return tester.connectedToInternet();
    }

    @Test
    public void connectsOnlyToAnOpenPort() throws Exception {
        reset();
        // A listening socket must count as internet, and the port that closedLocalPort has just
        // released must not.
        try (ServerSocket open = new ServerSocket(0)) {
            pointInternetTestAt(open.getLocalPort());
            assertTrue(test());
        }
        pointInternetTestAt(closedLocalPort());
        assertFalse(test());
    }

    @Test
    public void vpnAndNoNetworkRules() {
        Context c = RuntimeEnvironment.getApplication();
        InternetConnectionTester t = new InternetConnectionTester();
        setVpnConnected(true);
        assertTrue(t.connectedToVpn(c));
        assertTrue(t.connectedToVpnOrDisconnected(c));
        setVpnConnected(false);
        assertFalse(t.connectedToVpn(c));
        assertFalse(t.connectedToVpnOrDisconnected(c));
        // With no active default network, connectedToVpn is false but connectedToVpnOrDisconnected
        // is true, so the second check also accepts having no network.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        assertFalse(t.connectedToVpn(c));
        assertTrue(t.connectedToVpnOrDisconnected(c));
    }
}
