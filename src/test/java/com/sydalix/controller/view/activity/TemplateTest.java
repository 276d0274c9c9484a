/*
 * Drives the template screen opened from Settings. Templates come from the database, either
 * written directly by savedEarlier or saved from the preset button on the camera screen. The list
 * shows only those that match the camera type and the current shoot mode. Tapping a template opens
 * a per-lens table, read here from TableView's private fields; confirming applies the stored ISP
 * settings to the lenses. Delete mode removes a template from the list, and a call to
 * TestSupport.newProcess then confirms the database agrees.
 */
package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.TestSupport;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.view.animation.TableView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Templates: listed per camera type and shoot mode, shown per lens, applied, deleted. */
public class TemplateTest extends CameraJobTest {

    /**
     * Opens the template screen from its row in the given Settings screen.
     */
    private TemplateActivity openTemplates(SettingActivity settings) {
        tapSetting(settings, R.string.str_template);
        return next(TemplateActivity.class);
    }

    /** The rows the table was given, header first. */
    @SuppressWarnings("unchecked")
    private static List<String> table(TableView table) throws ReflectiveOperationException {
        // Reads the private fields mHeader and mContents by name, so renaming either one in
        // TableView breaks this helper.
        Field header = TableView.class.getDeclaredField("mHeader");
        Field contents = TableView.class.getDeclaredField("mContents");
        header.setAccessible(true);
        contents.setAccessible(true);
        List<String> rows = new ArrayList<>();
        // Each row becomes one string joined with |, header first, so a whole table compares as
        // one list.
        rows.add(String.join("|", (String[]) header.get(table)));
        for (String[] row : (List<String[]>) contents.get(table)) {
            rows.add(String.join("|", row));
        }
        return rows;
    }

