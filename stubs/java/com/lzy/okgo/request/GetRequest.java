// Stand-in for the OkGo HTTP library's GET request (com.lzy.okgo.request.GetRequest), written from
// this app's callers.
package com.lzy.okgo.request;

import okhttp3.RequestBody;

public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected RequestBody generateRequestBody() {
        return null;
    }

    @Override
    protected String getMethod() {
        return "GET";
    }
}
