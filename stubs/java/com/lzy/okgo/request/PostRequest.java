// Stand-in for the OkGo HTTP library's POST request (com.lzy.okgo.request.PostRequest), written
// from this app's callers.
package com.lzy.okgo.request;

import okhttp3.RequestBody;

public class PostRequest extends BaseRequest<PostRequest> {

    private byte[] mBytes = new byte[0];

    public PostRequest(String url) {
        super(url);
    }

    /**
     * The raw body. It carries no media type of its own, so the Content-Type sent is the one in
     * the common headers (the app sets application/json).
     */
    public PostRequest upBytes(byte[] bytes) {
        mBytes = bytes;
        return this;
    }

    @Override
    protected RequestBody generateRequestBody() {
        return RequestBody.create(null, mBytes);
    }

    @Override
    protected String getMethod() {
        return "POST";
    }
}
