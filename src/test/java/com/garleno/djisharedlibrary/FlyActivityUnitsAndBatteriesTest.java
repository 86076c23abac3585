/*
 * Robolectric tests for three things: speed and altitude units on the fly screen, the battery
 * sub-menu rows, and the BatteryDisplay icon. Unit changes made in preferences appear after a
 * pause and resume. The battery row count follows the aircraft's battery count after a reconnect.
 * A table of cases checks the icon level for each percentage and blink phase.
 */
package com.garleno.djisharedlibrary;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garleno.sharedlibrary.BatteryDisplay;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dji.common.battery.BatteryState;

import static com.garleno.flyingapp.FlightHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlyActivityUnitsAndBatteriesTest {
    @Test
    public void speedsAndAltitudeFollowTheUnitsAfterResume() throws Exception {
        startBehindFirewall();
        // Velocity components of 3 and 4 give a horizontal speed of 5.0 m/s. The -2 component
        // appears as 2.0 m/s, shown without its sign.
        flightController().getState().setVelocity(3, 4, -2);
        flightController().getState().setAircraftLocation(50, 8, 100);
        ActivityController<FlyActivity> controller = flyScreen();
        FlyActivity fly = controller.get();
        assertTexts(fly, "5.0 m/s", "2.0 m/s", "100.0 m");
        // commit writes synchronously, so the preference is stored before onResume reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(Preferences.UNITS_KEY, Preferences.UNITS_IMPERIAL).commit();
        // Only pause and resume run, with no recreation, so the new units must be read again in
        // onResume.
        controller.pause().resume();
        advance(100);
        // The imperial values are converted from metric: 5 m/s is about 11.18 mph, 2 m/s is about
        // 4.47 mph and 100 m is about 328.08 ft, each rounded to one decimal.
        assertTexts(fly, "11.2 mph", "4.5 mph", "328.1 ft");
    }

    private static void assertTexts(FlyActivity fly, String horizontal, String vertical, String altitude) {
        assertEquals(horizontal, fly.horizontalSpeed.getText().toString());
        assertEquals(vertical, fly.verticalSpeed.getText().toString());
        assertEquals(altitude, fly.altitude.getText().toString());
    }

    @Test
    public void batteryRowsFollowTheAircraftsBatteries() throws Exception {
        startBehindFirewall();
        FlyActivity fly = flyScreen().get();
        // The screen starts with two battery rows.
        assertEquals(2, fly.batterySubMenu.getChildCount());
        setBatteryCount(3);
        assertEquals(3, fly.batterySubMenu.getChildCount());
        aircraft().getBatteries().get(1).pushState(new BatteryState(40, 25, -1000, 15000, 5000, 90, 10));
        advance(100);
        // The second battery's 40% appears in row index 1, labelled with its 1-based number.
        assertEquals("Battery 2: 40%", rowText(fly, 1));
        setBatteryCount(1);
        assertEquals(1, fly.batterySubMenu.getChildCount());
        // After the rebuild the only row shows 0%, because no state has been pushed for the first
        // battery in this test.
        assertEquals("Battery 1: 0%", rowText(fly, 0));
    }

    /**
     * The count change only takes effect through a disconnect and reconnect. The 500 ms after
     * reconnecting lets the rows be rebuilt before the caller asserts.
     */
    private static void setBatteryCount(int n) {
        aircraft().setBatteryCount(n);
        aircraft().setConnected(false);
        advance(100);
        aircraft().setConnected(true);
        advance(500);
    }

    private static String rowText(FlyActivity fly, int i) {
        // Each row is a LinearLayout with the icon as child 0 and the label as child 1.
        return ((TextView) ((LinearLayout) fly.batterySubMenu.getChildAt(i)).getChildAt(1)).getText().toString();
    }

    @Test
    public void rowIconUsesTheFlyScreenBandsAndBlinks() {
        // A bare Activity hosts BatteryDisplay directly, so the icon bands are tested apart from
        // the fly screen; the display adds its row as child 0 of parent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        BatteryDisplay row = new BatteryDisplay(activity, parent, 0);
        ImageView icon = (ImageView) ((LinearLayout) parent.getChildAt(0)).getChildAt(0);
        // percent, blinkOn, expected level
        int[][] cases = {{0, 1, 0}, {12, 0, 0}, {12, 1, 1}, {13, 0, 1}, {25, 0, 1}, {25, 1, 2},
                {38, 0, 2}, {87, 0, 3}, {88, 0, 4}, {100, 0, 4}};
        int[] icons = {R.drawable.battery_0, R.drawable.battery_1, R.drawable.battery_2, R.drawable.battery_3, R.drawable.battery_4};
        // A blink-on phase can raise the level by one. At 12% the icon is level 0 with the blink
        // off and level 1 with it on, and 25% likewise moves from 1 to 2. At 0% the level stays 0.
        for (int[] c : cases) {
            row.setBatteryPercentage(activity, c[0], c[1] == 1);
            assertEquals(c[0] + "%", icons[c[2]], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
