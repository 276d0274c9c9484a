package com.sydalix.controller.view.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;

import org.robolectric.shadows.ShadowActivity;

/** The jobs reached from the camera screen: start → Wi-Fi → camera list → camera → its screens. */
abstract class CameraJobTest extends AppTest {

    /** The camera screen's settings button → SettingActivity. */
    protected SettingActivity openSettings(CameraActivity cameraScreen) {
        cameraScreen.findViewById(R.id.img_setting).performClick();
        return next(SettingActivity.class);
    }

    /** Start → … → the camera screen → its settings button → SettingActivity. */
    protected SettingActivity openSettings() {
        return openSettings(openCamera());
    }

    /** The position of the settings row named by nameId. */
    protected static int settingRow(SettingActivity settings, int nameId) {
        ListView rows = settings.findViewById(R.id.camera_setting);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView title = row(rows, i).findViewById(R.id.item_name);
            if (title != null && settings.getString(nameId).equals(title.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + settings.getString(nameId));
    }

    /** Taps the settings row named by nameId. */
    protected static void tapSetting(SettingActivity settings, int nameId) {
        click(settings.findViewById(R.id.camera_setting), settingRow(settings, nameId));
    }

    /** A tap on row position of a list, as the user's finger gives it. */
    protected static void click(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, adapter.getItemId(position));
    }

    /** The row a list shows at position. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Hands the finished child's result back to the screen that started it, as Android does. */
    protected static void returnResult(Activity parent, Activity child) {
        ShadowActivity finished = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), finished.getResultCode(), finished.getResultIntent());
    }
}
