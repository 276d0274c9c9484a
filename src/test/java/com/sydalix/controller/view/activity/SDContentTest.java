/*
 * Drives the SD content screens against the per-lens file lists of the camera object, which
 * fillCards resets before each test to two JPGs, one DNG and one MP4 per card. Each test opens the
 * content screen from Settings and waits for the loaded-count toast. It then moves from a tab's
 * folder list into FolderActivity or FileActivity, and on to DownloadManagerActivity. The asserts
 * compare what each list shows with the files each lens holds, so deletes are checked on the
 * lenses and downloads byte for byte against the copies on the phone.
 */
package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.okserver.download.DownloadInfo;
import com.lzy.okserver.download.DownloadManager;
import com.sydalix.controller.R;
import com.sydalix.standin.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** SD content: video / JPG / DNG folders, load more, a folder's files, delete and download them. */
public class SDContentTest extends CameraJobTest {

    /**
     * Reads the text of the TextView with this id inside a row; if a view of another type sits
     * under that id, the cast throws ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Collects that text from every adapter row in adapter order, so a caller can compare a whole
     * list in one assert.
     */
    private static List<String> names(ListView list, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(list, i), id));
        }
        return names;
    }

    /**
     * Every card holds two JPG shots in one minute, then a DNG shot and a video in the next two.
     * Lens 1's JPGs are 2 MiB.
     */
    @Before
    public void fillCards() {
        // Every lens is cleared and set to answer at once, so each test starts from the same four
        // files per card and no earlier test's files or delays carry over.
        for (int i = 1; i <= StandInCamera.LENS_COUNT; i++) {
            camera.lens(i).clearFiles();
            camera.lens(i).setReplyDelay(0);
            for (String shot : new String[]{"20240506_101500_0001", "20240506_101505_0002"}) {
                // A file name is the shot name plus a two-digit lens number, so each lens holds
                // one file per shot. Only lens 1's JPGs get the 2 MiB body that the size column
                // later shows as 2.0MB.
                camera.lens(i).addFile(String.format(Locale.US, "%s_%02d.JPG", shot, i),
                        i == 1 ? new byte[2 * 1024 * 1024] : ("jpg " + shot + i).getBytes());
            }
            // The DNG and the MP4 fall one and two minutes after the JPGs, so each file type lands
            // in a folder of its own minute.
            camera.lens(i).addFile(String.format(Locale.US, "20240506_101600_0003_%02d.DNG", i), ("dng" + i).getBytes());
            camera.lens(i).addFile(String.format(Locale.US, "20240506_101700_0004_%02d.MP4", i), ("mp4" + i).getBytes());
        }
    }

    /**
     * Goes through Settings, as the app does, and returns the content screen that this opens.
     */
    private SDContentActivity openContent() {
        SettingActivity settings = openSettings();
        tapSetting(settings, R.string.sd_content);
        return next(SDContentActivity.class);
    }

    @Test
    public void eachTabListsItsFoldersAndLoadMoreBringsTheNextPage() {
        // Lens 1 holds 103 more JPGs, newer than the rest: a second page of them.
        for (int k = 0; k < 103; k++) {
            // k % 60 keeps the seconds field at two digits, so all 103 files share one minute
            // folder. 9000 + k keeps each name distinct even where the seconds repeat, as for k =
            // 0 and k = 60.
            camera.lens(1).addFile(String.format(Locale.US, "20190101_0000%02d_%04d_01.JPG", k % 60, 9000 + k), new byte[]{1});
        }
        SDContentActivity content = openContent();
        ListView videos = content.findViewById(R.id.sd_video_content);
        // The first tab is video, and one MP4 per lens makes the count 6.
        waitUntil(() -> content.getString(R.string.str_Loaded_count, 6).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(1, videos.getAdapter().getCount());
        // All six MP4s share one minute, so the list has a single folder named by that minute.
        assertEquals("20240506_1017", text(row(videos, 0), R.id.folder_item_name));
        click(videos, 0);
        FileActivity videoFiles = next(FileActivity.class);
        ListView videoList = videoFiles.findViewById(R.id.file_list);
        // Six video files are not more than six, so the folder opens straight to its files and not
        // to a FolderActivity.
        assertEquals(6, videoList.getAdapter().getCount());
        videoFiles.findViewById(R.id.btn_file_all).performClick(); // the first tap selects every file
        ImageView mark = row(videoList, 5).findViewById(R.id.img_select);
        // The last row carries the selected mark, which shows that select-all reached the end of
        // the list.
        assertEquals(R.mipmap.template_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // The download button stays hidden on the video file list even with files selected.
        assertEquals(View.GONE, videoFiles.findViewById(R.id.file_download).getVisibility());
        videoFiles.findViewById(R.id.file_image_back).performClick();
        // Hands the closed file screen's result back to the content screen before its tabs are
        // used again.
        returnResult(content, videoFiles);

        content.findViewById(R.id.rb_photo_jpg).performClick();
        ListView jpgs = content.findViewById(R.id.sd_photo_jpg_content);
        // The 12 JPGs from fillCards plus lens 1's 103 make 115. The first load reports 110 of
        // them, and the list shows both minute folders.
        waitUntil(() -> content.getString(R.string.str_Loaded_count, 110).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(Set.of("20240506_1015", "20190101_0000"), new HashSet<>(names(jpgs, R.id.folder_item_name)));
        // Load more shows its progress row while the next page is fetched, and hides it once the
        // remaining 5 (115 - 110) are in.
        content.findViewById(R.id.load_more).performClick();
        assertEquals(View.VISIBLE, content.findViewById(R.id.layout_load_more).getVisibility());
        waitUntil(() -> content.getString(R.string.str_Loaded_count, 5).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(View.INVISIBLE, content.findViewById(R.id.layout_load_more).getVisibility());
        // With all 115 loaded, another tap has nothing to fetch and only shows the no-more toast.
        content.findViewById(R.id.load_more).performClick();
        assertEquals(content.getString(R.string.str_no_more), ShadowToast.getTextOfLatestToast());

        content.findViewById(R.id.rb_photo_dng).performClick();
        ListView dngs = content.findViewById(R.id.sd_photo_dng_content);
        // There is one DNG per lens, all in one minute, which gives a single folder.
        waitUntil(() -> dngs.getAdapter().getCount() == 1, 10000);
        assertEquals("20240506_1016", text(row(dngs, 0), R.id.folder_item_name));
    }

    @Test
    public void theLoadedCountComesOnceEveryLensHasAnswered() {
        // With lens 6 empty, only five lenses have videos, so the correct count is 5 and not 6.
        camera.lens(6).clearFiles(); // lens 6 holds no video
        SettingActivity settings = openSettings();
        for (int i = 2; i <= 5; i++) {
            // Lenses 2 to 5 reply a second late, so a count shown before every lens has answered
            // would be lower than 5.
            camera.lens(i).setReplyDelay(1000); // busy lenses answer a second late
        }
        // The count is taken before the tap so the asserts below can prove that exactly one new
        // toast appeared: one count after all replies, not one per lens.
        int shown = ShadowToast.shownToastCount();
        tapSetting(settings, R.string.sd_content);
        SDContentActivity content = next(SDContentActivity.class);
        waitUntil(() -> ShadowToast.shownToastCount() > shown, 10000);
        assertEquals(content.getString(R.string.str_Loaded_count, 5), ShadowToast.getTextOfLatestToast());
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void aFoldersFilesAreDeletedFromTheCameraAndDownloadedToThePhone() throws Exception {
        SDContentActivity content = openContent();
        // The video load has to finish first; otherwise its toast could still be the latest one
        // when the JPG count is awaited.
        waitUntil(() -> content.getString(R.string.str_Loaded_count, 6).equals(ShadowToast.getTextOfLatestToast()), 10000);
        content.findViewById(R.id.rb_photo_jpg).performClick();
        ListView jpgs = content.findViewById(R.id.sd_photo_jpg_content);
        waitUntil(() -> content.getString(R.string.str_Loaded_count, 12).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Both JPG shots fall in the same minute, so all 12 files form one folder.
        assertEquals(1, jpgs.getAdapter().getCount());
        // Two shots of six lenses: more than six files, so the folder opens its shots.
        click(jpgs, 0);
        FolderActivity folder = next(FolderActivity.class);
        assertEquals("20240506_1015", ((TextView) folder.findViewById(R.id.title_bar_name)).getText().toString());
        ListView shots = folder.findViewById(R.id.sd_folder_content);
        // The folder's two rows are the two shots.
        assertEquals(2, shots.getAdapter().getCount());
        String shot = text(row(shots, 0), R.id.folder_item_name);
        click(shots, 0);
        FileActivity files = next(FileActivity.class);
        // The file screen's title is the name of the shot tapped in the folder.
        assertEquals(shot, ((TextView) files.findViewById(R.id.folder_name)).getText().toString());
        ListView list = files.findViewById(R.id.file_list);
        List<String> six = names(list, R.id.template_name);
        assertEquals(6, six.size());
        // Rows come in lens order: row i holds lens i + 1's file of this shot, so row 0 ends in
        // _01.JPG.
        for (int i = 0; i < 6; i++) {
            assertTrue(six.get(i), six.get(i).startsWith(shot) && six.get(i).endsWith(String.format(Locale.US, "_%02d.JPG", i + 1)));
        }
        // Lens 1's body of 2 * 1024 * 1024 bytes shows as 2.0MB.
        assertEquals("2.0MB", text(row(list, 0), R.id.temperature_item_value));

        // Tapping a row toggles its selection; the first two rows are lens 1's and lens 2's files.
        click(list, 0);
        click(list, 1);
        files.findViewById(R.id.file_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.style_button_ok).performClick();
        // The list shrinks from 6 rows to 4 once both deletes have been done on the camera.
        waitUntil(() -> list.getAdapter().getCount() == 4, 10000);
        assertFalse(camera.lens(1).files().contains(six.get(0)));
        assertFalse(camera.lens(2).files().contains(six.get(1)));
        // Lens 3's file was not selected, so it stays on its card.
        assertTrue(camera.lens(3).files().contains(six.get(2)));
        // The remaining rows keep their order and now start at lens 3's file.
        assertEquals(six.subList(2, 6), names(list, R.id.template_name));

        // After the delete, the first two rows are lens 3's and lens 4's files.
        click(list, 0);
        click(list, 1);
        files.findViewById(R.id.file_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.style_button_ok).performClick();
        // Confirming the download opens the download manager screen.
        DownloadManagerActivity downloads = next(DownloadManagerActivity.class);
        ListView queue = downloads.findViewById(R.id.download_list);
        // Waits until both queued tasks show 100%, so the byte check below reads finished files.
        waitUntil(() -> queue.getAdapter().getCount() == 2
                && "100%".equals(text(row(queue, 0), R.id.download_item_state))
                && "100%".equals(text(row(queue, 1), R.id.download_item_state)), 10000);
        // The queue follows the selection order: lens 3's file first, then lens 4's.
        assertEquals(six.subList(2, 4), names(queue, R.id.download_item_name));
        for (DownloadInfo task : DownloadManager.getInstance().getAllTask()) {
            // After the 20-character shot name and its underscore, characters 21 and 22 of the
            // file name are the two-digit lens number; 03 gives lens 3. Each download is then
            // compared with the bytes on the lens it came from.
            int lens = Integer.parseInt(task.getFileName().substring(21, 23));
            assertArrayEquals(camera.lens(lens).fileBytes(task.getFileName()), Files.readAllBytes(new File(task.getTargetPath()).toPath()));
        }
    }
}
