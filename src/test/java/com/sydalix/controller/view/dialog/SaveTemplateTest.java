/*
 * Checks that the preset button saves the six lenses' current parameters as one template that
 * survives a restart. The test seeds each lens, opens the camera screen and names the template in
 * the dialog. It waits for all six parameter reads before confirming, then reloads the database in
 * a fresh process and compares the stored fields with the seeded values.
 */
package com.sydalix.controller.view.dialog;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;
import com.sydalix.controller.TestSupport;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.view.activity.CameraActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The shoot panel's preset button: the current parameters saved as a template (TemplateDialog). */
public class SaveTemplateTest extends AppTest {

    @Test
    public void theCurrentParametersOfTheSixLensesAreSavedUnderTheGivenName() throws Exception {
        for (int i = 1; i <= 6; i++) {
            camera.lens(i).set("Record", "AppSwitchMode", "AppMode");
            camera.lens(i).set(10, "CtrlSetting", "LapseTime");
            camera.lens(i).set("Manual", "ISP", "Exposure", "Mode");
            // Each lens gets a different ISO so that a mix-up between lenses would show: lens 1
            // gets 100<<1 = 200, lens 2 gets 400 and lens 3 gets 100, and the pattern repeats for
            // lenses 4 to 6.
            camera.lens(i).set(String.valueOf(100 << (i % 3)), "ISP", "Exposure", "Manual", "ISO");
        }
        CameraActivity screen = openCamera();
        screen.findViewById(R.id.img_preset).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_template_name)).setText("night");
        // the parameters of all six lenses are read while the name is typed
        waitUntil(() -> GlobalSettings.getInstance().getISPList().size() == 6, 15000);
        // The click comes only after the wait, so all six lens entries are present when OK saves
        // the template.
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(screen.getString(R.string.str_template_success), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        TestSupport.newProcess(); // read back from the database file
        List<TemplateData> saved = dbaseManager.getInstance(app).filterTemplate(CameraManager.OBSIDIANS, 1);
        assertEquals(1, saved.size());
        TemplateData template = saved.get(0);
        // The stored name is the typed name with "+=video_S" appended.
        assertEquals("night+=video_S", template.TemplateName);
        assertEquals(10, template.TimeLapse);
        assertEquals("3000x2160@56", template.VideoSize);
        JSONObject isp = new JSONObject(template.AllISP);
        assertEquals(6, isp.length());
        // The JSON keys start at zero, so key i belongs to lens i+1: key "0" expects 100<<1 = 200,
        // which is lens 1's seed.
        for (int i = 0; i < 6; i++) {
            JSONObject exposure = isp.getJSONObject(String.valueOf(i)).getJSONObject("mExposure");
            assertEquals("Manual", exposure.getString("Mode"));
            assertEquals(String.valueOf(100 << ((i + 1) % 3)), exposure.getString("ISO"));
        }
    }
}
