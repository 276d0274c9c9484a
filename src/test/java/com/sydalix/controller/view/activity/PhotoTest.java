/*
 * Opens the photo screen from the camera screen in single-photo mode and checks its grid against
 * the camera's files. The grid has one tile per lens, showing a photo decoded from the file the
 * app downloaded. newest derives the expected names from the lenses' file lists, and showing
 * compares them with each tile's bitmap source path. The test also covers a tile zooming to 2.5
 * and back, JPG and DNG modes, saving to the phone's Pictures folder, and deleting from the
 * camera, after which the grid shows the next photos.
 */
package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.HeartBeat;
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
        // Takes the last matching name in each lens's list. A lens with no file of the type adds
        // nothing, which shifts the positions of later lenses.
        List<String> names = new ArrayList<>();
        for (int n = 1; n <= StandInCamera.LENS_COUNT; n++) {
            List<String> files = camera.lens(n).files();
            for (int i = files.size() - 1; i >= 0; i--) {
                // The suffix is matched with its dot and in the case given.
                if (files.get(i).endsWith("." + type)) {
                    names.add(files.get(i));
                    break;
                }
            }
        }
        return names;
    }

    private static View tile(PhotoActivity photos, int i) {
        return ((GridView) photos.findViewById(R.id.phone_gridview)).getChildAt(i);
    }

    /** Whether tile n shows the photo names[n] (lens n+1's), decoded from the file downloaded to the phone. */
    private static boolean showing(PhotoActivity photos, List<String> names) {
        for (int i = 0; i < names.size(); i++) {
            // A tile not yet laid out is null and counts as not showing.
            Drawable image = tile(photos, i) == null ? null : ((ImageView) tile(photos, i).findViewById(R.id.img_photo)).getDrawable();
            Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
            // String.valueOf turns a missing source path into "null", which fails. The leading
            // slash keeps a name from matching the tail of a longer name.
            if (bitmap == null || !String.valueOf(shadowOf(bitmap).getCreatedFromPath()).endsWith("/" + names.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theNewestPhotosAreShownZoomedSavedAndDeleted() throws Exception {
        setAllLenses("Photo_Single", "AppSwitchMode", "AppMode");
        CameraActivity cameraScreen = openCamera();
        View picture = cameraScreen.findViewById(R.id.img_picture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Opening waits until the heartbeat reports at least one photo.
        waitUntil(() -> HeartBeat.getInstance(app).getPhotoCount() > 0, 5000);
        picture.performClick();
        PhotoActivity photos = next(PhotoActivity.class);

        List<String> jpgs = newest("JPG");
        waitUntil(() -> showing(photos, jpgs), 10000);

        GridView grid = photos.findViewById(R.id.phone_gridview);
        // Index 2 is the third tile, which shows lens 3's photo.
        grid.performItemClick(tile(photos, 2), 2, 0);
        waitUntil(() -> tile(photos, 2).getScaleX() == 2.5f, 5000);
        grid.performItemClick(tile(photos, 2), 2, 0);
        waitUntil(() -> tile(photos, 2).getScaleX() == 1f, 5000);

        photos.findViewById(R.id.rb_photo_dng).performClick();
        // The save button is hidden in DNG mode and shown again in JPG mode.
        assertEquals(View.GONE, photos.findViewById(R.id.bt_photo_download).getVisibility());
        List<String> dngs = newest("DNG");
        waitUntil(() -> showing(photos, dngs), 10000);
        photos.findViewById(R.id.rb_photo_jpg).performClick();
        assertEquals(View.VISIBLE, photos.findViewById(R.id.bt_photo_download).getVisibility());
        waitUntil(() -> showing(photos, jpgs), 10000);

        // Saved photos land in a Sydalix folder under the public Pictures directory and keep the
        // camera's file names.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sydalix");
        photos.findViewById(R.id.bt_photo_download).performClick();
        // Saving and deleting each ask for confirmation first.
        ShadowDialog.getLatestDialog().findViewById(R.id.style_button_ok).performClick();
        waitUntil(() -> photos.getString(R.string.Download_photo_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        for (int n = 1; n <= 6; n++) {
            String name = jpgs.get(n - 1);
            // Each saved file must match the camera's bytes for that lens's photo.
            assertArrayEquals(camera.lens(n).fileBytes(name), Files.readAllBytes(new File(album, name).toPath()));
        }

        photos.findViewById(R.id.bt_photo_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.style_button_ok).performClick();
        waitUntil(() -> photos.getString(R.string.delete_photo_successfully).equals(ShadowToast.getTextOfLatestToast()), 10000);
        for (int n = 1; n <= 6; n++) {
            // The delete removes each lens's JPG that was shown.
            assertFalse(camera.lens(n).files().contains(jpgs.get(n - 1)));
        }
        // The grid shows the photos that are now the newest.
        List<String> older = newest("JPG");
        waitUntil(() -> showing(photos, older), 10000);
    }
}
