/*
 * Stand-in for the six-lens camera the app drives over Wi-Fi (model/WifiControlService,
 * model/http/DataManager, util/CameraManager's scan, model/socket/CameraUpgradeUtil).
 * One HTTP server per lens on 127.0.0.<n>:8080 answers POST /ctrl (the JSON "Device" envelopes)
 * and GET /download/<name>; lens 1's address also takes the firmware upgrade dialogue on TCP 1901.
 * Every reply is built from the state kept here, which tests can read and change.
 */
package com.sydalix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * The camera: six lenses (see {@link Lens}) plus the state they share (serial number, battery,
 * clock, firmware upgrade). Requests are answered under one lock, after {@link #tick()} has brought
 * the timed work (photo in progress, time-lapse shots, SD format, firmware install) up to date.
 * <p>
 * Addressing follows the app: the POST goes to one lens's address and the envelope's "DeviceID"
 * names the lens it is about (1..6), or all lenses (255 or "0xFF"); without a DeviceID the
 * receiving lens answers. A Get addressed to all lenses is answered by the receiving lens.
 * Replies carry "code": 200 on success, 400 for a request the camera does not understand, 404 when
 * the named lens is missing, 409 when the camera is busy shooting. The HTTP status is 200 whenever
 * the body is JSON (the app reads "code"); a body that is not JSON gets HTTP 400.
 */
public class StandInCamera {
    public static final int LENS_COUNT = 6;
    public static final int HTTP_PORT = 8080;
    public static final int UPGRADE_PORT = 1901;

    static final List<String> EXPOSURE_MODES = Arrays.asList("Auto", "Manual", "I-Mode", "S-Mode");
    static final List<String> WB_MODES = Arrays.asList("Auto", "Manual");
    static final List<String> APP_MODES = Arrays.asList("Photo_Lapse", "Record", "Photo_Single", "MultiDng");
    static final List<String> SWITCH = Arrays.asList("ON", "OFF");
    /** Exposure times reported by the auto modes: 1/100 s at EV 0, doubled per EV step. */
    static final double METERED_BASE_US = 10000;

    private final String mSubnet;
    private final Lens[] mLenses = new Lens[LENS_COUNT + 1];
    private final HttpServer[] mServers = new HttpServer[LENS_COUNT + 1];
    private ServerSocket mUpgradeSocket;
    private ExecutorService mExecutor;
    private volatile boolean mRunning;

    // Camera-wide state.
    private String mSerialNumber = "Y1SN000001";
    private String mProductCode = "S";
    private int mNetworkProtocol = 2;
    private int mBattery = 100;
    private boolean mPlugged = false;
    private boolean mCharging = false;
    private long mClockOffset = 0;
    private int mNextSeq = 1;
    private long mPhotoMillis = 200;
    private long mFormatMillis = 1000;
    private long mUpgradeMillis = 3000;
    private String mUpgradeGreeting = greetingFromApp();
    private String mUpgradeState = "IDLE";
    private long mUpgradeDoneAt;
    private String mUpgradeTarget;
    private byte[] mReceivedPack;
    private final List<String> mUpgradeMessages = new ArrayList<>();

    /** The six lenses on 127.0.0.1 .. 127.0.0.6. */
    public StandInCamera() {
        this("127.0.0.");
    }

    /** The six lenses on subnet + 1 .. subnet + 6, e.g. "127.0.0.". */
    public StandInCamera(String subnet) {
        mSubnet = subnet;
        for (int i = 1; i <= LENS_COUNT; i++) {
            mLenses[i] = new Lens(i);
        }
        // A few files on every card: two JPG shots in one minute, a DNG and a video, an hour ago.
        long t = (now() - 3600 * 1000L) / 60000 * 60000;
        long[] times = {t, t + 5000, t + 60000, t + 120000};
        String[] types = {"JPG", "JPG", "DNG", "MP4"};
        for (int k = 0; k < times.length; k++) {
            for (int i = 1; i <= LENS_COUNT; i++) {
                mLenses[i].store(times[k], mNextSeq, types[k], 4000);
            }
            mNextSeq++;
        }
    }

    // ------------------------------------------------------------------ life cycle

    public synchronized void start() throws IOException {
        if (mRunning) {
            return;
        }
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-camera");
            t.setDaemon(true);
            return t;
        });
        mRunning = true;
        try {
            for (int i = 1; i <= LENS_COUNT; i++) {
                if (mLenses[i].mPresent) {
                    bind(i);
                }
            }
            mUpgradeSocket = new ServerSocket();
            mUpgradeSocket.setReuseAddress(true);
            mUpgradeSocket.bind(new InetSocketAddress(InetAddress.getByName(address(1)), UPGRADE_PORT));
        } catch (IOException e) {
            stop();
            throw e;
        }
        final ServerSocket listener = mUpgradeSocket;
        mExecutor.execute(() -> acceptUpgrade(listener));
    }

    public synchronized void stop() {
        mRunning = false;
        for (int i = 1; i <= LENS_COUNT; i++) {
            unbind(i);
        }
        if (mUpgradeSocket != null) {
            try {
                mUpgradeSocket.close();
            } catch (IOException ignored) {
            }
            mUpgradeSocket = null;
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    /** The address of lens n, e.g. "127.0.0.3" for lens 3. */
    public String address(int n) {
        return mSubnet + n;
    }

    /** Lens 1..6 (present or not). */
    public Lens lens(int n) {
        return mLenses[n];
    }

    /** Takes lens n off the network: its server stops answering and lens 1 reports it missing. */
    public synchronized void removeLens(int n) {
        mLenses[n].mPresent = false;
        unbind(n);
    }

    /** Puts lens n back on the network. */
    public synchronized void restoreLens(int n) throws IOException {
        mLenses[n].mPresent = true;
        if (mRunning && mServers[n] == null) {
            bind(n);
        }
    }

    private void bind(int n) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address(n)), HTTP_PORT), 0);
        final Lens lens = mLenses[n];
        server.createContext("/", exchange -> serve(lens, exchange));
        server.setExecutor(mExecutor);
        server.start();
        mServers[n] = server;
    }

    private void unbind(int n) {
        if (mServers[n] != null) {
            mServers[n].stop(0);
            mServers[n] = null;
        }
    }

    // ------------------------------------------------------------------ camera-wide state

    public synchronized String getSerialNumber() {
        return mSerialNumber;
    }

    /** Must not contain "_" (the scan splits on it). */
    public synchronized void setSerialNumber(String sn) {
        mSerialNumber = sn;
    }

    public synchronized String getProductCode() {
        return mProductCode;
    }

    /** DeviceInfo.ProductCode; the scan takes one exact code as the R type, anything else as S. */
    public synchronized void setProductCode(String code) {
        mProductCode = code;
    }

    /** The number after the first two characters of "NetworkProtocol" (2 and up enable DNG). */
    public synchronized void setNetworkProtocol(int version) {
        mNetworkProtocol = version;
    }

    /** Sets every lens's firmware version string, e.g. "Y1AU095". */
    public synchronized void setFirmwareVersion(String version) {
        for (int i = 1; i <= LENS_COUNT; i++) {
            mLenses[i].mFirmware = version;
        }
    }

    public synchronized int getBattery() {
        return mBattery;
    }

    /** Battery percent; the app shows levels only for 20, 40, 60, 80, 100. 20 or less is low power. */
    public synchronized void setBattery(int percent) {
        mBattery = percent;
    }

    public synchronized void setPower(boolean plugged, boolean charging) {
        mPlugged = plugged;
        mCharging = charging;
    }

    /** The camera clock (milliseconds since the epoch), as set by the app's time sync. */
    public synchronized long getClock() {
        return now();
    }

    public synchronized void setClock(long millis) {
        mClockOffset = millis - System.currentTimeMillis();
    }

    /** The camera clock as the heartbeat reports it, "yyyy-MM-dd HH:mm:ss". */
    public synchronized String getClockText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now()));
    }

    /** How long a single or multi-DNG photo keeps the photo state "Running" (0: done at once). */
    public synchronized void setPhotoMillis(long millis) {
        mPhotoMillis = millis;
    }

    /** How long an SD format keeps the state "WORKING". */
    public synchronized void setFormatMillis(long millis) {
        mFormatMillis = millis;
    }

    /** How long the firmware install keeps the state "updating" after the pack's CRC checked out. */
    public synchronized void setUpgradeMillis(long millis) {
        mUpgradeMillis = millis;
    }

    /** The message the camera answers "connect yak device" with (read from the app by default). */
    public synchronized void setUpgradeGreeting(String greeting) {
        mUpgradeGreeting = greeting;
    }

    /** "IDLE", "updating", "update success" or "update err". */
    public synchronized String getUpgradeState() {
        tick();
        return mUpgradeState;
    }

    public synchronized void setUpgradeState(String state) {
        mUpgradeState = state;
    }

    /** The last firmware pack received over TCP 1901 (without the "File end" marker), or null. */
    public synchronized byte[] getReceivedPack() {
        return mReceivedPack;
    }

    /** Every message exchanged on TCP 1901, "> " for received and "< " for sent. */
    public synchronized List<String> getUpgradeMessages() {
        return new ArrayList<>(mUpgradeMessages);
    }

    /**
     * A firmware pack this camera accepts: the first line is the version it installs ("Y1AU" and
     * the code as three digits, e.g. "Y1AU096"), then generated filler, then the CRC32 of all the
     * bytes before it (4 bytes, big-endian).
     */
    public static byte[] firmwarePack(String name, int code) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = (name + String.format(Locale.US, "%03d", code) + "\n").getBytes(StandardCharsets.US_ASCII);
        out.write(header, 0, header.length);
        for (int i = 0; i < 2048; i++) {
            out.write((i * 31 + code) & 0xFF);
        }
        CRC32 crc = new CRC32();
        crc.update(out.toByteArray());
        long v = crc.getValue();
        for (int s = 24; s >= 0; s -= 8) {
            out.write((int) (v >> s) & 0xFF);
        }
        return out.toByteArray();
    }

    /** The version a pack installs, or null when its CRC or header does not check out. */
    static String packVersion(byte[] pack) {
        if (pack == null || pack.length < 5) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(pack, 0, pack.length - 4);
        long v = 0;
        for (int i = pack.length - 4; i < pack.length; i++) {
            v = (v << 8) | (pack[i] & 0xFF);
        }
        if (v != crc.getValue()) {
            return null;
        }
        int end = 0;
        while (end < pack.length - 4 && pack[end] != '\n') {
            end++;
        }
        String header = new String(pack, 0, end, StandardCharsets.US_ASCII);
        return header.matches("[A-Z0-9]{4}[0-9]+") ? header : null;
    }

    // ------------------------------------------------------------------ clock and timed work

    private long now() {
        return System.currentTimeMillis() + mClockOffset;
    }

    /** Brings photos in progress, time-lapse shots, formats and the firmware install up to now. */
    public synchronized void tick() {
        long real = System.currentTimeMillis();
        for (int i = 1; i <= LENS_COUNT; i++) {
            mLenses[i].tick(real);
        }
        if (mUpgradeState.equals("updating") && real >= mUpgradeDoneAt) {
            setFirmwareVersion(mUpgradeTarget);
            mUpgradeState = "update success";
        }
    }

    private boolean busy() {
        for (int i = 1; i <= LENS_COUNT; i++) {
            if (mLenses[i].mPresent && mLenses[i].shooting()) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(Lens lens, HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().trim();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && (path.equals("/ctrl") || path.startsWith("/ctrl/"))) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
                JSONObject request;
                try {
                    request = new JSONObject(body);
                } catch (JSONException e) {
                    synchronized (this) {
                        lens.mRequests.add(body);
                    }
                    send(exchange, 400, "application/json", error(400, "not JSON").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject reply;
                synchronized (this) {
                    lens.mRequests.add(body);
                    tick();
                    try {
                        reply = handle(lens, request);
                    } catch (JSONException | ClassCastException e) {
                        reply = error(400, "bad request: " + e.getMessage());
                    }
                }
                if (lens.mReplyDelayMillis > 0) {
                    try {
                        Thread.sleep(lens.mReplyDelayMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/download/")) {
                String name = path.substring("/download/".length());
                byte[] data;
                synchronized (this) {
                    tick();
                    StoredFile f = lens.find(name);
                    data = f == null ? null : f.data;
                }
                if (data == null) {
                    send(exchange, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(name), data);
                }
            } else {
                send(exchange, 404, "text/plain", ("no " + method + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".JPG")) {
            return "image/jpeg";
        } else if (name.endsWith(".MP4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ the /ctrl protocol

    private JSONObject handle(Lens self, JSONObject request) throws JSONException {
        JSONObject device = request.optJSONObject("Device");
        if (device == null) {
            return error(400, "no Device");
        }
        // Which lenses the envelope is about.
        List<Lens> targets = new ArrayList<>();
        Object id = device.opt("DeviceID");
        int n = deviceId(id);
        if (id == null || id == JSONObject.NULL) {
            targets.add(self);
        } else if (n == 255) {
            for (int i = 1; i <= LENS_COUNT; i++) {
                if (mLenses[i].mPresent) {
                    targets.add(mLenses[i]);
                }
            }
        } else if (n >= 1 && n <= LENS_COUNT) {
            if (!mLenses[n].mPresent) {
                return error(404, "device " + n + " missing");
            }
            targets.add(mLenses[n]);
        } else {
            return error(400, "bad DeviceID " + id);
        }
        Lens one = targets.size() == 1 ? targets.get(0) : self;

        if (device.has("KeepAlive")) {
            return heartbeat(one);
        } else if (device.has("Get")) {
            JSONObject get = device.optJSONObject("Get");
            return get == null ? error(400, "bad Get") : get(one, get);
        } else if (device.has("Set")) {
            JSONObject set = device.optJSONObject("Set");
            return set == null ? error(400, "bad Set") : set(targets, set);
        } else if (device.has("Ctrl")) {
            JSONObject ctrl = device.optJSONObject("Ctrl");
            return ctrl == null ? error(400, "bad Ctrl") : ctrl(targets, ctrl);
        }
        return error(400, "unknown request");
    }

    /** The DeviceID as a number ("0xFF" gives 255), or -1 when it is none. */
    private static int deviceId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).intValue();
        }
        if (id instanceof String) {
            String s = ((String) id).trim();
            try {
                return s.toLowerCase(Locale.US).startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    private JSONObject heartbeat(Lens lens) throws JSONException {
        JSONObject reply = ok();
        reply.put("BusinussMode", lens.businessMode());
        reply.put("BusinussState", lens.businessState());
        reply.put("BusinussSubMode", new JSONObject().put("BusinussSubMode", lens.setting("AppSwitchMode", "AppMode")));
        reply.put("Plug", mPlugged ? "IN" : "OUT");
        reply.put("Status", mCharging ? "CHARGING" : "DISCHARGING");
        reply.put("Electricity", mBattery);
        reply.put("SysTime", getClockText());
        reply.put("PhotoCount", lens.photoCount());
        reply.put("LapseCount", lens.mLapseShots);
        reply.put("RecordTime", lens.mRecord.equals("Running") ? System.currentTimeMillis() - lens.mRecordStart : 0);
        return reply;
    }

    private JSONObject get(Lens lens, JSONObject get) throws JSONException {
        if (get.length() != 1) {
            return error(400, "one item per Get");
        }
        String key = get.keys().next();
        Object what = get.opt(key);
        JSONObject reply = ok();
        switch (key) {
            case "Mpp":
                if (what instanceof JSONObject && ((JSONObject) what).has("BusinussState")) {
                    reply.put("Mpp", new JSONObject().put("BusinussState", lens.businessState()));
                } else if ("".equals(what)) {
                    reply.put("Mpp", lens.mppReply());
                } else {
                    return error(400, "unknown Mpp item");
                }
                return reply;
            case "ProductInfo": {
                JSONObject info = what instanceof JSONObject ? (JSONObject) what : null;
                boolean all = "".equals(what);
                if (!all && info == null) {
                    return error(400, "unknown ProductInfo item");
                }
                if (all || info.has("SD")) {
                    reply.put("SD", lens.sdInfo());
                }
                if (all || info.has("DeviceInfo")) {
                    reply.put("DeviceInfo", new JSONObject().put("SN", mSerialNumber).put("DeviceId", lens.mIndex)
                            .put("ProductCode", mProductCode).put("MAC", lens.mMac));
                }
                return reply.length() > 2 ? reply : error(400, "unknown ProductInfo item");
            }
            case "Version":
                return reply.put("UpdateVer", lens.mFirmware)
                        .put("NetworkProtocol", String.format(Locale.US, "NP%02d", mNetworkProtocol));
            case "CV":
                if (what instanceof JSONObject && ((JSONObject) what).has("Calibration")) {
                    return reply.put("Calibration", lens.mCalibration);
                }
                return error(400, "unknown CV item");
            case "FileList":
                return what instanceof JSONObject ? fileList(lens, (JSONObject) what) : error(400, "bad FileList");
            default:
                return error(400, "unknown Get item " + key);
        }
    }

    private JSONObject fileList(Lens lens, JSONObject q) throws JSONException {
        JSONObject reply = ok();
        if (q.has("PhotoTotalNum")) {
            String type = q.optString("PhotoTotalNum");
            return isPhotoType(type) ? reply.put("PhotoTotalNum", lens.files(type).size()) : error(400, "bad photo type");
        } else if (q.has("VideoTotalNum")) {
            return reply.put("VideoTotalNum", lens.files("MP4").size());
        }
        JSONObject range;
        List<StoredFile> files;
        if ((range = q.optJSONObject("PhotoList")) != null) {
            String type = range.optString("Type");
            if (!isPhotoType(type)) {
                return error(400, "bad photo type");
            }
            files = lens.files(type);
        } else if ((range = q.optJSONObject("VideoList")) != null) {
            files = lens.files("MP4");
        } else {
            return error(400, "unknown FileList item");
        }
        // Newest first; EndIndex is inclusive and may run past the end.
        int start = range.getInt("StartIndex");
        int end = Math.min(range.getInt("EndIndex"), files.size() - 1);
        StringBuilder list = new StringBuilder();
        for (int i = Math.max(start, 0); i <= end; i++) {
            list.append(files.get(i).name).append(' ').append(files.get(i).data.length).append(',');
        }
        return reply.put("FileList", list.toString());
    }

    private static boolean isPhotoType(String type) {
        return type.equals("JPG") || type.equals("DNG");
    }

    private JSONObject set(List<Lens> targets, JSONObject set) throws JSONException {
        JSONObject time = set.optJSONObject("Time");
        JSONObject mpp = set.optJSONObject("Mpp");
        if (set.length() == 0 || set.length() != (time != null ? 1 : 0) + (mpp != null ? 1 : 0)) {
            return error(400, "unknown Set item");
        }
        if (time != null) {
            String text = time.optString("SystemTime");
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d H:m:s", Locale.US);
                format.setLenient(false);
                setClock(format.parse(text).getTime());
            } catch (ParseException e) {
                return error(400, "bad SystemTime " + text);
            }
        }
        if (mpp != null) {
            String problem = targets.get(0).check(mpp);
            if (problem != null) {
                return error(400, problem);
            }
            for (Lens lens : targets) {
                lens.apply(mpp);
            }
        }
        return ok();
    }

    private JSONObject ctrl(List<Lens> targets, JSONObject ctrl) throws JSONException {
        if (ctrl.length() != 1) {
            return error(400, "one item per Ctrl");
        }
        JSONObject mpp = ctrl.optJSONObject("Mpp");
        JSONObject device = ctrl.optJSONObject("Device");
        JSONObject files = ctrl.optJSONObject("FileManager");
        if (mpp != null && mpp.has("Action")) {
            return action(targets, mpp.optString("Action"));
        } else if (device != null && "format".equals(device.opt("SD"))) {
            for (Lens lens : targets) {
                lens.format();
            }
            return ok();
        } else if (device != null && device.has("SdActionStatus")) {
            return targets.size() == 1 ? ok().put("SdActionStatus", targets.get(0).mFormatState)
                    : error(400, "SdActionStatus of one lens at a time");
        } else if (device != null && "update".equals(device.opt("DeviceFlag"))) {
            if (!mUpgradeState.equals("updating")) {
                mUpgradeState = "IDLE";
            }
            return ok();
        } else if (files != null && files.has("Del")) {
            if (targets.size() != 1) {
                return error(400, "Del on one lens at a time");
            }
            String name = files.optString("Del");
            Lens lens = targets.get(0);
            StoredFile f = lens.find(name);
            if (f == null) {
                return error(404, "Missing " + name);
            }
            lens.mFiles.remove(f);
            return ok().put("msg", "Deleted " + name);
        }
        return error(400, "unknown Ctrl item");
    }

    private JSONObject action(List<Lens> targets, String action) throws JSONException {
        boolean busy = false;
        for (Lens lens : targets) {
            busy |= lens.shooting();
        }
        switch (action) {
            case "Record_On":
            case "Photo_Lapse_On":
            case "Photo_Single":
            case "Photo_Multi_Dng": {
                if (busy) {
                    return error(409, "Camera is working");
                }
                long real = System.currentTimeMillis();
                long cam = now();
                int seq = mNextSeq++;
                for (Lens lens : targets) {
                    lens.begin(action, seq, real, cam);
                }
                if (action.startsWith("Photo") && mPhotoMillis == 0) {
                    tick();
                }
                return ok();
            }
            case "Record_Off":
                for (Lens lens : targets) {
                    lens.stopRecord(System.currentTimeMillis());
                }
                return ok();
            case "Photo_Lapse_Off":
                for (Lens lens : targets) {
                    lens.stopLapse();
                    mNextSeq = Math.max(mNextSeq, lens.mSeq + lens.mLapseShots);
                }
                return ok();
            case "Preview_Off":
                for (Lens lens : targets) {
                    lens.mPreview = "Idle";
                }
                return ok();
            default:
                return error(400, "unknown Action " + action);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 200).put("msg", "OK");
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ TCP 1901: firmware upgrade

    private void acceptUpgrade(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                ExecutorService executor = mExecutor;
                if (executor == null) {
                    socket.close();
                    return;
                }
                executor.execute(() -> upgradeDialogue(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The app's side (CameraUpgradeUtil, SocketTransceiver) writes each message in one piece with
     * no terminator and waits for the answer, so each read is one message. After "File begin" is
     * answered "OK" the pack follows raw, ended by the text "File end".
     */
    private void upgradeDialogue(Socket socket) {
        byte[] endMark = "File end".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream pack = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                String answer;
                if (pack != null) {
                    pack.write(buf, 0, n);
                    byte[] got = pack.toByteArray();
                    if (!endsWith(got, endMark)) {
                        continue;
                    }
                    pack = null;
                    answer = received(Arrays.copyOf(got, got.length - endMark.length));
                } else {
                    String msg = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
                    answer = answerUpgrade(msg);
                    if (answer != null && answer.equals("OK")) {
                        pack = new ByteArrayOutputStream();
                    }
                }
                if (answer != null) {
                    synchronized (this) {
                        mUpgradeMessages.add("< " + answer);
                    }
                    out.write(answer.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // The app disconnects between polls.
        }
    }

    private static boolean endsWith(byte[] data, byte[] tail) {
        if (data.length < tail.length) {
            return false;
        }
        for (int i = 0; i < tail.length; i++) {
            if (data[data.length - tail.length + i] != tail[i]) {
                return false;
            }
        }
        return true;
    }

    /** The answer to one message of the dialogue, or null for none. */
    private synchronized String answerUpgrade(String msg) {
        mUpgradeMessages.add("> " + msg);
        tick();
        switch (msg) {
            case "connect yak device":
                return mUpgradeGreeting;
            case "Get state":
                return mUpgradeState;
            case "update":
                for (int i = 1; i <= LENS_COUNT; i++) {
                    if (!mLenses[i].mPresent) {
                        return "Slave device Miss";
                    }
                }
                if (busy()) {
                    return "Camera is working";
                }
                if (mBattery <= 20 && !mPlugged) {
                    return "low power";
                }
                return mLenses[1].mFirmware;
            case "File begin":
                return "OK";
            default:
                return null;
        }
    }

    private synchronized String received(byte[] data) {
        mUpgradeMessages.add("> (pack of " + data.length + " bytes) File end");
        mReceivedPack = data;
        String version = packVersion(data);
        if (version == null) {
            return "Receive CRC err";
        }
        mUpgradeTarget = version;
        mUpgradeState = "updating";
        mUpgradeDoneAt = System.currentTimeMillis() + mUpgradeMillis;
        return "Receive CRC OK";
    }

    /**
     * The greeting the app waits for is a constant of its CameraUpgradeUtil (the static String
     * field named "..._DEVICE" other than the connect message); read it when that class is there.
     */
    private static String greetingFromApp() {
        try {
            Class<?> c = Class.forName("com.sydalix.controller.model.socket.CameraUpgradeUtil", false,
                    StandInCamera.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class
                        && f.getName().endsWith("_DEVICE") && !f.getName().startsWith("CONNECT")) {
                    f.setAccessible(true);
                    return (String) f.get(null);
                }
            }
        } catch (ReflectiveOperationException | LinkageError | SecurityException e) {
            // Not on the class path: set it with setUpgradeGreeting.
        }
        return null;
    }

    // ------------------------------------------------------------------ placeholder media

    private static final int[] LENS_COLOURS = {0, 0xC0392B, 0xD68910, 0x239B56, 0x2874A6, 0x7D3C98, 0x566573};

    /** A small solid image in the lens's colour, written as "jpg" or as "tiff" (for DNG). */
    static byte[] image(int lens, String format) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, LENS_COLOURS[lens]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, format, out)) {
                throw new IOException("no ImageIO writer for " + format);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A minimal MP4 container: an "ftyp" box and an "mdat" box of filler sized by the duration. */
    static byte[] video(int lens, long durationMillis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", "isom\0\0\2\0isommp41".getBytes(StandardCharsets.US_ASCII));
        byte[] data = new byte[(int) Math.min(64 * 1024, 1024 + durationMillis / 10)];
        Arrays.fill(data, (byte) lens);
        box(out, "mdat", data);
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] payload) {
        int size = 8 + payload.length;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(payload, 0, payload.length);
    }

    static final class StoredFile {
        final String name;
        final String type;
        final byte[] data;

        StoredFile(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    // ------------------------------------------------------------------ one lens

    /**
     * One lens: its parameters (kept in the shape the app sets them, see {@link #get(String...)}),
     * its shoot state, its SD card and files, and the requests its server received. All methods
     * lock the camera.
     */
    public final class Lens {
        final int mIndex;
        boolean mPresent = true;
        final JSONObject mSettings;
        String mFirmware = "Y1AU095";
        String mMac;
        String mCalibration;
        int mAutoColorTemp = 5600;
        int mAutoTint = 0;
        long mSdTotalKiB = 60L * 1024 * 1024;
        long mSdOtherKiB = 2L * 1024 * 1024;
        String mRecord = "Idle";
        String mPhoto = "Idle";
        String mPreview = "Idle";
        long mRecordStart;
        long mRecordStartClock;
        int mSeq;
        long mPhotoDoneAt;
        long mPhotoClock;
        List<String> mPhotoTypes;
        long mLapseStart;
        long mLapseStartClock;
        int mLapseShots;
        String mFormatState = "IDLE";
        String mFormatResult;
        long mFormatDoneAt;
        final List<StoredFile> mFiles = new ArrayList<>();
        final List<String> mRequests = new ArrayList<>();
        volatile long mReplyDelayMillis;

        Lens(int index) {
            mIndex = index;
            mMac = String.format(Locale.US, "02:00:00:00:00:%02X", index);
            mCalibration = String.format(Locale.US, "yaw=%.1f pitch=0.0 roll=0.0 fov=195.0", (index - 1) * 60.0);
            try {
                mSettings = new JSONObject()
                        .put("AppSwitchMode", new JSONObject().put("AppMode", "Record"))
                        .put("CtrlSetting", new JSONObject().put("StyleMode", "Standard").put("PictureFormat", "JPG")
                                .put("LapseTime", 5).put("VideoDuration", "0"))
                        .put("EncodeParm", new JSONObject().put("VideoSize_Fps", "3000x2160@56").put("PhotoSize", "3000x3000")
                                .put("VideoEncode", "H.264").put("BitRate", 60).put("RcMode", "CBR").put("Fps", 30))
                        .put("ISP", new JSONObject()
                                .put("WB", new JSONObject().put("Sync", "OFF").put("Mode", "Auto")
                                        .put("Manual", new JSONObject().put("ColorTemp", 5500).put("Tint", 0)))
                                .put("Exposure", new JSONObject().put("Sync", "OFF").put("Mode", "Auto")
                                        .put("Auto", modeBlock("100", 1, 50))
                                        .put("Manual", modeBlock("100", 1, 50))
                                        .put("I-Mode", modeBlock("100", 1, 50))
                                        .put("S-Mode", modeBlock("100", 1, 50))));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private JSONObject modeBlock(String iso, int num, int den) throws JSONException {
            JSONObject b = new JSONObject().put("ISO", iso).put("EvVal", 0.0)
                    .put("ISOSet", new JSONObject().put("Min", "100").put("Max", "3200"));
            for (String t : new String[]{"ExposureTime", "PhotoExposureTime", "LapseExposureTime", "MultiDngExposureTime"}) {
                b.put(t, new JSONObject().put("Numerator", num).put("Denominator", den));
            }
            return b;
        }

        public int getIndex() {
            return mIndex;
        }

        public boolean isPresent() {
            synchronized (StandInCamera.this) {
                return mPresent;
            }
        }

        /**
         * A parameter as last set, by its path in the Set envelope's "Mpp", e.g.
         * get("EncodeParm", "BitRate") or get("ISP", "Exposure", "Manual", "ISO"); a JSONObject comes
         * back as a copy. Null when there is no such parameter.
         */
        public Object get(String... path) {
            synchronized (StandInCamera.this) {
                Object v = mSettings;
                for (String key : path) {
                    v = v instanceof JSONObject ? ((JSONObject) v).opt(key) : null;
                }
                return v instanceof JSONObject ? copy((JSONObject) v) : v;
            }
        }

        /** Sets a parameter by its path, as a Set from the app would (no checks); a JSONObject is stored as a copy. */
        public void set(Object value, String... path) {
            synchronized (StandInCamera.this) {
                try {
                    JSONObject o = mSettings;
                    for (int i = 0; i < path.length - 1; i++) {
                        o = o.getJSONObject(path[i]);
                    }
                    o.put(path[path.length - 1], value instanceof JSONObject ? copy((JSONObject) value) : value);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("no parameter " + Arrays.toString(path), e);
                }
            }
        }

        /** The Mpp reply the lens gives now (what "Get Mpp" returns under "Mpp"). */
        public JSONObject mpp() {
            synchronized (StandInCamera.this) {
                try {
                    return mppReply();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /** "Idle", "Running" or "Fault". */
        public String getRecordState() {
            synchronized (StandInCamera.this) {
                StandInCamera.this.tick();
                return mRecord;
            }
        }

        /** "Idle", "Running" (single or multi-DNG photo), "Pause" (time-lapse running) or "Fault". */
        public String getPhotoState() {
            synchronized (StandInCamera.this) {
                StandInCamera.this.tick();
                return mPhoto;
            }
        }

        public String getPreviewState() {
            synchronized (StandInCamera.this) {
                return mPreview;
            }
        }

        /** "Idle" lets the app start its players; anything else makes BusinussMode "Preview". */
        public void setPreviewState(String state) {
            synchronized (StandInCamera.this) {
                mPreview = state;
            }
        }

        public String getFirmwareVersion() {
            synchronized (StandInCamera.this) {
                StandInCamera.this.tick();
                return mFirmware;
            }
        }

        public void setFirmwareVersion(String version) {
            synchronized (StandInCamera.this) {
                mFirmware = version;
            }
        }

        public String getCalibration() {
            synchronized (StandInCamera.this) {
                return mCalibration;
            }
        }

        /** Fewer than 10 characters on every lens makes the app call the camera uncalibrated. */
        public void setCalibration(String calibration) {
            synchronized (StandInCamera.this) {
                mCalibration = calibration;
            }
        }

        public String getMac() {
            synchronized (StandInCamera.this) {
                return mMac;
            }
        }

        /** The white balance the Auto mode reports. */
        public void setAutoWhiteBalance(int colorTemp, int tint) {
            synchronized (StandInCamera.this) {
                mAutoColorTemp = colorTemp;
                mAutoTint = tint;
            }
        }

        /**
         * The SD card in KiB: total 0 means no card; otherKiB is what the card holds besides the
         * files listed here.
         */
        public void setSd(long totalKiB, long otherKiB) {
            synchronized (StandInCamera.this) {
                mSdTotalKiB = totalKiB;
                mSdOtherKiB = otherKiB;
            }
        }

        public long getSdTotalKiB() {
            synchronized (StandInCamera.this) {
                return mSdTotalKiB;
            }
        }

        public long getSdUsedKiB() {
            synchronized (StandInCamera.this) {
                StandInCamera.this.tick();
                return usedKiB();
            }
        }

        /** "IDLE" before any format, then "WORKING", "SUCCESS", "FAILURE" or "LOW POWER". */
        public String getFormatState() {
            synchronized (StandInCamera.this) {
                StandInCamera.this.tick();
                return mFormatState;
            }
        }

        /** The names of the files on the card, oldest first. */
        public List<String> files() {
            synchronized (StandInCamera.this) {
                StandInCamera.this.tick();
                List<String> names = new ArrayList<>();
                for (StoredFile f : mFiles) {
                    names.add(f.name);
                }
                return names;
            }
        }

        /** The bytes of a file on the card, or null. */
        public byte[] fileBytes(String name) {
            synchronized (StandInCamera.this) {
                StoredFile f = find(name);
                return f == null ? null : f.data.clone();
            }
        }

        /** Puts a file on the card; its type is taken from the name's extension (JPG, DNG, MP4). */
        public void addFile(String name, byte[] data) {
            synchronized (StandInCamera.this) {
                mFiles.add(new StoredFile(name, name.substring(name.lastIndexOf('.') + 1), data.clone()));
            }
        }

        public void clearFiles() {
            synchronized (StandInCamera.this) {
                mFiles.clear();
            }
        }

        /** The bodies POSTed to this lens's address, oldest first. */
        public List<String> requests() {
            synchronized (StandInCamera.this) {
                return new ArrayList<>(mRequests);
            }
        }

        /** The last body POSTed to this lens's address, or null. */
        public String lastRequest() {
            synchronized (StandInCamera.this) {
                return mRequests.isEmpty() ? null : mRequests.get(mRequests.size() - 1);
            }
        }

        /** A busy lens: its control replies leave this long after the request came in (0: at once). */
        public void setReplyDelay(long millis) {
            mReplyDelayMillis = millis;
        }

        public void clearRequests() {
            synchronized (StandInCamera.this) {
                mRequests.clear();
            }
        }

        // ---- internals, called with the camera locked

        Object setting(String section, String key) {
            JSONObject s = mSettings.optJSONObject(section);
            return s == null ? null : s.opt(key);
        }

        boolean shooting() {
            return mRecord.equals("Running") || mPhoto.equals("Running") || mPhoto.equals("Pause");
        }

        String businessMode() {
            if (mRecord.equals("Running")) {
                return "Record";
            } else if (mPhoto.equals("Pause")) {
                return "Photo_Lapse";
            } else if (mPhoto.equals("Running")) {
                return "Photo";
            } else if (!mPreview.equals("Idle")) {
                return "Preview";
            }
            return "Idle";
        }

        JSONObject businessState() throws JSONException {
            return new JSONObject().put("Photo", mPhoto).put("Record", mRecord).put("Preview", mPreview);
        }

        long usedKiB() {
            long bytes = 0;
            for (StoredFile f : mFiles) {
                bytes += f.data.length;
            }
            return mSdOtherKiB + (bytes + 1023) / 1024;
        }

        JSONObject sdInfo() throws JSONException {
            long used = mSdTotalKiB == 0 ? 0 : usedKiB();
            return new JSONObject().put("SdFreeSize", Math.max(0, mSdTotalKiB - used))
                    .put("SdUseSize", used).put("SdTotalSize", mSdTotalKiB);
        }

        boolean cardUsable() {
            return mSdTotalKiB > 0 && mSdTotalKiB - usedKiB() > 1024;
        }

        /** Distinct photo shots on the card (a JPG and a DNG of one shot count once). */
        int photoCount() {
            List<String> shots = new ArrayList<>();
            for (StoredFile f : mFiles) {
                String shot = f.name.substring(0, f.name.lastIndexOf('.'));
                if (!f.type.equals("MP4") && !shots.contains(shot)) {
                    shots.add(shot);
                }
            }
            return shots.size();
        }

        /** Files of one type, newest first. */
        List<StoredFile> files(String type) {
            List<StoredFile> list = new ArrayList<>();
            for (int i = mFiles.size() - 1; i >= 0; i--) {
                if (mFiles.get(i).type.equals(type)) {
                    list.add(mFiles.get(i));
                }
            }
            return list;
        }

        StoredFile find(String name) {
            for (StoredFile f : mFiles) {
                if (f.name.equals(name)) {
                    return f;
                }
            }
            return null;
        }

        /** Names are "yyyyMMdd_HHmmss_NNNN_LL.EXT": the first 13 characters group a minute, the first 20 a shot. */
        void store(long clock, int seq, String type, long durationMillis) {
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(clock))
                    + String.format(Locale.US, "_%04d_%02d.%s", seq % 10000, mIndex, type);
            byte[] data = type.equals("MP4") ? video(mIndex, durationMillis)
                    : image(mIndex, type.equals("JPG") ? "jpg" : "tiff");
            mFiles.add(new StoredFile(name, type, data));
        }

        List<String> photoTypes() {
            String format = String.valueOf(setting("CtrlSetting", "PictureFormat")).toUpperCase(Locale.US);
            List<String> types = new ArrayList<>();
            if (format.contains("JPG") || !format.contains("DNG")) {
                types.add("JPG");
            }
            if (format.contains("DNG")) {
                types.add("DNG");
            }
            return types;
        }

        void begin(String action, int seq, long real, long clock) {
            mSeq = seq;
            boolean usable = cardUsable();
            switch (action) {
                case "Record_On":
                    mRecord = usable ? "Running" : "Fault";
                    mRecordStart = real;
                    mRecordStartClock = clock;
                    break;
                case "Photo_Lapse_On":
                    mPhoto = usable ? "Pause" : "Fault";
                    mLapseStart = real;
                    mLapseStartClock = clock;
                    mLapseShots = 0;
                    break;
                default:
                    mPhoto = usable ? "Running" : "Fault";
                    mPhotoDoneAt = real + mPhotoMillis;
                    mPhotoClock = clock;
                    mPhotoTypes = action.equals("Photo_Multi_Dng") ? Arrays.asList("DNG") : photoTypes();
                    break;
            }
        }

        void stopRecord(long real) {
            if (mRecord.equals("Running")) {
                store(mRecordStartClock, mSeq, "MP4", real - mRecordStart);
            }
            mRecord = "Idle";
        }

        void stopLapse() {
            if (mPhoto.equals("Pause") || mPhoto.equals("Fault")) {
                mPhoto = "Idle";
            }
        }

        void format() {
            if (mBattery <= 20 && !mPlugged) {
                mFormatState = "LOW POWER";
            } else if (mSdTotalKiB == 0 || shooting()) {
                mFormatState = "FAILURE";
            } else {
                mFormatState = "WORKING";
                mFormatResult = "SUCCESS";
                mFormatDoneAt = System.currentTimeMillis() + mFormatMillis;
                tick(System.currentTimeMillis());
            }
        }

        void tick(long real) {
            if (mPhoto.equals("Running") && real >= mPhotoDoneAt) {
                for (String type : mPhotoTypes) {
                    store(mPhotoClock, mSeq, type, 0);
                }
                mPhoto = "Idle";
            }
            if (mPhoto.equals("Pause")) {
                Object lapse = setting("CtrlSetting", "LapseTime");
                long interval = Math.max(1, lapse instanceof Number ? ((Number) lapse).longValue() : 1) * 1000;
                long due = (real - mLapseStart) / interval + 1;
                while (mLapseShots < due) {
                    if (!cardUsable()) {
                        mPhoto = "Fault";
                        break;
                    }
                    for (String type : photoTypes()) {
                        store(mLapseStartClock + mLapseShots * interval, mSeq + mLapseShots, type, 0);
                    }
                    mLapseShots++;
                }
            }
            if (mFormatState.equals("WORKING") && real >= mFormatDoneAt) {
                mFormatState = mFormatResult;
                mFiles.clear();
                mSdOtherKiB = 0;
            }
        }

        // ---- parameters

        /** Why the Set's "Mpp" cannot be applied, or null when it can. */
        String check(JSONObject mpp) {
            return check(mpp, mSettings, "");
        }

        private String check(JSONObject part, JSONObject model, String path) {
            for (Iterator<String> it = part.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = part.opt(key);
                String where = path + "/" + key;
                if (path.equals("/ISP/Exposure") && key.equals("EvVal")) {
                    if (!(v instanceof Number)) {
                        return "bad value at " + where;
                    }
                    continue;
                }
                if (!model.has(key)) {
                    return "unknown parameter " + where;
                }
                Object m = model.opt(key);
                if (m instanceof JSONObject) {
                    if (!(v instanceof JSONObject)) {
                        return "bad value at " + where;
                    }
                    String problem = check((JSONObject) v, (JSONObject) m, where);
                    if (problem != null) {
                        return problem;
                    }
                } else if (v instanceof JSONObject || v == null || v == JSONObject.NULL) {
                    return "bad value at " + where;
                } else if (!allowed(where, v)) {
                    return "bad value " + v + " at " + where;
                }
            }
            return null;
        }

        private boolean allowed(String where, Object v) {
            String s = String.valueOf(v);
            switch (where) {
                case "/AppSwitchMode/AppMode":
                    return APP_MODES.contains(s);
                case "/ISP/Exposure/Mode":
                    return EXPOSURE_MODES.contains(s);
                case "/ISP/WB/Mode":
                    return WB_MODES.contains(s);
                case "/ISP/Exposure/Sync":
                case "/ISP/WB/Sync":
                    return SWITCH.contains(s);
                case "/CtrlSetting/LapseTime":
                    return v instanceof Number && ((Number) v).intValue() > 0;
                default:
                    return !s.isEmpty();
            }
        }

        /**
         * Merges a checked Set into the parameters. An exposure or white-balance change on a lens
         * whose Sync is ON reaches every present lens whose Sync is ON too.
         */
        void apply(JSONObject mpp) throws JSONException {
            JSONObject part = copy(mpp);
            JSONObject isp = part.optJSONObject("ISP");
            JSONObject exposure = isp == null ? null : isp.optJSONObject("Exposure");
            if (exposure != null && exposure.has("EvVal")) {
                // EV for all modes at once (sync EV): it belongs to the current mode's block.
                Object ev = exposure.remove("EvVal");
                String mode = exposure.optString("Mode", mSettings.getJSONObject("ISP").getJSONObject("Exposure").getString("Mode"));
                JSONObject block = exposure.optJSONObject(mode);
                if (block == null) {
                    exposure.put(mode, block = new JSONObject());
                }
                block.put("EvVal", ev);
            }
            merge(mSettings, part);
            if (isp != null) {
                for (String unit : new String[]{"Exposure", "WB"}) {
                    JSONObject change = isp.optJSONObject(unit);
                    if (change == null || !"ON".equals(mSettings.getJSONObject("ISP").getJSONObject(unit).opt("Sync"))) {
                        continue;
                    }
                    for (int i = 1; i <= LENS_COUNT; i++) {
                        Lens other = mLenses[i];
                        JSONObject target = other.mSettings.getJSONObject("ISP").getJSONObject(unit);
                        if (other != this && other.mPresent && "ON".equals(target.opt("Sync"))) {
                            merge(target, change);
                        }
                    }
                }
            }
        }

        private void merge(JSONObject into, JSONObject from) throws JSONException {
            for (Iterator<String> it = from.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = from.get(key);
                if (v instanceof JSONObject && into.optJSONObject(key) != null) {
                    merge(into.getJSONObject(key), (JSONObject) v);
                } else {
                    into.put(key, v instanceof JSONObject ? copy((JSONObject) v) : v);
                }
            }
        }

        /**
         * The "Get Mpp" reply: each value wrapped in an object under its own key, the video size
         * under "VideoSize", the exposure times of Manual and S-Mode under "...New" (but
         * MultiDngExposureTime), and the auto modes' metered values.
         */
        JSONObject mppReply() throws JSONException {
            JSONObject m = new JSONObject();
            m.put("AppSwitchMode", wrapAll(mSettings.getJSONObject("AppSwitchMode")));
            m.put("CtrlSetting", wrapAll(mSettings.getJSONObject("CtrlSetting")));
            JSONObject encode = new JSONObject();
            JSONObject ep = mSettings.getJSONObject("EncodeParm");
            for (Iterator<String> it = ep.keys(); it.hasNext(); ) {
                String key = it.next();
                String name = key.equals("VideoSize_Fps") ? "VideoSize" : key;
                encode.put(name, wrap(name, ep.get(key)));
            }
            m.put("EncodeParm", encode);

            JSONObject wb = mSettings.getJSONObject("ISP").getJSONObject("WB");
            JSONObject manual = wb.getJSONObject("Manual");
            boolean auto = wb.getString("Mode").equals("Auto");
            JSONObject wbReply = new JSONObject()
                    .put("Sync", wrap("Sync", wb.get("Sync")))
                    .put("Mode", new JSONObject().put("Mode", wb.get("Mode"))
                            .put("ColorTemp", auto ? mAutoColorTemp : manual.get("ColorTemp"))
                            .put("Tint", auto ? mAutoTint : manual.get("Tint")))
                    .put("Manual", copy(manual));

            JSONObject ex = mSettings.getJSONObject("ISP").getJSONObject("Exposure");
            JSONObject exReply = new JSONObject()
                    .put("Sync", wrap("Sync", ex.get("Sync")))
                    .put("Mode", wrap("Mode", ex.get("Mode")));
            for (String mode : EXPOSURE_MODES) {
                JSONObject b = ex.getJSONObject(mode);
                JSONObject r = new JSONObject();
                double ev = b.optDouble("EvVal", 0);
                String iso = mode.equals("Auto") ? b.getJSONObject("ISOSet").getString("Min") : b.optString("ISO");
                long metered = Math.round(METERED_BASE_US * Math.pow(2, ev));
                r.put("ISO", iso);
                if (!mode.equals("Manual")) {
                    r.put("EvVal", String.valueOf(ev));
                }
                if (mode.equals("Auto") || mode.equals("S-Mode")) {
                    r.put("LongExpISO", iso);
                }
                if (mode.equals("Auto")) {
                    r.put("ISOSet", copy(b.getJSONObject("ISOSet")));
                }
                if (mode.equals("Auto") || mode.equals("I-Mode")) {
                    r.put("ExposureTime", metered).put("LapseExposureTime", metered).put("MultiDngExposureTime", metered);
                } else {
                    r.put("ExposureTimeNew", copy(b.getJSONObject("ExposureTime")));
                    r.put("PhotoExposureTimeNew", copy(b.getJSONObject("PhotoExposureTime")));
                    r.put("LapseExposureTimeNew", copy(b.getJSONObject("LapseExposureTime")));
                    r.put("MultiDngExposureTime", copy(b.getJSONObject("MultiDngExposureTime")));
                }
                exReply.put(mode, r);
            }
            m.put("ISP", new JSONObject().put("WB", wbReply).put("Exposure", exReply));
            m.put("BusinussMode", wrap("BusinussMode", businessMode()));
            return m;
        }

        private JSONObject wrapAll(JSONObject values) throws JSONException {
            JSONObject out = new JSONObject();
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String key = it.next();
                out.put(key, wrap(key, values.get(key)));
            }
            return out;
        }

        private JSONObject wrap(String key, Object value) throws JSONException {
            return new JSONObject().put(key, value);
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the camera (and the update server, on the port given as the first argument, default
     * 8090) until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        StandInCamera camera = new StandInCamera();
        camera.start();
        StandInUpdateServer updates = new StandInUpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        updates.start();
        System.out.println("camera on " + camera.address(1) + ".." + camera.address(LENS_COUNT) + ":" + HTTP_PORT
                + " and :" + UPGRADE_PORT + "; update server at " + updates.getBaseUrl());
        Thread.currentThread().join();
    }
}
