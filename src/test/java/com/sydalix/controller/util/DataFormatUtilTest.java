/*
 * Checks DataFormatUtil's paired conversions between the strings the screens show and the codes
 * the camera takes. Each entry of the app's lists and arrays is sent to a code and back, and a few
 * codes are fixed by value. The results depend on static state, CameraManager.CameraType and
 * DataFormatUtil.BitRate, which the tests change and tearDown puts back to OBSIDIANS and 60. The
 * last test checks TimeTools.isFastClick.
 */
package com.sydalix.controller.util;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversions between what the screens show and the codes the camera takes. */
@RunWith(RobolectricTestRunner.class)
public class DataFormatUtilTest {

    @After
    public void tearDown() {
        // These statics are not reset between tests, so restoring them keeps later tests from
        // running with type R or a bitrate of 100.
        DataFormatUtil.BitRate = 60;
        CameraManager.CameraType = CameraManager.OBSIDIANS;
    }

    @Test
    public void videoSizeCodesDecodeToTheSizeTheyWereBuiltFrom() {
        for (int type : new int[]{CameraManager.OBSIDIANS, CameraManager.OBSIDIANR}) {
            CameraManager.CameraType = type;
            // getFormatVideoSizeList depends on the CameraType set just above, so each type's own
            // sizes must decode from their codes.
            for (String size : DataFormatUtil.getFormatVideoSizeList()) {
                assertEquals(size, DataFormatUtil.FormatVideoSize_Fps(DataFormatUtil.getVideoSizeIndex(size)));
            }
        }
        // The S and R codes don't overlap: R starts at 17.
        CameraManager.CameraType = CameraManager.OBSIDIANR;
        assertEquals(17, DataFormatUtil.getVideoSizeIndex(DataFormatUtil.getFormatVideoSizeList()[0]));
    }

    @Test
    public void theReducedSizeAt100MbpsHasItsOwnCode() {
        DataFormatUtil.BitRate = 100;
        CameraManager.CameraType = CameraManager.OBSIDIANR;
        // At bitrate 100 the reduced R size gets code 20, and S's 2700x1944@50 gets code 6; each
        // decodes back to its string.
        assertEquals(20, DataFormatUtil.getVideoSizeIndex("3420x2700@30"));
        assertEquals("3420x2700@30", DataFormatUtil.FormatVideoSize_Fps(20));
        CameraManager.CameraType = CameraManager.OBSIDIANS;
        assertEquals(6, DataFormatUtil.getVideoSizeIndex("2700x1944@50"));
        assertEquals("2700x1944@50", DataFormatUtil.FormatVideoSize_Fps(6));
    }

    @Test
    public void formatsAndEncodesAreOneBasedAndProfilesZeroBased() {
        String[] formats = Util.getStringArrayById(com.sydalix.controller.R.array.picture_format);
        for (String format : formats) {
            assertEquals(format, DataFormatUtil.FormatPictureFormat(DataFormatUtil.getPictureFormatIndex(format)));
        }
        // The first format maps to 1, so format codes are one-based, while profile codes equal
        // their array index from 0.
        assertEquals(1, DataFormatUtil.getPictureFormatIndex(formats[0]));
        String[] encodes = Util.getStringArrayById(com.sydalix.controller.R.array.video_encode);
        for (String encode : encodes) {
            assertEquals(encode, DataFormatUtil.FormatVideoEncode(DataFormatUtil.getVideoEncode(encode)));
        }
        String[] profiles = Util.getStringArrayById(com.sydalix.controller.R.array.picture_profile_array);
        for (int i = 0; i < profiles.length; i++) {
            assertEquals(i, DataFormatUtil.getPictureStyle(profiles[i]));
            assertEquals(profiles[i], DataFormatUtil.FormatPictureStyle(i));
        }
        // Code 3 has no profile and gives an empty string.
        assertEquals("", DataFormatUtil.FormatPictureStyle(3));
    }

    @Test
    public void shootModeChoicesMapToTheCameraModes() {
        String[] expected = {"Photo_Lapse", "Record", "Photo_Single", "MultiDng"};
        for (int i = 0; i < expected.length; i++) {
            // Choices 0 to 3 map to lapse, record, single and MultiDng in that order.
            assertEquals(expected[i], DataFormatUtil.FormatShootMode(DataFormatUtil.getShootMode(i)));
        }
        // A choice outside 0 to 3, here 9, gives Record.
        assertEquals("Record", DataFormatUtil.FormatShootMode(DataFormatUtil.getShootMode(9)));
    }

    @Test
    public void aSecondClickWithinTwoSecondsIsRejected() {
        // The first call records the click; the second comes straight after it, well inside two
        // seconds, so it returns true.
        TimeTools.isFastClick();
        assertTrue(TimeTools.isFastClick());
    }
}
