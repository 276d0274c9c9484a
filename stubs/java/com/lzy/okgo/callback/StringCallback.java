// Stand-in for the OkGo HTTP library's text callback (com.lzy.okgo.callback.StringCallback),
// written from this app's callers.
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Delivers the reply body as a String, decoded with the charset the reply names (UTF-8 if none).
 */
public abstract class StringCallback extends AbsCallback<String> {

    @Override
    public String convertResponse(Call call, Response response) throws Exception {
        return response.body().string();
    }
}
