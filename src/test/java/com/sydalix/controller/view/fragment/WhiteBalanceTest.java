/*
 * Checks the white-balance panel: the mode, temperature and tint pickers, the five temperature
 * presets and the sync button, with each change confirmed in the lens settings. openPanel seeds
 * every lens with Auto, Sync OFF, 5500 K and tint 0 so that picker positions are known, then opens
 * the panel and settles. The tests also settle between swipes so that a late refresh cannot reset
 * a picker.
 */
package com.sydalix.controller.view.fragment;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;
import com.sydalix.controller.view.activity.CameraActivity;
import com.sydalix.controller.view.animation.PickerView;

import org.junit.Test;

/** The white-balance panel of the camera screen (WhiteBalanceFragment, WhiteBalancePresenter). */
public class WhiteBalanceTest extends AppTest {

    private CameraActivity openPanel() {
        setAllLenses("Auto", "ISP", "WB", "Mode");
        setAllLenses("OFF", "ISP", "WB", "Sync");
        setAllLenses(5500, "ISP", "WB", "Manual", "ColorTemp");
        setAllLenses(0, "ISP", "WB", "Manual", "Tint");
        CameraActivity screen = openCamera();
        screen.findViewById(R.id.btn_wb).performClick();
        waitUntil(() -> screen.findViewById(R.id.white_balance_mode) != null, 15000);
        settle();
        return screen;
    }

    @Test
    public void theManualModeTemperatureAndTintReachTheLens() {
        CameraActivity screen = openPanel();
        PickerView temperature = screen.findViewById(R.id.white_temperature);

        // One notch from Auto selects Manual.
        swipe(screen.findViewById(R.id.white_balance_mode), 1);
        waitUntil(() -> "Manual".equals(camera.lens(1).get("ISP", "WB", "Mode")), 15000);
        settle();
        assertEquals(30, shown(temperature)); // the Manual 5500 K

        // Each temperature notch is 100 K, so five notches from 5500 give 6000.
        swipe(temperature, 5);
        waitUntil(() -> Integer.valueOf(6000).equals(camera.lens(1).get("ISP", "WB", "Manual", "ColorTemp")), 15000);
        settle();
        // Tint moves one unit per notch, from 0 to 4. The temperature set before must survive
        // this, and lens 2 stays Auto because Sync is OFF.
        swipe(screen.findViewById(R.id.white_balance_tint), 4);
        waitUntil(() -> Integer.valueOf(4).equals(camera.lens(1).get("ISP", "WB", "Manual", "Tint")), 15000);
        assertEquals(6000, camera.lens(1).get("ISP", "WB", "Manual", "ColorTemp"));
        assertEquals("Auto", camera.lens(2).get("ISP", "WB", "Mode"));
    }

    @Test
    public void eachPresetSetsItsTemperature() {
        CameraActivity screen = openPanel();
        // Two notches from Auto also land on Manual, as the wait confirms.
        swipe(screen.findViewById(R.id.white_balance_mode), 2);
        waitUntil(() -> "Manual".equals(camera.lens(1).get("ISP", "WB", "Mode")), 15000);
        settle();

        int[] presets = {R.id.daylight_wb, R.id.fluorescence_wb, R.id.sunshine_wb, R.id.cloudy_wb, R.id.shadow_wb};
        // kelvin[i] is the temperature expected for presets[i].
        int[] kelvin = {2800, 4000, 5500, 6500, 7500};
        TextView label = screen.findViewById(R.id.temperature_value);
        for (int i = 0; i < presets.length; i++) {
            screen.findViewById(presets[i]).performClick();
            // Copied to an effectively final local so the lambdas can use it.
            int k = kelvin[i];
            waitUntil(() -> Integer.valueOf(k).equals(camera.lens(1).get("ISP", "WB", "Manual", "ColorTemp")), 15000);
            // Every preset also leaves the tint at 0.
            assertEquals(0, camera.lens(1).get("ISP", "WB", "Manual", "Tint"));
            settle();
            waitUntil(() -> label.getText().toString().equals(k + "K"), 15000);
        }
    }

    @Test
    public void whiteBalanceSyncSetsEveryLensAtOnce() {
        CameraActivity screen = openPanel();
        // A second tap on the white-balance button, with its panel already open, turns Sync on for
        // all six lenses.
        screen.findViewById(R.id.btn_wb).performClick();
        waitUntil(() -> {
            for (int i = 1; i <= 6; i++) {
                if (!"ON".equals(camera.lens(i).get("ISP", "WB", "Sync"))) {
                    return false;
                }
            }
            return true;
        }, 15000);
        settle();

        swipe(screen.findViewById(R.id.white_balance_mode), 1);
        waitUntil(() -> "Manual".equals(camera.lens(6).get("ISP", "WB", "Mode")), 15000);
        settle();
        // Ten notches down at 100 K each take 5500 to 4500, which is then checked on every lens.
        swipe(screen.findViewById(R.id.white_temperature), -10);
        waitUntil(() -> Integer.valueOf(4500).equals(camera.lens(6).get("ISP", "WB", "Manual", "ColorTemp")), 15000);
        for (int i = 1; i <= 6; i++) {
            assertEquals(4500, camera.lens(i).get("ISP", "WB", "Manual", "ColorTemp"));
        }
    }
}
