package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.util.SDDataUtil;
import com.sydalix.standin.StandInCamera;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Photos: the newest photo of each lens, zoom one, JPG/DNG, save to the phone, delete from the camera. */
public class PhotoTest extends CameraJobTest {

    /** Lens n's newest file of the type, as the camera lists them (newest first). */
    private static List<String> newest(String type) {
        List<String> names = new ArrayList<>();
        for (int n = 1; n <= StandInCamera.LENS_COUNT; n++) {
            List<String> files = camera.lens(n).files();
            for (int i = files.size() - 1; i >= 0; i--) {
                if (files.get(i).endsWith("." + type)) {
                    names.add(files.get(i));
                    break;
                }
            }
        }
        return names;
    }

    private static List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int n = 1; n <= StandInCamera.LENS_COUNT; n++) {
            names.add(SDDataUtil.getInstance().getPhotoNameByCmdId(n));
        }
        return names;
    }

    private static View tile(PhotoActivity photos, int i) {
        return ((GridView) photos.findViewById(R.id.phone_gridview)).getChildAt(i);
    }

    @Test
    public void theNewestPhotosAreShownZoomedSavedAndDeleted() throws Exception {
        setAllLenses("Photo_Single", "AppSwitchMode", "AppMode");
        CameraActivity cameraScreen = openCamera();
        View picture = cameraScreen.findViewById(R.id.img_picture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        waitUntil(() -> HeartBeat.getInstance(app).getPhotoCount() > 0, 5000);
        picture.performClick();
        PhotoActivity photos = next(PhotoActivity.class);

        List<String> jpgs = newest("JPG");
        waitUntil(() -> jpgs.equals(shown()) && tile(photos, 5) != null
                && ((ImageView) tile(photos, 5).findViewById(R.id.img_photo)).getDrawable() != null, 10000);
        for (int i = 0; i < 6; i++) {
            assertNotNull(((ImageView) tile(photos, i).findViewById(R.id.img_photo)).getDrawable());
        }

        GridView grid = photos.findViewById(R.id.phone_gridview);
        grid.performItemClick(tile(photos, 2), 2, 0);
        waitUntil(() -> tile(photos, 2).getScaleX() == 2.5f, 5000);
        grid.performItemClick(tile(photos, 2), 2, 0);
        waitUntil(() -> tile(photos, 2).getScaleX() == 1f, 5000);

        photos.findViewById(R.id.rb_photo_dng).performClick();
        assertEquals(View.GONE, photos.findViewById(R.id.bt_photo_download).getVisibility());
        List<String> dngs = newest("DNG");
        waitUntil(() -> dngs.equals(shown()), 10000);
        photos.findViewById(R.id.rb_photo_jpg).performClick();
        assertEquals(View.VISIBLE, photos.findViewById(R.id.bt_photo_download).getVisibility());
        try { waitUntil(() -> jpgs.equals(shown()), 10000); } catch (AssertionError e) { throw new AssertionError(jpgs + " vs " + shown() + " child " + grid.getChildCount()); }

        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sydalix");
        try { waitUntil(() -> {
            photos.findViewById(R.id.bt_photo_download).performClick();
            return !photos.getString(R.string.download_photo_warning).equals(ShadowToast.getTextOfLatestToast());
        }, 10000); } catch (AssertionError e) {
            Object a = grid.getAdapter();
            java.lang.reflect.Field r = a.getClass().getDeclaredField("mRequestCount"); r.setAccessible(true);
            java.lang.reflect.Field c = a.getClass().getDeclaredField("mSuccessCount"); c.setAccessible(true);
            throw new AssertionError("req " + r.get(a) + " ok " + c.get(a));
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.style_button_ok).performClick();
        waitUntil(() -> photos.getString(R.string.Download_photo_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        for (int n = 1; n <= 6; n++) {
            String name = jpgs.get(n - 1);
            assertArrayEquals(camera.lens(n).fileBytes(name), Files.readAllBytes(new File(album, name).toPath()));
        }

        photos.findViewById(R.id.bt_photo_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.style_button_ok).performClick();
        waitUntil(() -> photos.getString(R.string.delete_photo_successfully).equals(ShadowToast.getTextOfLatestToast()), 10000);
        for (int n = 1; n <= 6; n++) {
            assertFalse(camera.lens(n).files().contains(jpgs.get(n - 1)));
        }
        // The grid shows the photos that are now the newest.
        List<String> older = newest("JPG");
        waitUntil(() -> older.equals(shown()), 10000);
    }
}
