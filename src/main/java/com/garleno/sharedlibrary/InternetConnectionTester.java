package com.garleno.sharedlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Tells whether the active network is a VPN or missing, and, in the background, whether a TCP
 * connection to a test host opens. Testing starts on the first call of any method and repeats
 * every few seconds on one daemon thread.
 */
public class InternetConnectionTester {
    private static final String TAG = "InternetConnectionTester";
    public static final String HOST_KEY = "internet_test_host";
    public static final String PORT_KEY = "internet_test_port";
    private static final int TEST_PERIOD_MILLIS = 5000;
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    private ScheduledExecutorService executor;
    private volatile boolean testedConnection = false;
    private volatile boolean connectedToInternet = false;

    public InternetConnectionTester() {
    }

    public boolean connectedToVpn(Context context) {
        startTesting();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_VPN;
        }
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public boolean connectedToVpnOrDisconnected(Context context) {
        if (connectedToVpn(context))
            return true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            info = connectivityManager.getActiveNetworkInfo();
        } else {
            Network network = connectivityManager.getActiveNetwork();
            info = network == null ? null : connectivityManager.getNetworkInfo(network);
        }
        return info == null || !info.isConnected();
    }

    /** True once a connection test has finished. */
    public boolean hasTestedConnection() {
        startTesting();
        return testedConnection;
    }

    /** The result of the last connection test. */
    public boolean connectedToInternet() {
        startTesting();
        return connectedToInternet;
    }

    private synchronized void startTesting() {
        if (executor != null)
            return;
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                testConnection();
            }
        }, 0, TEST_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void testConnection() {
        boolean connected = false;
        Socket socket = new Socket();
        try {
            Context context = StaticApp.getContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String host = preferences.getString(HOST_KEY, context.getString(R.string.internet_test_default_host));
            int port = preferences.getInt(PORT_KEY, context.getResources().getInteger(R.integer.internet_test_default_port));
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            connected = true;
        } catch (Exception e) {
            // any failure, including bad settings, counts as no connection; the next test follows
            Log.d(TAG, "Connection test failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                Log.d(TAG, "Could not close the test socket: " + e);
            }
        }
        // the result is written before the flag, so a reader that sees the flag sees a result
        connectedToInternet = connected;
        testedConnection = true;
    }
}
