/*
 * One static timestamp shared by all callers, guarded by a class-wide lock.
 */
package com.sydalix.controller.util;

/**
 * 高并发下解决多次点击问题
 */
public class TimeTools {
    // 上次点击的时间
    private static long lastClickTime;

    /**
     * 判断两次点击的间隔，如果小于2000，则认为是多次无效点击
     */
    public synchronized static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 2000) {
            return true;
        }
        // Only accepted clicks move the timestamp, so taps 1.5 s apart are accepted every other
        // tap.
        lastClickTime = time;
        return false;
    }

}
