/*
 * Stand-in for the update server the app asks about new releases (model/update: BaseModelManager,
 * UpdateModelManager, CheckUpdate, UpdateManager). It answers
 * GET /app/v1/check/update?title=... with the release it holds for that title and serves the
 * release file under /release/<name>. Point the app at it with
 * BaseModelManager.setServerUrl(server.getBaseUrl()).
 */
package com.sydalix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds one release per title (a firmware pack or an APK). The check answers "code" 200 with
 * "version_code", "version_name", "description" and "release_uri"; a title with no release gets
 * "code" 404 and "messages" (what BaseModelManager reads for its ServiceException). Comparing the
 * version with the installed one is the app's work (UpdateModelManager.ifUpdate).
 */
public class StandInUpdateServer {
    public static final String CHECK_PATH = "/app/v1/check/update";
    public static final String RELEASE_PATH = "/release/";

    private final int mRequestedPort;
    private HttpServer mServer;
    private final Map<String, Release> mReleases = new LinkedHashMap<>();
    private final List<String> mRequests = new ArrayList<>();
    private long mPaceMillis = 0;

    /** One release offered for a title. */
    static final class Release {
        final int versionCode;
        final String versionName;
        final String description;
        final String fileName;
        final byte[] data;

        Release(int versionCode, String versionName, String description, String fileName, byte[] data) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.description = description;
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** On a free port of 127.0.0.1; offers firmware "Y1AU" 95 (the pack the app ships) to start with. */
    public StandInUpdateServer() {
        this(0);
    }

    public StandInUpdateServer(int port) {
        mRequestedPort = port;
        setFirmwareRelease("Y1AU", 95, "firmware 95");
    }

    public synchronized void start() throws IOException {
        if (mServer != null) {
            return;
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mRequestedPort), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** "http://127.0.0.1:<port>", for BaseModelManager.setServerUrl. */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + (mServer != null ? mServer.getAddress().getPort() : mRequestedPort);
    }

    /**
     * Offers a camera firmware for a title (e.g. "Y1AU"): a pack the stand-in camera accepts,
     * installing version title + code, named like the app names its packs ("Y1AU_96_.yak").
     */
    public synchronized void setFirmwareRelease(String title, int versionCode, String description) {
        mReleases.put(title, new Release(versionCode, title + String.format(Locale.US, "%03d", versionCode),
                description, String.format(Locale.US, "%s_%d_.yak", title, versionCode),
                StandInCamera.firmwarePack(title, versionCode)));
    }

    /** Offers an app release for a title (the one SettingActivityPresenter asks with): generated APK bytes. */
    public synchronized void setAppRelease(String title, int versionCode, String versionName, String description) {
        mReleases.put(title, new Release(versionCode, versionName, description,
                String.format(Locale.US, "%s_%d.apk", title, versionCode), apk(title, versionName)));
    }

    /** Offers any bytes as the release of a title. */
    public synchronized void setRelease(String title, int versionCode, String versionName, String description,
                                        String fileName, byte[] data) {
        mReleases.put(title, new Release(versionCode, versionName, description, fileName, data.clone()));
    }

    public synchronized void removeRelease(String title) {
        mReleases.remove(title);
    }

    /** Serves release files 1 KB at a time, this many milliseconds apart (a slow link); 0: at once. */
    public synchronized void setReleasePace(long millisPerKilobyte) {
        mPaceMillis = millisPerKilobyte;
    }

    /** The version code offered for a title, or -1. */
    public synchronized int getVersionCode(String title) {
        Release r = mReleases.get(title);
        return r == null ? -1 : r.versionCode;
    }

    /** The release file's bytes for a title, or null. */
    public synchronized byte[] getReleaseBytes(String title) {
        Release r = mReleases.get(title);
        return r == null ? null : r.data.clone();
    }

    /** Every request received, as "GET /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body;
            int status = 200;
            String type = "application/json";
            long pace = 0;
            synchronized (this) {
                mRequests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
                if (!exchange.getRequestMethod().equals("GET")) {
                    status = 405;
                    type = "text/plain";
                    body = "GET only".getBytes(StandardCharsets.UTF_8);
                } else if (path.equals(CHECK_PATH)) {
                    body = check(param(query, "title")).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith(RELEASE_PATH) && (body = file(path.substring(RELEASE_PATH.length()))) != null) {
                    type = "application/octet-stream";
                    pace = mPaceMillis;
                } else {
                    status = 404;
                    type = "text/plain";
                    body = ("no " + path).getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                int step = pace > 0 ? 1024 : body.length;
                for (int off = 0; off < body.length; off += step) {
                    if (off > 0) {
                        sleep(pace);
                    }
                    out.write(body, off, Math.min(step, body.length - off));
                    out.flush();
                }
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private JSONObject check(String title) {
        try {
            Release r = title == null ? null : mReleases.get(title);
            if (r == null) {
                return new JSONObject().put("code", 404).put("messages", "no release for title " + title);
            }
            return new JSONObject().put("code", 200)
                    .put("version_code", r.versionCode)
                    .put("version_name", r.versionName)
                    .put("description", r.description)
                    .put("release_uri", getBaseUrl() + RELEASE_PATH + r.fileName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] file(String name) {
        for (Release r : mReleases.values()) {
            if (r.fileName.equals(name)) {
                return r.data;
            }
        }
        return null;
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A small zip standing for an APK: one text entry naming the release. */
    static byte[] apk(String title, String versionName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("release.txt"));
            zip.write((title + " " + versionName + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * "pack TITLE CODE FILE" writes a firmware pack the stand-in camera accepts (e.g. for the
     * app's bundled pack); otherwise runs the server on the port given (default 8090).
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 4 && args[0].equals("pack")) {
            try (FileOutputStream out = new FileOutputStream(args[3])) {
                out.write(StandInCamera.firmwarePack(args[1], Integer.parseInt(args[2])));
            }
            return;
        }
        StandInUpdateServer server = new StandInUpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("update server at " + server.getBaseUrl());
        Thread.currentThread().join();
    }
}
