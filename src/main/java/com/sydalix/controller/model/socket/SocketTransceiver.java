package com.sydalix.controller.model.socket;

import com.sydalix.controller.R;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 一条 TCP 连接的收发（由 TcpClient 建立）。
 * <p>
 * Messages are plain text without terminator or length: send() writes the string's bytes in one
 * write, and each read on the socket (up to 1024 bytes) is handed to onReceive as one string.
 * The peer must therefore write each message in one piece and not run two messages together.
 * The firmware pack goes out raw after the camera has answered "File begin" with "OK", and ends
 * with the text "File end" (written right after the last pack bytes), which marks the end of the
 * pack for the camera.
 */
public class SocketTransceiver {
    private static final String FILE_END = "File end";
    private static final int BUFFER_SIZE = 1024;

    private final Socket mSocket;
    private final TcpClient mClient;
    private volatile boolean mRunning = true;
    private UpgradeViewCallBack mUpdateCallback = null;
    private final Object mSendLock = new Object();

    SocketTransceiver(Socket socket, TcpClient client) {
        mSocket = socket;
        mClient = client;
    }

    public void setUpdateCallback(UpgradeViewCallBack callback) {
        mUpdateCallback = callback;
    }

    /**
     * Runs on the connection's thread until the peer closes, an error occurs or stop() is called,
     * then reports onDisconnect.
     */
    void receive() {
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            InputStream in = mSocket.getInputStream();
            while (mRunning) {
                int len = in.read(buf);
                if (len < 0) {
                    break;
                }
                if (len > 0) {
                    mClient.onReceive(this, new String(buf, 0, len, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            if (mRunning) {
                e.printStackTrace();
            }
        }
        mRunning = false;
        TcpClient.closeSocket(mSocket);
        mClient.onDisconnect(this);
    }

    /**
     * 发送一条消息。Blocks while writing, so call it off the UI thread.
     */
    public void send(String msg) {
        LogU.d("update===sendData==" + msg);
        try {
            synchronized (mSendLock) {
                OutputStream out = mSocket.getOutputStream();
                out.write(msg.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送升级包：forced 时为内置的强制升级包，否则为已下载的升级包。
     * Reports the progress (0-100) through updateCurProgress, writes "File end" after the pack,
     * then reports transferComplete. If the pack cannot be opened or the connection fails, it
     * reports updateFailure and stops. Runs on the calling thread until the pack is sent.
     */
    public void sendFile(boolean forced) {
        InputStream in = null;
        long total = 0;
        try {
            if (forced) {
                in = Util.getForcedUpdateInputStream();
                if (in == null) {
                    throw new IOException("no forced update pack");
                }
                total = in.available();
            } else {
                String packName = FileManager.getInstance().getUpdatePackFileName();
                if (packName == null) {
                    throw new IOException("no update pack");
                }
                File pack = new File(FileManager.getInstance().getCacheDir() + packName);
                total = pack.length();
                in = new FileInputStream(pack);
            }
            LogU.d("update===sendFile==forced=" + forced + "==size=" + total);

            byte[] buf = new byte[BUFFER_SIZE * 4];
            long sent = 0;
            int lastProgress = -1;
            synchronized (mSendLock) {
                OutputStream out = mSocket.getOutputStream();
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    sent += len;
                    int progress = total > 0 ? (int) Math.min(100, sent * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        if (mUpdateCallback != null) {
                            mUpdateCallback.updateCurProgress(progress);
                        }
                    }
                }
                out.write(FILE_END.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            LogU.d("update===sendFile==end==" + sent);
            if (mUpdateCallback != null) {
                mUpdateCallback.transferComplete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mUpdateCallback != null) {
                mUpdateCallback.updateFailure(Util.getStringById(R.string.update_exception_warning));
            }
            stop();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 断开连接。The receiving thread then ends and reports onDisconnect.
     */
    public void stop() {
        mRunning = false;
        TcpClient.closeSocket(mSocket);
    }
}
