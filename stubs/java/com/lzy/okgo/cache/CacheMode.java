// Stand-in for the OkGo HTTP library's cache mode (com.lzy.okgo.cache.CacheMode), written from this
// app's callers. The app only ever asks for NO_CACHE, and the stand-in keeps no response cache.
package com.lzy.okgo.cache;

public enum CacheMode {
    /** Every request goes to the network; nothing is read from or written to a cache. */
    NO_CACHE
}
