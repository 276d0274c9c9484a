/*
 * Sends two commands through DataManager.sendCMD to lenses 1 and 3 of AppTest's camera, both
 * registered in CameraManager's camera map, and runs the main looper until both callbacks have
 * fired. The calibration request must reach lens 3 unchanged and come back through onSuccess on
 * the main thread with device id 3. A body that isn't JSON must end in onError with HTTP 400.
 */
package com.sydalix.controller.model.http;

import static org.junit.Assert.*;

import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.sydalix.controller.AppTest;
import com.sydalix.controller.util.CameraManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import okhttp3.Call;
import okhttp3.Response;

/** The app's HTTP path (DataManager → OkHttpUtil → OkGo) to a lens and back to the callback. */
public class DataManagerTest extends AppTest {

    @After
    public void forgetLenses() {
        // Removes the two entries this test added, so later tests see the map without them.
        CameraManager.getCameraMap().remove(1);
        CameraManager.getCameraMap().remove(3);
    }

    @Test
    public void theLensReplyReachesOnSuccessAndAnHttpErrorOnErrorOnTheMainThread() throws Exception {
        CameraManager.getCameraMap().put(1, camera.address(1));
        CameraManager.getCameraMap().put(3, camera.address(3));
        // The calibration request CameraActiviyPresenter sends to each lens.
        String cmd = "{\"Device\":{\"DeviceID\":3,\"Get\":{\"CV\":{\"Calibration\":null}}}}";
        // Slots: reply body, device id, thread that ran onSuccess, and the HTTP code seen by
        // onError.
        final Object[] got = new Object[4];
        DataManager.getInstance().sendCMD(3, cmd, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response, int deviceId, int sendCmd) {
                got[0] = s;
                got[1] = deviceId;
                got[2] = Thread.currentThread();
            }
        });
        DataManager.getInstance().sendCMD(1, "not json", new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response, int deviceId, int sendCmd) {
                fail("HTTP 400 reached onSuccess");
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                got[3] = response.code();
            }
        });
        // Callbacks arrive on the main thread, so waitUntil has to run the main looper; the test
        // waits for both slots.
        waitUntil(() -> got[0] != null && got[3] != null, 5000);

        assertEquals(cmd, camera.lens(3).lastRequest());
        // The reply's Calibration field must equal the calibration that lens 3 holds.
        assertEquals(camera.lens(3).getCalibration(), new JSONObject((String) got[0]).getString("Calibration"));
        assertEquals(3, got[1]);
        assertSame(Looper.getMainLooper().getThread(), got[2]);
        assertEquals(400, got[3]);
    }
}
