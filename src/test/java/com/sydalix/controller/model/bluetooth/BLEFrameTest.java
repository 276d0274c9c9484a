/*
 * Tests how notifications on ffe4 reach BuletoothControlService's callback as whole, checked
 * frames. notifyFfe4 sends each part as RFStarBLEService's data-available broadcast and then runs
 * the main looper. The test binds the service that Robolectric sets up and registers one camera in
 * BlueToothManage as the current device. It then sends a frame whose check byte is wrong, followed
 * by a good frame split in two. After each test, TestSupport.newProcess clears the process-wide
 * singletons, so the next test builds BlueToothManage again.
 */
package com.sydalix.controller.model.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sydalix.controller.TestSupport;
import com.sydalix.controller.model.BuletoothControlService;
import com.sydalix.standin.StandInPhone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The frame rules of what the camera notifies on ffe4, as BLEDevice puts notifications together
 * for BuletoothControlService: a frame split over notifications is merged, a frame whose check
 * byte is wrong is dropped without spoiling the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEFrameTest {

    @After
    public void endProcess() {
        TestSupport.newProcess();
    }

    private static void notifyFfe4(Application app, byte[] part) {
        Intent intent = new Intent(RFStarBLEService.ACTION_DATA_AVAILABLE).setPackage(app.getPackageName());
        intent.putExtra(RFStarBLEService.EXTRA_DATA, part);
        intent.putExtra(RFStarBLEService.EXTRA_CHARACTERISTIC, "0000ffe4-0000-1000-8000-00805f9b34fb");
        app.sendBroadcast(intent);
        // The broadcast's receivers run on the main looper, so idling it lets them handle the part
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSplitFrameIsMergedAndOneWithABadCheckByteIsDropped() throws Exception {
        Application app = StandInPhone.setUp();
        RFStarBLEService service = Robolectric.setupService(RFStarBLEService.class);
        // Binding to RFStarBLEService hands out this service's binder, so BlueToothManage talks to
        // the instance created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RFStarBLEService.class), service.onBind(new Intent()));
        Map<String, Object> camera = new HashMap<>();
        camera.put(BlueToothManage.ITEM_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:4B:44:00:00:01"));
        camera.put(BlueToothManage.ITEM_SN, "Y1SN000001");
        BlueToothManage.getInstance(app).getmListBluetoothDevice().add(camera);
        // The device list holds only this one camera map, so index 0 selects it.
        BlueToothManage.getInstance(app).setCurBluetoothDevice(0);
        final List<JSONObject> formatStates = new ArrayList<>();
        // Each parsed result JSON is collected. The group 0x05 passed here matches the group byte
        // of the frame below.
        new BuletoothControlService(app, (cmdType, retCode, result) -> formatStates.add(result), (byte) 0x05);

        // The six cards' format state (A1) for group 05: AA 55 LEN A1 05 <6 states> XOR(LEN..states).
        byte[] frame = {(byte) 0xAA, 0x55, 12, (byte) 0xA1, 0x05, 3, 3, 3, 3, 3, 5, 0};
        // The check byte is the XOR of bytes 2 to 10, from LEN through the six states: 0x0C ^ 0xA1
        // ^ 0x05 ^ 3 ^ 3 ^ 3 ^ 3 ^ 3 ^ 5 gives 0xAE.
        for (int i = 2; i < 11; i++) {
            frame[11] ^= frame[i];
        }
        byte[] bad = frame.clone();
        // Flipping the low bit turns the check byte into 0xAF, so the frame is complete and well
        // formed but fails the check.
        bad[11] ^= 1;
        notifyFfe4(app, bad);
        assertTrue(formatStates.isEmpty());

        // The first 7 bytes carry the header, LEN, A1, 05 and two states; the frame is not yet
        // complete, so no result is produced.
        notifyFfe4(app, Arrays.copyOfRange(frame, 0, 7));
        assertTrue(formatStates.isEmpty());
        // The other 5 bytes complete the 12. The bad frame left nothing behind, so exactly one
        // result comes out.
        notifyFfe4(app, Arrays.copyOfRange(frame, 7, 12));
        assertEquals(1, formatStates.size());
        // Results are keyed by card number from "1": state 3 reads as SUCCESS and card 6's state 5
        // as WORKING.
        assertEquals("SUCCESS", formatStates.get(0).getString("1"));
        assertEquals("WORKING", formatStates.get(0).getString("6"));
    }
}
