// Stand-in for the OkGo HTTP library's callback base (com.lzy.okgo.callback.AbsCallback), written
// from this app's callers. This app's version carries a device id and a command number that come
// back as the last two arguments of onSuccess.
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * onSuccess and onError run on the main thread. deviceId and sendCmd stay 0 unless set.
 */
public abstract class AbsCallback<T> {

    private volatile int mDeviceId = 0;
    private volatile int mSendCmd = 0;

    public void setDeviceId(int deviceId) {
        mDeviceId = deviceId;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public void setSendCmd(int sendCmd) {
        mSendCmd = sendCmd;
    }

    public int getSendCmd() {
        return mSendCmd;
    }

    /**
     * Turns a successful reply into the result. It runs on a background thread, before onSuccess.
     */
    public abstract T convertResponse(Call call, Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response, int deviceId, int sendCmd);

    /**
     * call is null when the request could not be built (bad URL); response is null unless the
     * server answered with an error status.
     */
    public void onError(Call call, Response response, Exception e) {
    }
}
