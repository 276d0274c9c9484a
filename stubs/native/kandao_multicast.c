/*
 * Stand-in for the native camera-scan library that util/CameraManager.java loads
 * (System.loadLibrary("kandao_multicast")), written from CameraManager's declarations and code.
 *
 * What CameraManager implies the real library does: startScanCamera(ip) looks for camera lenses
 * on the phone's network and reports each one by calling the static Java method
 * CameraManager.cameraMsgFromNative(String cameraMsg, String cameraIp) with
 * "dev_Obsidian_<DeviceId>_<SN>_<S|R>" (the format that method parses), until the scan is told to
 * stop through setStopScanFlag. Nothing in the app calls startScanCamera: the scan the app runs is
 * the Java one over HTTP (CameraManager.getCameraIP), which only calls setStopScanFlag(false) when
 * every camera found is complete. So this stand-in keeps the flag and scans nothing.
 */
#include <jni.h>

static volatile jboolean stop_scan_flag = JNI_FALSE;

JNIEXPORT void JNICALL
Java_com_sydalix_controller_util_CameraManager_setStopScanFlag(JNIEnv *env, jclass clazz,
                                                              jboolean stopFlag)
{
    (void) env;
    (void) clazz;
    stop_scan_flag = stopFlag;
}

JNIEXPORT void JNICALL
Java_com_sydalix_controller_util_CameraManager_startScanCamera(JNIEnv *env, jclass clazz,
                                                              jstring ip)
{
    /* No caller in the app; no native scan is made and no lens is reported. */
    (void) env;
    (void) clazz;
    (void) ip;
}
