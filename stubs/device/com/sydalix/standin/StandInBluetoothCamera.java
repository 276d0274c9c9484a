/*
 * Stand-in for the six-lens camera's Bluetooth LE side, as the app drives it in communication
 * mode 2: the advertisement model/bluetooth/BlueToothManage scans for, the GATT services that
 * model/bluetooth/RFStarBLEService and CubicBLEDevice use (frames written to ffe5/ffe9,
 * notifications on ffe0/ffe4, the PIN written to ffc0/ffc1 and answered on ffc2), and the frames
 * built and parsed by model/BuletoothControlService and view/activity/BTCameraListActivity.
 * It runs on Robolectric's Bluetooth shadows (adapter, device, GATT client), in tests only.
 * Every answer is built from the state kept here, which tests can read and change.
 */
package com.sydalix.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The camera as one BLE peripheral.
 * <p>
 * Use: build it, change what the test needs ({@link #setPin}, {@link #setSerialNumber},
 * {@link #lens}, ...), call {@link #install()} once the test's application exists, switch the
 * phone's adapter on, and call {@link #advertise()} while the app scans. When the app connects
 * (BluetoothDevice.connectGatt), the camera takes over the shadow GATT client: it answers the
 * connection, offers its services, and sees every write. Answers go out as notifications posted
 * on the main looper, in 20-byte parts, and only on characteristics whose notifications the app
 * switched on through their 00002902 descriptor. The app writes frames from its own sending
 * thread (one every 200 ms), so tests let time pass with {@link #runFor} / {@link #runUntil}.
 * <p>
 * Frames are AA 55 LEN CMD GROUP DATA.. XOR, LEN the whole length and XOR that of LEN..last data
 * byte. An answer has the command and group of its request, except the handshake (0x82) which is
 * answered with command 0x02. A set (0x0D) is answered with 0x0D, the sub-command and the five
 * bytes it carried (lens id, value). Multi-byte numbers are little-endian.
 * <p>
 * Codes: lens ids 0..5 (254 = all); app modes 1 single photo, 2 time-lapse, 3 record, 4 multi-DNG;
 * exposure modes 0 Manual, 1 Auto, 2 I-Mode, 3 S-Mode (sets send them plus one); WB modes 0
 * Manual, 1 Auto; sync 0 ON, 1 OFF in flags (sets send 1 ON, 2 OFF); shoot states 1 Fault, 2
 * Idle, 5 Running, 6 Pause (time-lapse running between shots); format states 0 none yet,
 * 3 SUCCESS, 4 FAILURE, 5 WORKING, 6 LOW POWER. ISO is set and reported in the auto range as an
 * index into {@link #ISO_VALUES} counted from 1; the lens parameters also report the ISO value.
 * With exposure (white balance) sync on, exposure mode and times (WB mode and WB) set on lens 0
 * apply to every lens.
 * <p>
 * Until the PIN is accepted (when one is set) the camera ignores frames. Sizes are in MiB,
 * durations in seconds, the clock in local wall-clock seconds like the app's time sync.
 */
public class StandInBluetoothCamera {
    public static final int LENS_COUNT = 6;
    /** ISO values; index i on the wire is ISO_VALUES[i - 1]. */
    public static final int[] ISO_VALUES = {100, 200, 400, 800, 1600, 3200};

    public static final UUID FRAME_SERVICE = uuid16(0xffe5);
    public static final UUID FRAME_WRITE = uuid16(0xffe9);
    public static final UUID NOTIFY_SERVICE = uuid16(0xffe0);
    public static final UUID NOTIFY = uuid16(0xffe4);
    public static final UUID PIN_SERVICE = uuid16(0xffc0);
    public static final UUID PIN_WRITE = uuid16(0xffc1);
    public static final UUID PIN_ANSWER = uuid16(0xffc2);
    public static final UUID CCC = uuid16(0x2902);

    // Frame commands.
    public static final int CMD_SHOOT = 0x03;
    public static final int CMD_SET = 0x0D;
    public static final int CMD_TIME = 0x12;
    public static final int CMD_FORMAT = 0x21;
    public static final int CMD_TEMPLATE = 0x60;
    public static final int CMD_HANDSHAKE = 0x82;
    public static final int CMD_HANDSHAKE_ANSWER = 0x02;
    public static final int CMD_SHOOT_STATE = 0xA0;
    public static final int CMD_FORMAT_STATE = 0xA1;
    public static final int CMD_SD = 0xA2;
    public static final int CMD_HEARTBEAT = 0xE1;
    public static final int CMD_LENS = 0xE2;
    public static final int CMD_GLOBAL = 0xE3;

    // Sub-commands of a set (0x0D).
    public static final int SET_LAPSE_INTERVAL = 3;
    public static final int SET_BITRATE = 8;
    public static final int SET_ENCODE = 9;
    public static final int SET_STYLE = 11;
    public static final int SET_PICTURE_FORMAT = 12;
    public static final int SET_WB_SYNC = 13;
    public static final int SET_WB_MODE = 14;
    public static final int SET_WB = 15;
    public static final int SET_EX_SYNC = 16;
    public static final int SET_EX_MODE = 17;
    public static final int SET_EV = 19;
    public static final int SET_ISO = 20;
    public static final int SET_VIDEO_EXPOSURE = 21;
    public static final int SET_PHOTO_EXPOSURE = 22;
    public static final int SET_LAPSE_EXPOSURE = 23;
    public static final int SET_APP_MODE = 25;
    public static final int SET_ISO_RANGE = 37;
    public static final int SET_MULTI_DNG_EXPOSURE = 47;
    public static final int SET_VIDEO_SIZE = 86;

    // Shoot actions (0x03).
    public static final int ACTION_RECORD_ON = 1;
    public static final int ACTION_RECORD_OFF = 2;
    public static final int ACTION_LAPSE_ON = 3;
    public static final int ACTION_LAPSE_OFF = 4;
    public static final int ACTION_PHOTO = 5;
    public static final int ACTION_MULTI_DNG = 8;

    public static final int MODE_SINGLE = 1;
    public static final int MODE_LAPSE = 2;
    public static final int MODE_RECORD = 3;
    public static final int MODE_MULTI_DNG = 4;

    public static final int EX_MANUAL = 0;
    public static final int EX_AUTO = 1;
    public static final int EX_I_MODE = 2;
    public static final int EX_S_MODE = 3;

    public static final int STATE_FAULT = 1;
    public static final int STATE_IDLE = 2;
    public static final int STATE_RUNNING = 5;
    public static final int STATE_PAUSE = 6;

    public static final int FORMAT_NONE = 0;
    public static final int FORMAT_SUCCESS = 3;
    public static final int FORMAT_FAILURE = 4;
    public static final int FORMAT_WORKING = 5;
    public static final int FORMAT_LOW_POWER = 6;

    /** Exposure slots, one per kind of shot (the sets 21, 22, 23, 47). */
    public static final int EXPOSURE_VIDEO = 0;
    public static final int EXPOSURE_PHOTO = 1;
    public static final int EXPOSURE_LAPSE = 2;
    public static final int EXPOSURE_MULTI_DNG = 3;

    /** Default BLE notification payload. */
    private static final int PART = 20;
    private static final int JPG_MIB = 8;
    private static final int DNG_MIB = 30;
    /** A card with less free space than this cannot shoot. */
    private static final int MIN_FREE_MIB = 100;

    // Advertisement and identity.
    private final String mMac;
    private String mName = "Obsidian S";
    private String mSerialNumber = "Y1SN000001";
    private String mPin = null;
    private int mRssi = -60;
    private int mApiVersion = 37;
    private String mFirmware = "Y1AU095";

    // Power and clock.
    private int mBattery = 100;
    private boolean mPlugged = false;
    private boolean mCharging = false;
    private long mClockOffsetSeconds = 0;

    // Camera-wide settings.
    private int mAppMode = MODE_RECORD;
    private int mVideoSize = 1;
    private int mFps = 30;
    private int mBitrate = 60;
    private int mEncode = 1;
    private int mPictureFormat = 1;
    private int mStyle = 0;
    private int mPhotoResolution = 1;
    private int mVideoDuration = 0;
    private int mLapseInterval = 5;
    private boolean mExSync = true;
    private boolean mWbSync = true;

    // Shooting.
    private int mRecordState = STATE_IDLE;
    private long mRecordStart;
    private int mPhotoState = STATE_IDLE;
    private long mPhotoDoneAt;
    private int mPhotoMib;
    private int mLapseState = STATE_IDLE;
    private long mLapseStart;
    private int mLapseShots;
    private long mPhotoMillis = 500;
    private long mFormatMillis = 3000;

    private final Lens[] mLenses = new Lens[LENS_COUNT];

    // Link.
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private Handler mMain;
    private Link mLink;
    private int mConnectCount = 0;
    private boolean mReachable = true;

    // What reached the camera.
    private final List<Frame> mFrames = new ArrayList<>();
    private final List<String> mPinWrites = new ArrayList<>();
    private int mBadFrames = 0;
    /** Answers made and not yet handed to the app. */
    private int mAnswersOut = 0;

    public StandInBluetoothCamera() {
        this("02:4B:44:00:00:01");
    }

    /** mac: the camera's address, upper-case "XX:XX:XX:XX:XX:XX". */
    public StandInBluetoothCamera(String mac) {
        mMac = mac;
        for (int i = 0; i < LENS_COUNT; i++) {
            mLenses[i] = new Lens(i);
        }
    }

    // ------------------------------------------------------------------ installing, advertising

    /**
     * Makes the camera's BluetoothDevice known to the (shadow) adapter with its name, and takes
     * over every GATT connection the app opens to it. Call once per test, after the application
     * exists; returns the device.
     */
    public synchronized BluetoothDevice install() {
        Context app = RuntimeEnvironment.getApplication();
        mAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mDevice = mAdapter.getRemoteDevice(mMac);
        mMain = new Handler(Looper.getMainLooper());
        ShadowBluetoothDevice shadow = Shadow.extract(mDevice);
        shadow.setName(mName);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::onNewGattConnection);
        return mDevice;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * One advertisement: every LE scan running on the adapter gets the device, RSSI and
     * {@link #scanRecord()}. A connected or unreachable camera does not advertise. Returns how
     * many scans were reached.
     */
    public int advertise() {
        List<BluetoothAdapter.LeScanCallback> scans;
        byte[] record;
        synchronized (this) {
            if (mDevice == null || !mReachable || (mLink != null && mLink.connected)) {
                return 0;
            }
            ShadowBluetoothAdapter adapter = Shadow.extract(mAdapter);
            scans = new ArrayList<>(adapter.getLeScanCallbacks());
            record = scanRecord();
        }
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(mDevice, mRssi, record.clone());
        }
        return scans.size();
    }

    /**
     * The advertising data (padded to 62 bytes like advertisement plus scan response): flags;
     * manufacturer data "S1" (PIN needed) or "S0" then the 10-character SN; the complete local
     * name. So the SN ends two bytes before the name, and the PIN flag sits just before the SN.
     */
    public synchronized byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] maker = ((hasPin() ? "S1" : "S0") + sn10()).getBytes(StandardCharsets.US_ASCII);
        out.write(maker.length + 1);
        out.write(0xFF);
        out.write(maker, 0, maker.length);
        byte[] name = mName.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return Arrays.copyOf(out.toByteArray(), Math.max(62, out.size()));
    }

    /**
     * Camera-side loss of the link (switched off, out of range): the app gets STATE_DISCONNECTED.
     */
    public void dropLink() {
        Link link;
        synchronized (this) {
            link = mLink;
        }
        if (link != null && link.connected) {
            ShadowBluetoothGatt shadow = Shadow.extract(link.gatt);
            shadow.notifyDisconnection(mMac);
        }
    }

    /**
     * false: the camera neither advertises nor accepts connections (connectGatt then gets
     * nothing back, as with a camera out of range).
     */
    public synchronized void setReachable(boolean reachable) {
        mReachable = reachable;
    }

    // ------------------------------------------------------------------ letting time pass

    /**
     * Lets the app run for about millis of real time: main-looper tasks run, and the looper's
     * clock moves on as much as real time did, while the app's own threads (frame sending,
     * handshake) run in real time.
     */
    public void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /**
     * As {@link #runFor} but stops as soon as done holds (checked about every 10 ms); false on
     * timeout. Call on the test's (main) thread.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        // The wall clock, not the looper's: Robolectric redirects System.currentTimeMillis.
        Clock real = Clock.systemUTC();
        long start = real.millis();
        long last = start;
        while (true) {
            main.idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (real.millis() - start >= timeoutMillis) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            long now = real.millis();
            main.idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    // ------------------------------------------------------------------ what reached the camera

    /** A well-formed frame written to ffe9 (parts put together). */
    public static final class Frame {
        public final int cmd;
        public final int group;
        /** The bytes between GROUP and the check byte. */
        public final byte[] data;
        /** Whether the camera acted on it (not before the PIN was accepted). */
        public final boolean handled;

        Frame(int cmd, int group, byte[] data, boolean handled) {
            this.cmd = cmd;
            this.group = group;
            this.data = data;
            this.handled = handled;
        }

        /** For a set: the sub-command, else -1. */
        public int sub() {
            return cmd == CMD_SET && data.length > 0 ? data[0] & 0xFF : -1;
        }

        /** For a set: the lens id byte (254 = all), else -1. */
        public int lensId() {
            return cmd == CMD_SET && data.length > 1 ? data[1] & 0xFF : -1;
        }

        /** For a set: the 32-bit value, little-endian. */
        public int value() {
            return cmd == CMD_SET && data.length >= 6 ? le32(data, 2) : 0;
        }

        @Override
        public String toString() {
            return String.format("Frame{cmd=%02X group=%d data=%s}", cmd, group, hex(data));
        }
    }

    public synchronized List<Frame> getFrames() {
        return new ArrayList<>(mFrames);
    }

    /** True when every answer the camera has made has been handed to the app (or its link had gone). */
    public synchronized boolean allAnswered() {
        return mAnswersOut == 0;
    }

    /** The latest frame with this command, or null. */
    public synchronized Frame lastFrame(int cmd) {
        for (int i = mFrames.size() - 1; i >= 0; i--) {
            if (mFrames.get(i).cmd == cmd) {
                return mFrames.get(i);
            }
        }
        return null;
    }

    /** The latest set with this sub-command, or null. */
    public synchronized Frame lastSet(int sub) {
        for (int i = mFrames.size() - 1; i >= 0; i--) {
            if (mFrames.get(i).sub() == sub) {
                return mFrames.get(i);
            }
        }
        return null;
    }

    /** How many frames with this command arrived. */
    public synchronized int count(int cmd) {
        int n = 0;
        for (Frame f : mFrames) {
            if (f.cmd == cmd) {
                n++;
            }
        }
        return n;
    }

    /** Writes to ffe9 that did not make a frame: bad header, length or check byte. */
    public synchronized int getBadFrames() {
        return mBadFrames;
    }

    /** Every string written to ffc1. */
    public synchronized List<String> getPinWrites() {
        return new ArrayList<>(mPinWrites);
    }

    public synchronized boolean isConnected() {
        return mLink != null && mLink.connected;
    }

    /** The PIN was accepted on the current link (always, once written, when no PIN is set). */
    public synchronized boolean isPinAccepted() {
        return mLink != null && mLink.pinAccepted;
    }

    /** Whether the app switched on notifications of ffe4 or ffc2 on the current link. */
    public synchronized boolean isNotifying(UUID characteristic) {
        return mLink != null && mLink.notifying.contains(characteristic);
    }

    /** GATT connections the app opened. */
    public synchronized int getConnectCount() {
        return mConnectCount;
    }

    // ------------------------------------------------------------------ identity and power

    public synchronized String getName() {
        return mName;
    }

    /** The advertised name; BlueToothManage lists only names starting "Obsidian". */
    public synchronized void setName(String name) {
        mName = name;
        if (mDevice != null) {
            ShadowBluetoothDevice shadow = Shadow.extract(mDevice);
            shadow.setName(name);
        }
    }

    public synchronized String getSerialNumber() {
        return mSerialNumber;
    }

    /** Ten characters; one starting "Y2" is the R model, and an SN without 'Y' is not read. */
    public synchronized void setSerialNumber(String sn) {
        mSerialNumber = sn;
    }

    public synchronized String getPin() {
        return mPin;
    }

    /** null or "" for a camera without PIN. */
    public synchronized void setPin(String pin) {
        mPin = pin;
    }

    public synchronized void setRssi(int rssi) {
        mRssi = rssi;
    }

    /** Sent in the handshake answer; the app enables DNG functions from 37. */
    public synchronized void setApiVersion(int version) {
        mApiVersion = version;
    }

    /** Seven characters, e.g. "Y1AU095". */
    public synchronized void setFirmwareVersion(String version) {
        mFirmware = version;
    }

    public synchronized int getBattery() {
        return mBattery;
    }

    public synchronized void setBattery(int percent) {
        mBattery = percent;
    }

    public synchronized void setPlugged(boolean plugged) {
        mPlugged = plugged;
    }

    public synchronized void setCharging(boolean charging) {
        mCharging = charging;
    }

    /** The camera clock in local wall-clock seconds (what the time sync sends). */
    public synchronized long getClock() {
        return phoneLocalSeconds() + mClockOffsetSeconds;
    }

    public synchronized void setClock(long localSeconds) {
        mClockOffsetSeconds = localSeconds - phoneLocalSeconds();
    }

    /** How long a photo or multi-DNG shot keeps the photo state Running. */
    public synchronized void setPhotoMillis(long millis) {
        mPhotoMillis = millis;
    }

    /** How long an SD format stays WORKING. */
    public synchronized void setFormatMillis(long millis) {
        mFormatMillis = millis;
    }

    // ------------------------------------------------------------------ camera-wide settings

    public synchronized int getAppMode() {
        return mAppMode;
    }

    public synchronized void setAppMode(int mode) {
        mAppMode = mode;
    }

    /** The video size code (S: 1 + position, R: 17 + position, reduced sizes 6 and 20). */
    public synchronized int getVideoSize() {
        return mVideoSize;
    }

    public synchronized int getFps() {
        return mFps;
    }

    public synchronized void setVideoSize(int code, int fps) {
        mVideoSize = code;
        mFps = fps;
    }

    public synchronized int getBitrate() {
        return mBitrate;
    }

    public synchronized void setBitrate(int mbps) {
        mBitrate = mbps;
    }

    /** 1 H.264, 2 H.265. */
    public synchronized int getEncode() {
        return mEncode;
    }

    public synchronized void setEncode(int code) {
        mEncode = code;
    }

    /** 1 JPG, 2 DNG. */
    public synchronized int getPictureFormat() {
        return mPictureFormat;
    }

    public synchronized void setPictureFormat(int code) {
        mPictureFormat = code;
    }

    /** 0-based picture style. */
    public synchronized int getStyle() {
        return mStyle;
    }

    public synchronized void setStyle(int style) {
        mStyle = style;
    }

    /** Time-lapse interval in seconds. */
    public synchronized int getLapseInterval() {
        return mLapseInterval;
    }

    public synchronized void setLapseInterval(int seconds) {
        mLapseInterval = seconds;
    }

    public synchronized boolean isExposureSync() {
        return mExSync;
    }

    public synchronized void setExposureSync(boolean on) {
        mExSync = on;
    }

    public synchronized boolean isWbSync() {
        return mWbSync;
    }

    public synchronized void setWbSync(boolean on) {
        mWbSync = on;
    }

    // ------------------------------------------------------------------ shooting

    public synchronized int getRecordState() {
        tick();
        return mRecordState;
    }

    /** Single photo / multi-DNG shot state. */
    public synchronized int getPhotoState() {
        tick();
        return mPhotoState;
    }

    /** Time-lapse state: Pause while running. */
    public synchronized int getLapseState() {
        tick();
        return mLapseState;
    }

    /** Time-lapse shots of the current (or last) run. */
    public synchronized int getLapseShots() {
        tick();
        return mLapseShots;
    }

    public synchronized boolean isShooting() {
        tick();
        return shooting();
    }

    // ------------------------------------------------------------------ lenses

    /** Lens 0..5 as the frames number them. */
    public Lens lens(int id) {
        return mLenses[id];
    }

    /** One lens: its parameters, its SD card and the card's format state. */
    public final class Lens {
        final int mId;
        int mExMode = EX_AUTO;
        int mWbMode = 1;
        int mIsoIndex = 1;
        int mEvMilli = 0;
        int mTint = 0;
        int mColorTemp = 5600;
        int mIsoMin = 1;
        int mIsoMax = 6;
        final int[][] mExposure = {{1, 60}, {1, 100}, {1, 100}, {1, 100}};
        int mSdUsedMib = 1024;
        int mSdTotalMib = 61035;
        int mPhotos = 0;
        int mFormatState = FORMAT_NONE;
        long mFormatDoneAt;

        Lens(int id) {
            mId = id;
        }

        /** EX_MANUAL, EX_AUTO, EX_I_MODE or EX_S_MODE. */
        public int getExposureMode() {
            synchronized (StandInBluetoothCamera.this) {
                return mExMode;
            }
        }

        public void setExposureMode(int mode) {
            synchronized (StandInBluetoothCamera.this) {
                mExMode = mode;
            }
        }

        /** 0 Manual, 1 Auto. */
        public int getWbMode() {
            synchronized (StandInBluetoothCamera.this) {
                return mWbMode;
            }
        }

        public void setWbMode(int mode) {
            synchronized (StandInBluetoothCamera.this) {
                mWbMode = mode;
            }
        }

        public int getIso() {
            synchronized (StandInBluetoothCamera.this) {
                return ISO_VALUES[mIsoIndex - 1];
            }
        }

        /** An ISO from {@link #ISO_VALUES}. */
        public void setIso(int iso) {
            synchronized (StandInBluetoothCamera.this) {
                mIsoIndex = isoIndexOf(iso);
            }
        }

        /** EV in thousandths, as the EV set sends it. */
        public int getEvMilli() {
            synchronized (StandInBluetoothCamera.this) {
                return mEvMilli;
            }
        }

        public void setEvMilli(int ev) {
            synchronized (StandInBluetoothCamera.this) {
                mEvMilli = ev;
            }
        }

        public int getTint() {
            synchronized (StandInBluetoothCamera.this) {
                return mTint;
            }
        }

        public int getColorTemp() {
            synchronized (StandInBluetoothCamera.this) {
                return mColorTemp;
            }
        }

        public void setWhiteBalance(int colorTemp, int tint) {
            synchronized (StandInBluetoothCamera.this) {
                mColorTemp = colorTemp;
                mTint = tint;
            }
        }

        /** Auto ISO range as indexes from 1. */
        public int getIsoMinIndex() {
            synchronized (StandInBluetoothCamera.this) {
                return mIsoMin;
            }
        }

        public int getIsoMaxIndex() {
            synchronized (StandInBluetoothCamera.this) {
                return mIsoMax;
            }
        }

        public void setIsoRange(int minIndex, int maxIndex) {
            synchronized (StandInBluetoothCamera.this) {
                mIsoMin = minIndex;
                mIsoMax = maxIndex;
            }
        }

        /** {numerator, denominator} of an EXPOSURE_* slot. */
        public int[] getExposure(int slot) {
            synchronized (StandInBluetoothCamera.this) {
                return mExposure[slot].clone();
            }
        }

        public void setExposure(int slot, int numerator, int denominator) {
            synchronized (StandInBluetoothCamera.this) {
                mExposure[slot][0] = numerator;
                mExposure[slot][1] = denominator;
            }
        }

        public int getSdUsedMib() {
            synchronized (StandInBluetoothCamera.this) {
                tick();
                return mSdUsedMib;
            }
        }

        public int getSdTotalMib() {
            synchronized (StandInBluetoothCamera.this) {
                return mSdTotalMib;
            }
        }

        /** total 0: no card. */
        public void setSd(int usedMib, int totalMib) {
            synchronized (StandInBluetoothCamera.this) {
                mSdUsedMib = usedMib;
                mSdTotalMib = totalMib;
            }
        }

        /** Photo files on this card. */
        public int getPhotos() {
            synchronized (StandInBluetoothCamera.this) {
                tick();
                return mPhotos;
            }
        }

        /** FORMAT_* code of this card. */
        public int getFormatState() {
            synchronized (StandInBluetoothCamera.this) {
                tick();
                return mFormatState;
            }
        }

        boolean cardUsable() {
            return mSdTotalMib > 0 && mSdTotalMib - mSdUsedMib >= MIN_FREE_MIB;
        }

        void store(int mib) {
            mSdUsedMib = Math.min(mSdTotalMib, mSdUsedMib + mib);
        }
    }

    // ------------------------------------------------------------------ GATT link

    /**
     * One GATT connection: stands between the shadow BluetoothGatt and the app's callback, so
     * that every write, descriptor write and state change passes the camera first.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        final BluetoothGattCharacteristic pinAnswer;
        final List<UUID> notifying = new ArrayList<>();
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int expected = 0;
        boolean connected = false;
        boolean pinAccepted = false;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            BluetoothGattService frames = new BluetoothGattService(FRAME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            frames.addCharacteristic(new BluetoothGattCharacteristic(FRAME_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattService notifications = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = notifier(NOTIFY);
            notifications.addCharacteristic(notify);
            BluetoothGattService pin = new BluetoothGattService(PIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            pin.addCharacteristic(new BluetoothGattCharacteristic(PIN_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            pinAnswer = notifier(PIN_ANSWER);
            pin.addCharacteristic(pinAnswer);

            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.addDiscoverableService(frames);
            shadow.addDiscoverableService(notifications);
            shadow.addDiscoverableService(pin);
            shadow.allowCharacteristicNotification(notify);
            shadow.allowCharacteristicNotification(pinAnswer);
        }

        private BluetoothGattCharacteristic notifier(UUID uuid) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            return c;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            linkState(this, newState == BluetoothProfile.STATE_CONNECTED);
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The camera takes the bytes before the app hears the write is done: that answer
            // starts the app's next queued write on this same thread.
            byte[] value = c.getValue();
            written(this, c.getUuid(), value == null ? new byte[0] : value.clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue();
            if (CCC.equals(d.getUuid()) && d.getCharacteristic() != null) {
                notificationSwitch(this, d.getCharacteristic().getUuid(), value != null && value.length > 0 && (value[0] & 0x03) != 0);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }

    /** Robolectric's hook on BluetoothDevice.connectGatt (called on the app's thread). */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        final Link link;
        synchronized (this) {
            mConnectCount++;
            link = new Link(gatt, shadow.getGattCallback());
            mLink = link;
            if (!mReachable) {
                return;
            }
        }
        shadow.setGattCallback(link);
        // The connection completes a moment later, as over the air.
        mMain.post(() -> {
            synchronized (StandInBluetoothCamera.this) {
                if (mLink != link || !mReachable) {
                    return;
                }
            }
            shadow.notifyConnection(mMac);
        });
    }

    private synchronized void linkState(Link link, boolean connected) {
        link.connected = connected;
        if (!connected) {
            // A new connection starts over: PIN, notifications and any half frame.
            link.pinAccepted = false;
            link.notifying.clear();
            link.pending.reset();
            link.expected = 0;
        }
    }

    private synchronized void notificationSwitch(Link link, UUID characteristic, boolean on) {
        link.notifying.remove(characteristic);
        if (on) {
            link.notifying.add(characteristic);
        }
    }

    /** A write reached characteristic uuid (runs on the app's writing thread). */
    private void written(Link link, UUID uuid, byte[] value) {
        List<Runnable> answers = new ArrayList<>();
        synchronized (this) {
            if (link != mLink || !link.connected) {
                return;
            }
            if (PIN_WRITE.equals(uuid)) {
                String pin = new String(value, StandardCharsets.US_ASCII);
                mPinWrites.add(pin);
                // The app writes the PIN twice over.
                boolean ok = !hasPin() || pin.equals(mPin + mPin);
                link.pinAccepted = ok;
                answers.add(notifyLater(link, link.pinAnswer, new byte[]{(byte) (ok ? 0 : 1)}));
            } else if (FRAME_WRITE.equals(uuid)) {
                for (byte[] frame : collect(link, value)) {
                    byte[] answer = frame(link, frame);
                    if (answer != null) {
                        for (int i = 0; i < answer.length; i += PART) {
                            answers.add(notifyLater(link, link.notify,
                                    Arrays.copyOfRange(answer, i, Math.min(answer.length, i + PART))));
                        }
                    }
                }
            }
            mAnswersOut += answers.size();
        }
        for (Runnable answer : answers) {
            mMain.post(answer);
        }
    }

    /** One notification, sent only if the link is still up and the app asked for them. */
    private Runnable notifyLater(final Link link, final BluetoothGattCharacteristic c, final byte[] value) {
        return () -> {
            synchronized (StandInBluetoothCamera.this) {
                mAnswersOut--;
                if (link != mLink || !link.connected || !link.notifying.contains(c.getUuid())) {
                    return;
                }
            }
            c.setValue(value);
            link.app.onCharacteristicChanged(link.gatt, c, value.clone());
        };
    }

    /** Puts written parts together into whole frames, by the length byte of a header part. */
    private List<byte[]> collect(Link link, byte[] part) {
        List<byte[]> frames = new ArrayList<>();
        if (link.pending.size() == 0) {
            if (part.length < 3 || part[0] != (byte) 0xAA || part[1] != 0x55) {
                mBadFrames++;
                return frames;
            }
            link.expected = part[2] & 0xFF;
        }
        link.pending.write(part, 0, part.length);
        if (link.pending.size() >= link.expected) {
            byte[] all = link.pending.toByteArray();
            link.pending.reset();
            if (all.length == link.expected && link.expected >= 6 && checkByte(all, all.length) == all[all.length - 1]) {
                frames.add(all);
            } else {
                mBadFrames++;
            }
        }
        return frames;
    }

    // ------------------------------------------------------------------ frames

    /** Handles one whole frame; returns the answer frame or null. */
    private byte[] frame(Link link, byte[] raw) {
        int cmd = raw[3] & 0xFF;
        int group = raw[4];
        byte[] data = Arrays.copyOfRange(raw, 5, raw.length - 1);
        boolean handled = link.pinAccepted || (!hasPin() && link.connected);
        mFrames.add(new Frame(cmd, group, data, handled));
        if (!handled) {
            return null;
        }
        tick();
        switch (cmd) {
            case CMD_HANDSHAKE: {
                byte[] answer = new byte[12];
                System.arraycopy(sn10().getBytes(StandardCharsets.US_ASCII), 0, answer, 0, 10);
                put16(answer, 10, mApiVersion);
                return build(CMD_HANDSHAKE_ANSWER, group, answer);
            }
            case CMD_HEARTBEAT:
                return build(cmd, group, heartbeat());
            case CMD_LENS:
                return build(cmd, group, lensParameters());
            case CMD_GLOBAL:
                return build(cmd, group, globalParameters());
            case CMD_SD:
                return build(cmd, group, sdSizes());
            case CMD_SHOOT_STATE: {
                int selector = data.length > 0 ? data[0] : 0;
                int state;
                switch (selector) {
                    case 1:
                        state = mPhotoState;
                        break;
                    case 2:
                        state = mLapseState;
                        break;
                    case 3:
                        state = mRecordState;
                        break;
                    default:
                        return null;
                }
                return build(cmd, group, new byte[]{(byte) selector, (byte) state});
            }
            case CMD_FORMAT_STATE: {
                byte[] states = new byte[LENS_COUNT];
                for (int i = 0; i < LENS_COUNT; i++) {
                    states[i] = (byte) mLenses[i].mFormatState;
                }
                return build(cmd, group, states);
            }
            case CMD_FORMAT:
                if (data.length < 1) {
                    return null;
                }
                format(data[0] & 0xFF);
                return build(cmd, group, new byte[]{data[0]});
            case CMD_SHOOT:
                if (data.length < 1) {
                    return null;
                }
                shoot(data[0] & 0xFF);
                return build(cmd, group, new byte[]{data[0]});
            case CMD_TIME:
                if (data.length < 8) {
                    return null;
                }
                setClock(le32(data, 0) & 0xFFFFFFFFL | ((long) le32(data, 4) << 32));
                return build(cmd, group, Arrays.copyOf(data, 8));
            case CMD_SET: {
                if (data.length < 6) {
                    return null;
                }
                set(data[0] & 0xFF, data[1] & 0xFF, le32(data, 2));
                return build(cmd, group, Arrays.copyOf(data, 6));
            }
            case CMD_TEMPLATE:
                if (data.length < 8 + 12 * LENS_COUNT) {
                    return null;
                }
                template(data);
                return build(cmd, group, new byte[]{0});
            default:
                return null;
        }
    }

    /** Time 0-3, photos 4-7, recording seconds 8-11, plug 12, battery 13, charging 14,
     * app mode 15, record state 16, photo state 17, time-lapse shots 18-19. */
    private byte[] heartbeat() {
        byte[] b = new byte[20];
        put32(b, 0, (int) getClock());
        put32(b, 4, mLenses[0].mPhotos);
        put32(b, 8, mRecordState == STATE_RUNNING ? (int) ((SystemClock.uptimeMillis() - mRecordStart) / 1000) : 0);
        b[12] = (byte) (mPlugged ? 1 : 0);
        b[13] = (byte) mBattery;
        b[14] = (byte) (mCharging ? 1 : 0);
        b[15] = (byte) mAppMode;
        b[16] = (byte) mRecordState;
        b[17] = (byte) (mLapseState != STATE_IDLE ? mLapseState : mPhotoState);
        put16(b, 18, mLapseShots);
        return b;
    }

    /** Six 14-byte slices: flags, tint, colour temperature, ISO, EV in tenths, app mode,
     * exposure numerator and denominator, auto ISO min and max indexes. */
    private byte[] lensParameters() {
        byte[] b = new byte[14 * LENS_COUNT];
        for (Lens lens : mLenses) {
            int o = 14 * lens.mId;
            b[o] = (byte) (lens.mId | (mWbSync ? 0 : 1) << 3 | (lens.mWbMode & 1) << 4
                    | (mExSync ? 0 : 1) << 5 | (lens.mExMode & 3) << 6);
            b[o + 1] = (byte) lens.mTint;
            put16(b, o + 2, lens.mColorTemp);
            put16(b, o + 4, ISO_VALUES[lens.mIsoIndex - 1]);
            b[o + 6] = (byte) Math.round(lens.mEvMilli / 100f);
            b[o + 7] = (byte) mAppMode;
            int[] time = reportedExposure(lens);
            put16(b, o + 8, time[0]);
            put16(b, o + 10, time[1]);
            b[o + 12] = (byte) lens.mIsoMin;
            b[o + 13] = (byte) lens.mIsoMax;
        }
        return b;
    }

    /**
     * The exposure the lens shoots with in the current app mode: the set slot in Manual and
     * S-Mode (single photos in S-Mode use the time-lapse slot), otherwise the metered time.
     */
    private int[] reportedExposure(Lens lens) {
        int slot = slotFor(mAppMode, lens.mExMode);
        if (slot >= 0) {
            return lens.mExposure[slot].clone();
        }
        // Metered: 1/100 s at EV 0, doubled per EV step, in ten-thousandths of a second.
        int num = (int) Math.max(1, Math.round(100 * Math.pow(2, lens.mEvMilli / 1000.0)));
        int den = 10000;
        int g = gcd(num, den);
        return new int[]{num / g, den / g};
    }

    /** The exposure slot that app mode and exposure mode use, or -1 for the metered modes. */
    private static int slotFor(int appMode, int exMode) {
        if (exMode != EX_MANUAL && exMode != EX_S_MODE) {
            return -1;
        }
        switch (appMode) {
            case MODE_SINGLE:
                return exMode == EX_MANUAL ? EXPOSURE_PHOTO : EXPOSURE_LAPSE;
            case MODE_LAPSE:
                return EXPOSURE_LAPSE;
            case MODE_RECORD:
                return EXPOSURE_VIDEO;
            case MODE_MULTI_DNG:
                return EXPOSURE_MULTI_DNG;
            default:
                return -1;
        }
    }

    /** SN 0-9, firmware 10-16, fps 17, video size 18, encoding 19, bitrate 20, picture format 21,
     * style 22, photo resolution 23, video duration 24-25, lapse interval 26-27, app mode 28,
     * MAC 29-34, shooting 35. */
    private byte[] globalParameters() {
        byte[] b = new byte[36];
        System.arraycopy(sn10().getBytes(StandardCharsets.US_ASCII), 0, b, 0, 10);
        byte[] version = Arrays.copyOf(mFirmware.getBytes(StandardCharsets.US_ASCII), 7);
        System.arraycopy(version, 0, b, 10, 7);
        b[17] = (byte) mFps;
        b[18] = (byte) mVideoSize;
        b[19] = (byte) mEncode;
        b[20] = (byte) mBitrate;
        b[21] = (byte) mPictureFormat;
        b[22] = (byte) mStyle;
        b[23] = (byte) mPhotoResolution;
        put16(b, 24, mVideoDuration);
        put16(b, 26, mLapseInterval);
        b[28] = (byte) mAppMode;
        String[] mac = mMac.split(":");
        for (int i = 0; i < 6; i++) {
            b[29 + i] = (byte) Integer.parseInt(mac[i], 16);
        }
        b[35] = (byte) (shooting() ? 1 : 0);
        return b;
    }

    /** Six slices of used and total size in MiB. */
    private byte[] sdSizes() {
        byte[] b = new byte[8 * LENS_COUNT];
        for (Lens lens : mLenses) {
            put32(b, 8 * lens.mId, lens.mSdUsedMib);
            put32(b, 8 * lens.mId + 4, lens.mSdTotalMib);
        }
        return b;
    }

    private void set(int sub, int lensId, int value) {
        int low = value & 0xFFFF;
        int high = (value >>> 16) & 0xFFFF;
        switch (sub) {
            case SET_LAPSE_INTERVAL:
                mLapseInterval = value;
                return;
            case SET_BITRATE:
                mBitrate = value;
                return;
            case SET_ENCODE:
                mEncode = value;
                return;
            case SET_STYLE:
                mStyle = value;
                return;
            case SET_PICTURE_FORMAT:
                mPictureFormat = value;
                return;
            case SET_WB_SYNC:
                if (value == 1 || value == 2) {
                    mWbSync = value == 1;
                }
                return;
            case SET_EX_SYNC:
                if (value == 1 || value == 2) {
                    mExSync = value == 1;
                }
                return;
            case SET_APP_MODE:
                if (value >= MODE_SINGLE && value <= MODE_MULTI_DNG) {
                    mAppMode = value;
                }
                return;
            case SET_VIDEO_SIZE:
                mFps = low;
                mVideoSize = high;
                return;
            default:
                break;
        }
        for (Lens lens : lenses(sub, lensId)) {
            switch (sub) {
                case SET_WB_MODE:
                    if (value == 1 || value == 2) {
                        lens.mWbMode = value - 1;
                    }
                    break;
                case SET_EX_MODE:
                    if (value >= 1 && value <= 4) {
                        lens.mExMode = value - 1;
                    }
                    break;
                case SET_WB:
                    lens.mTint = (short) low;
                    lens.mColorTemp = high;
                    break;
                case SET_EV:
                    lens.mEvMilli = value;
                    break;
                case SET_ISO:
                    if (value >= 1 && value <= ISO_VALUES.length) {
                        lens.mIsoIndex = value;
                    }
                    break;
                case SET_ISO_RANGE:
                    if (low >= 1 && low <= ISO_VALUES.length && high >= low && high <= ISO_VALUES.length) {
                        lens.mIsoMin = low;
                        lens.mIsoMax = high;
                    }
                    break;
                case SET_VIDEO_EXPOSURE:
                case SET_PHOTO_EXPOSURE:
                case SET_LAPSE_EXPOSURE:
                case SET_MULTI_DNG_EXPOSURE:
                    if (high > 0) {
                        int slot = sub == SET_VIDEO_EXPOSURE ? EXPOSURE_VIDEO : sub == SET_PHOTO_EXPOSURE ? EXPOSURE_PHOTO
                                : sub == SET_LAPSE_EXPOSURE ? EXPOSURE_LAPSE : EXPOSURE_MULTI_DNG;
                        lens.mExposure[slot][0] = low;
                        lens.mExposure[slot][1] = high;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** The lenses a per-lens set reaches: one, all (254), or all when lens 0 leads a sync. */
    private List<Lens> lenses(int sub, int lensId) {
        boolean exposure = sub == SET_EX_MODE || sub == SET_VIDEO_EXPOSURE || sub == SET_PHOTO_EXPOSURE
                || sub == SET_LAPSE_EXPOSURE || sub == SET_MULTI_DNG_EXPOSURE;
        boolean wb = sub == SET_WB_MODE || sub == SET_WB;
        if (lensId == 0xFE || (lensId == 0 && ((exposure && mExSync) || (wb && mWbSync)))) {
            return Arrays.asList(mLenses);
        }
        if (lensId < LENS_COUNT) {
            return Arrays.asList(mLenses[lensId]);
        }
        return new ArrayList<>();
    }

    /**
     * 80 bytes: video size, style, bitrate, encoding, picture format, app mode, lapse interval
     * (low byte first), then per lens 12 bytes: flags, tint, colour temperature, ISO index, EV in
     * tenths, auto ISO min and max indexes, exposure numerator and denominator (16-bit numbers low
     * byte first). The exposure goes to the slot that app mode and exposure mode use.
     */
    private void template(byte[] t) {
        mVideoSize = t[0] & 0xFF;
        mStyle = t[1] & 0xFF;
        mBitrate = t[2] & 0xFF;
        mEncode = t[3] & 0xFF;
        mPictureFormat = t[4] & 0xFF;
        if (t[5] >= MODE_SINGLE && t[5] <= MODE_MULTI_DNG) {
            mAppMode = t[5];
        }
        mLapseInterval = (t[6] & 0xFF) | (t[7] & 0xFF) << 8;
        for (int i = 0; i < LENS_COUNT; i++) {
            int j = 8 + 12 * i;
            int flags = t[j] & 0xFF;
            int id = flags & 0x07;
            if (id >= LENS_COUNT) {
                continue;
            }
            Lens lens = mLenses[id];
            mWbSync = ((flags >> 3) & 1) == 0;
            lens.mWbMode = (flags >> 4) & 1;
            mExSync = ((flags >> 5) & 1) == 0;
            lens.mExMode = (flags >> 6) & 3;
            lens.mTint = t[j + 1];
            lens.mColorTemp = (t[j + 2] & 0xFF) | (t[j + 3] & 0xFF) << 8;
            if (t[j + 4] >= 1 && t[j + 4] <= ISO_VALUES.length) {
                lens.mIsoIndex = t[j + 4];
            }
            lens.mEvMilli = t[j + 5] * 100;
            if (t[j + 6] >= 1 && t[j + 7] <= ISO_VALUES.length && t[j + 6] <= t[j + 7]) {
                lens.mIsoMin = t[j + 6];
                lens.mIsoMax = t[j + 7];
            }
            int num = (t[j + 8] & 0xFF) | (t[j + 9] & 0xFF) << 8;
            int den = (t[j + 10] & 0xFF) | (t[j + 11] & 0xFF) << 8;
            int slot = slotFor(mAppMode, lens.mExMode);
            if (slot >= 0 && den > 0) {
                lens.mExposure[slot][0] = num;
                lens.mExposure[slot][1] = den;
            }
        }
    }

    /** Formats the cards whose bit is set (bit 0 = lens 0). */
    private void format(int mask) {
        for (Lens lens : mLenses) {
            if ((mask & (1 << lens.mId)) == 0) {
                continue;
            }
            if (mBattery <= 20 && !mPlugged) {
                lens.mFormatState = FORMAT_LOW_POWER;
            } else if (lens.mSdTotalMib == 0 || shooting()) {
                lens.mFormatState = FORMAT_FAILURE;
            } else {
                lens.mFormatState = FORMAT_WORKING;
                lens.mFormatDoneAt = SystemClock.uptimeMillis() + mFormatMillis;
            }
        }
        tick();
    }

    private void shoot(int action) {
        long now = SystemClock.uptimeMillis();
        boolean busy = shooting();
        switch (action) {
            case ACTION_RECORD_ON:
                if (!busy) {
                    mRecordState = allCardsUsable() ? STATE_RUNNING : STATE_FAULT;
                    mRecordStart = now;
                }
                break;
            case ACTION_RECORD_OFF:
                if (mRecordState == STATE_RUNNING) {
                    long seconds = (now - mRecordStart) / 1000;
                    for (Lens lens : mLenses) {
                        lens.store((int) Math.max(1, seconds * mBitrate / 8));
                    }
                }
                mRecordState = STATE_IDLE;
                break;
            case ACTION_LAPSE_ON:
                if (!busy) {
                    mLapseState = allCardsUsable() ? STATE_PAUSE : STATE_FAULT;
                    mLapseStart = now;
                    mLapseShots = 0;
                }
                break;
            case ACTION_LAPSE_OFF:
                mLapseState = STATE_IDLE;
                break;
            case ACTION_PHOTO:
            case ACTION_MULTI_DNG:
                if (!busy) {
                    mPhotoState = allCardsUsable() ? STATE_RUNNING : STATE_FAULT;
                    mPhotoDoneAt = now + mPhotoMillis;
                    mPhotoMib = action == ACTION_MULTI_DNG ? 4 * DNG_MIB : photoMib();
                }
                break;
            default:
                break;
        }
        tick();
    }

    /** Brings the timed work up to now: a shot finishing, time-lapse shots, formats ending. */
    private void tick() {
        long now = SystemClock.uptimeMillis();
        if (mPhotoState == STATE_RUNNING && now >= mPhotoDoneAt) {
            for (Lens lens : mLenses) {
                lens.store(mPhotoMib);
                lens.mPhotos++;
            }
            mPhotoState = STATE_IDLE;
        }
        if (mLapseState == STATE_PAUSE) {
            long due = (now - mLapseStart) / (Math.max(1, mLapseInterval) * 1000L) + 1;
            while (mLapseShots < due) {
                if (!allCardsUsable()) {
                    mLapseState = STATE_FAULT;
                    break;
                }
                for (Lens lens : mLenses) {
                    lens.store(photoMib());
                    lens.mPhotos++;
                }
                mLapseShots++;
            }
        }
        for (Lens lens : mLenses) {
            if (lens.mFormatState == FORMAT_WORKING && now >= lens.mFormatDoneAt) {
                lens.mFormatState = FORMAT_SUCCESS;
                lens.mSdUsedMib = 0;
                lens.mPhotos = 0;
            }
        }
    }

    private boolean shooting() {
        return mRecordState == STATE_RUNNING || mPhotoState == STATE_RUNNING || mLapseState == STATE_PAUSE;
    }

    private boolean allCardsUsable() {
        for (Lens lens : mLenses) {
            if (!lens.cardUsable()) {
                return false;
            }
        }
        return true;
    }

    private int photoMib() {
        return mPictureFormat == 2 ? DNG_MIB : JPG_MIB;
    }

    // ------------------------------------------------------------------ helpers

    private boolean hasPin() {
        return mPin != null && !mPin.isEmpty();
    }

    private String sn10() {
        String sn = mSerialNumber + "          ";
        return sn.substring(0, 10);
    }

    private static long phoneLocalSeconds() {
        return (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
    }

    private static int isoIndexOf(int iso) {
        for (int i = 0; i < ISO_VALUES.length; i++) {
            if (ISO_VALUES[i] == iso) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException("ISO " + iso);
    }

    /** AA 55 LEN CMD GROUP DATA XOR. */
    static byte[] build(int cmd, int group, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) f.length;
        f[3] = (byte) cmd;
        f[4] = (byte) group;
        System.arraycopy(data, 0, f, 5, data.length);
        f[f.length - 1] = checkByte(f, f.length);
        return f;
    }

    /** XOR of LEN and every byte up to the check byte. */
    private static byte checkByte(byte[] f, int length) {
        byte x = 0;
        for (int i = 2; i < length - 1; i++) {
            x ^= f[i];
        }
        return x;
    }

    private static void put16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
    }

    private static void put32(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) {
            b[o + i] = (byte) (v >> (8 * i));
        }
    }

    static int le32(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02X ", b));
        }
        return s.toString().trim();
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