    /** A template an earlier run of the app saved. */
    private void savedEarlier(String name, int cameraType, int shootMode) {
        TemplateData data = new TemplateData();
        // The stored name carries a +=suffix, and the list shows only the part before it, as the
        // asserts below expect.
        data.TemplateName = name;
        data.CameraMode = cameraType;
        data.shootMode = shootMode;
        // An empty JSON object serves as the per-lens ISP settings.
        data.AllISP = "{}";
        // addTemplate must report success, so a failed write stops the test here and not later at
        // the list.
        assertTrue(dbaseManager.getInstance(app).addTemplate(data));
        // Resets the process once the row is written.
        TestSupport.newProcess();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Takes only the name column of each row.
            names.add(((TextView) row(list, i).findViewById(R.id.template_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void withNoneSavedTheListIsEmptyAndDeleteAsksForOne() {
        setAllLenses("Record", "AppSwitchMode", "AppMode");
        TemplateActivity templates = openTemplates(openSettings());
        // In Record mode the title is the template string and the video string joined with -.
        assertEquals(templates.getString(R.string.str_template) + "-" + templates.getString(R.string.video),
                ((TextView) templates.findViewById(R.id.template_title)).getText().toString());
        assertEquals(0, ((ListView) templates.findViewById(R.id.template_list)).getAdapter().getCount());

        TextView edit = templates.findViewById(R.id.btn_set_template);
        // The first tap turns the button into delete.
        edit.performClick();
        assertEquals(templates.getString(R.string.str_delete), edit.getText().toString());
        // Deleting with nothing selected only shows a toast asking for a template.
        edit.performClick();
        assertEquals(templates.getString(R.string.please_select_template), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTemplateSavedInThisRunIsListedShownAppliedAndDeleted() throws Exception {
        // Shoot mode 1 shows in Record mode and 2 does not, so noon is a video template and snow a
        // photo one.
        savedEarlier("noon+=Video_S", CameraManager.OBSIDIANS, 1);
        savedEarlier("snow+=Photo_S", CameraManager.OBSIDIANS, 2);
        setAllLenses("Record", "AppSwitchMode", "AppMode");
        setAllLenses("Auto", "ISP", "Exposure", "Mode");
        setAllLenses("Auto", "ISP", "WB", "Mode");
        // Lens 2 uses manual exposure at ISO 400, and lens 3 manual white balance at 3200 with
        // tint 5; every other setting is auto, so the table shows values only in those cells.
        camera.lens(2).set("Manual", "ISP", "Exposure", "Mode");
        camera.lens(2).set("400", "ISP", "Exposure", "Manual", "ISO");
        camera.lens(3).set("Manual", "ISP", "WB", "Mode");
        camera.lens(3).set(3200, "ISP", "WB", "Manual", "ColorTemp");
        camera.lens(3).set(5, "ISP", "WB", "Manual", "Tint");

        // Saved from the camera screen's preset button.
        CameraActivity cameraScreen = openCamera();
        cameraScreen.findViewById(R.id.img_preset).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_template_name)).setText("dusk");
        // The save waits until the ISP settings of all six lenses are read, so the template holds
        // every lens.
        waitUntil(() -> GlobalSettings.getInstance().getISPList().size() == 6, 15000);
        name.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(cameraScreen.getString(R.string.str_template_success), ShadowToast.getTextOfLatestToast());

        // Since then the camera was changed.
        camera.lens(2).set("800", "ISP", "Exposure", "Manual", "ISO");
        camera.lens(3).set(6500, "ISP", "WB", "Manual", "ColorTemp");

        cameraScreen.findViewById(R.id.img_setting).performClick();
        TemplateActivity templates = openTemplates(next(SettingActivity.class));
        ListView list = templates.findViewById(R.id.template_list);
        // The video templates of this camera type: not the photo one.
        assertEquals(Arrays.asList("noon", "dusk"), names(list));

        // Row 1 is dusk, the template just saved.
        click(list, 1);
        Dialog details = ShadowDialog.getLatestDialog();
        String auto = templates.getString(R.string.exposure_auto);
        String manual = templates.getString(R.string.exposure_manual);
        // A lens that is not in manual mode shows / in that mode's value rows.
        assertEquals(Arrays.asList(
                "|CAM1|CAM2|CAM3|CAM4|CAM5|CAM6",
                String.join("|", templates.getString(R.string.str_ex_mode), auto, manual, auto, auto, auto, auto),
                String.join("|", templates.getString(R.string.iso), "/", "400", "/", "/", "/", "/"),
                String.join("|", templates.getString(R.string.shutter), "/", "20.00ms", "/", "/", "/", "/"),
                String.join("|", templates.getString(R.string.str_wb_mode), auto, auto, manual, auto, auto, auto),
                String.join("|", templates.getString(R.string.temperature), "/", "/", "3200", "/", "/", "/"),
                String.join("|", templates.getString(R.string.tint), "/", "/", "5", "/", "/", "/")),
                table(details.findViewById(R.id.template_table)));
        // The ISP set count is taken before applying, so the later wait counts only this
        // template's sets.
        long sets = ispSets();
        details.findViewById(R.id.details_button_ok).performClick();
        View wait = templates.findViewById(R.id.layout_wait);
        // The wait layout covers the screen while the template is applied and hides when it ends.
        assertEquals(View.VISIBLE, wait.getVisibility());
        waitUntil(() -> wait.getVisibility() != View.VISIBLE, 30000);
        assertEquals(templates.getString(R.string.str_set_template_success), ShadowToast.getTextOfLatestToast());
        // The template's per-lens settings follow it one by one.
        waitUntil(() -> ispSets() >= sets + 6, 15000);
        assertEquals("400", camera.lens(2).get("ISP", "Exposure", "Manual", "ISO"));
        assertEquals(3200, camera.lens(3).get("ISP", "WB", "Manual", "ColorTemp"));
        // Only the applied template, in row 1, shows the select mark.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.img_select).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.img_select).getVisibility());

        // Enters delete mode, selects dusk, then taps again to delete it.
        templates.findViewById(R.id.btn_set_template).performClick();
        click(list, 1);
        templates.findViewById(R.id.btn_set_template).performClick();
        assertEquals(templates.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("noon"), names(list));
        // Gone from the database too: a new process finds only the earlier one.
        TestSupport.newProcess();
        // Only noon is left among this camera type's video templates; snow does not appear because
        // its shoot mode is 2.
        List<TemplateData> left = dbaseManager.getInstance(app).filterTemplate(CameraManager.OBSIDIANS, 1);
        assertEquals(1, left.size());
        assertEquals("noon+=Video_S", left.get(0).TemplateName);
    }
}
