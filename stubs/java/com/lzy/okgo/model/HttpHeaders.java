// Stand-in for the OkGo HTTP library's header set (com.lzy.okgo.model.HttpHeaders), written from
// this app's callers.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaders {

    private final LinkedHashMap<String, String> mHeaders = new LinkedHashMap<String, String>();

    /**
     * A second put of the same name replaces the first value.
     */
    public void put(String name, String value) {
        mHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }
}
