package com.garleno.sharedlibrary.maps;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garleno.sharedlibrary.UserLocator;

/**
 * A full-screen activity holding a Map in the container getContainerId() of its layout. While
 * resumed it calls render() every 50 ms; its own render() shows the user's location.
 */
public abstract class MapActivity extends Activity {
    protected Map map;
    protected boolean mapCentered;
    protected int statusBarHeight, navigationBarHeight;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable renderLoop = new Runnable() {
        @Override public void run() {
            render();
            handler.postDelayed(this, 50);
        }
    };
    private PersistentMarker userMarker;
    private boolean systemBarsShown;

    protected abstract int getLayoutId();

    protected abstract int getContainerId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        map = new Map(this);
        ViewGroup container = (ViewGroup) findViewById(getContainerId());
        container.addView(map, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapCentered = false;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override public void onSystemUiVisibilityChange(int visibility) {
                boolean shown = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                if (shown && !systemBarsShown) {
                    systemBarsShown = true;
                    statusBarHeight = systemDimension("status_bar_height");
                    navigationBarHeight = systemDimension("navigation_bar_height");
                    onStatusBarRevealed();
                } else if (!shown && systemBarsShown) {
                    systemBarsShown = false;
                    onStatusBarHidden();
                }
            }
        });
    }

    private int systemDimension(String name) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        return id != 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserLocator.start(this);
        handler.removeCallbacks(renderLoop);
        handler.post(renderLoop);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(renderLoop);
        UserLocator.stop();
    }

    /**
     * Shows the user's location as a plain dot while it is recent, and redraws the map.
     */
    protected void render() {
        if (UserLocator.hasRelevantUserLocation()) {
            Location location = UserLocator.userLocation;
            if (userMarker == null)
                userMarker = new PersistentMarker(location.getLatitude(), location.getLongitude());
            else
                userMarker.moveTo(location.getLatitude(), location.getLongitude());
            map.drawMarker(userMarker);
        } else if (userMarker != null) {
            userMarker.remove();
        }
        map.invalidate();
    }

    protected void onMapClick(LatLng latLng) {
    }

    /**
     * Returns true when the tap is handled; false lets the map centre on the marker and show its
     * title.
     */
    protected boolean onMarkerClick(PersistentMarker marker) {
        return false;
    }

    /**
     * Returns true when the tap is handled; false lets the map close the info window.
     */
    protected boolean onInfoWindowClick(PersistentMarker marker) {
        return false;
    }

    protected void onStatusBarRevealed() {
    }

    protected void onStatusBarHidden() {
    }
}
