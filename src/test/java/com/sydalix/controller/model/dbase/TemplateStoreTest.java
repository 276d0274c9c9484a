/*
 * Tests how dbaseManager stores PINs per serial number and templates, and what it reads back from
 * the database. reopen clears the dbaseManager and DatabaseHelper singletons and gets a fresh
 * manager, so every check after a reopen sees only what the database kept, as a new process would.
 * setUp reopens before each test, so no test uses a manager built for another test's application.
 * template fills every column with fixed values, so the reads can check each one.
 */
package com.sydalix.controller.model.dbase;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sydalix.controller.TestSupport;
import com.sydalix.controller.util.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        reopen();
    }

    /** A new process: the singletons load everything again from the database file. */
    private dbaseManager reopen() {
        // Both singletons are cleared so that the next getInstance builds its helper and loads its
        // data again.
        TestSupport.setStatic(dbaseManager.class, "instance", null);
        TestSupport.setStatic(DatabaseHelper.class, "instance", null);
        return dbaseManager.getInstance(context);
    }

    private static TemplateData template(String name, int cameraMode, int shootMode) {
        TemplateData data = new TemplateData();
        data.TemplateName = name;
        data.CameraMode = cameraMode;
        data.shootMode = shootMode;
        data.PictureProfile = "Vivid";
        data.VideoSize = "3000x3000@30";
        data.VideoBitrate = 100;
        data.AllISP = "{\"1\":{}}";
        return data;
    }

    @Test
    public void pinIsSavedPerSnAndTheNewestWins() {
        dbaseManager db = dbaseManager.getInstance(context);
        // Before any add, getSavedPin gives null.
        assertNull(db.getSavedPin("SN1"));
        assertTrue(db.addSnPinInfo("SN1", "1111"));
        // A second add for SN1 still returns true; after reopen the later "2222" is read back, not
        // "1111".
        assertTrue(db.addSnPinInfo("SN1", "2222"));
        assertTrue(db.addSnPinInfo("SN2", "3333"));

        db = reopen();
        assertEquals("2222", db.getSavedPin("SN1"));
        assertEquals("3333", db.getSavedPin("SN2"));
    }

    @Test
    public void templatesAreFilteredByCameraTypeAndShootMode() {
        dbaseManager db = dbaseManager.getInstance(context);
        // With no templates stored, filterTemplate returns null rather than an empty list.
        assertNull(db.filterTemplate(CameraManager.OBSIDIANS, 2));
        db.addTemplate(template("day", CameraManager.OBSIDIANS, 2));
        db.addTemplate(template("night", CameraManager.OBSIDIANS, 3));
        db.addTemplate(template("r", CameraManager.OBSIDIANR, 2));

        db = reopen();
        // Of the three templates only "day" matches both type OBSIDIANS and shoot mode 2: "night"
        // differs in mode and "r" in camera type.
        List<TemplateData> found = db.filterTemplate(CameraManager.OBSIDIANS, 2);
        assertEquals(1, found.size());
        TemplateData day = found.get(0);
        assertEquals("day", day.TemplateName);
        assertEquals("Vivid", day.PictureProfile);
        assertEquals("3000x3000@30", day.VideoSize);
        assertEquals(100, day.VideoBitrate);
        assertEquals("{\"1\":{}}", day.AllISP);
        assertTrue(db.existTemplateName("night"));
        // The name lookup is case-sensitive.
        assertFalse(db.existTemplateName("Night"));

        assertTrue(db.deleteTemplateById(day.id));
        // "night" and "r" remain, so the filter now gives an empty list, not the null it gives
        // when no template is stored at all.
        assertTrue(reopen().filterTemplate(CameraManager.OBSIDIANS, 2).isEmpty());
    }

    @Test
    public void aTemplateSavedInThisRunIsDeletedFromTheDatabase() {
        dbaseManager db = dbaseManager.getInstance(context);
        assertTrue(db.addTemplate(template("dusk", CameraManager.OBSIDIANS, 2)));
        TemplateData saved = db.filterTemplate(CameraManager.OBSIDIANS, 2).get(0);
        assertTrue(db.deleteTemplateById(saved.id));
        // Deleting the only template leaves none stored, so filterTemplate returns null after the
        // reopen.
        assertNull(reopen().filterTemplate(CameraManager.OBSIDIANS, 2));
    }

    @Test
    public void theDefaultTemplateOfAnSnIsReplacedNotAdded() {
        dbaseManager db = dbaseManager.getInstance(context);
        // DEFAULT_TEMPLATE formatted with the serial gives that serial's default name, the same
        // for both saves.
        String name = String.format(TemplateData.DEFAULT_TEMPLATE, "SN9");
        assertTrue(db.saveDefaultTemplate(template(name, CameraManager.OBSIDIANS, 3)));
        TemplateData second = template(name, CameraManager.OBSIDIANS, 1);
        second.VideoBitrate = 60;
        assertTrue(db.saveDefaultTemplate(second));

        db = reopen();
        TemplateData saved = db.getCurTemplateBySN("SN9");
        // The second save replaced the first: the read gives its shoot mode 1 and bitrate 60.
        assertEquals(1, saved.shootMode);
        assertEquals(60, saved.VideoBitrate);
        // A serial with no default template gives null.
        assertNull(db.getCurTemplateBySN("SN8"));
        // A default template is not one of the user's templates.
        assertFalse(db.existTemplateName(name));
    }
}
