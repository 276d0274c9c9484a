package com.sydalix.controller.model.socket;

import com.sydalix.controller.util.LogU;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP 客户端。connect() 可在 UI 线程调用：连接、接收都在新线程中进行。
 * <p>
 * Each connect() starts one thread that opens the socket, reports onConnect (or
 * onConnectFailed), then reads until the connection ends and reports onDisconnect. All four
 * callbacks run on that thread, so a callback may send at once but must post any UI work.
 * connect() drops a connection that is still open; disconnect() followed by connect() on the
 * same instance opens a new one.
 */
public abstract class TcpClient {

    private final Object mLock = new Object();
    /** The socket of the current attempt, set from connect() until disconnect(). */
    private Socket mSocket = null;
    private SocketTransceiver mTransceiver = null;

    public void connect(final String hostIP, final int port) {
        disconnect();
        final Socket socket = new Socket();
        synchronized (mLock) {
            mSocket = socket;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(hostIP, port));
                } catch (IOException | IllegalArgumentException e) {
                    LogU.d("tcp connect " + hostIP + ":" + port + " failed: " + e);
                    closeSocket(socket);
                    // An attempt cancelled by disconnect() is not reported.
                    if (isCurrent(socket)) {
                        onConnectFailed();
                    }
                    return;
                }
                SocketTransceiver transceiver = new SocketTransceiver(socket, TcpClient.this);
                synchronized (mLock) {
                    if (mSocket != socket) {
                        closeSocket(socket);
                        return;
                    }
                    mTransceiver = transceiver;
                }
                onConnect(transceiver);
                transceiver.receive();
            }
        }).start();
    }

    /**
     * Closes the current connection, or cancels the attempt still connecting.
     */
    public void disconnect() {
        Socket socket;
        SocketTransceiver transceiver;
        synchronized (mLock) {
            socket = mSocket;
            transceiver = mTransceiver;
            mSocket = null;
            mTransceiver = null;
        }
        if (transceiver != null) {
            transceiver.stop();
        } else if (socket != null) {
            closeSocket(socket);
        }
    }

    private boolean isCurrent(Socket socket) {
        synchronized (mLock) {
            if (mSocket == socket) {
                mSocket = null;
                return true;
            }
            return false;
        }
    }

    static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接成功
     */
    public abstract void onConnect(SocketTransceiver transceiver);

    /**
     * 连接失败
     */
    public abstract void onConnectFailed();

    /**
     * 收到一条消息
     */
    public abstract void onReceive(SocketTransceiver transceiver, String string);

    /**
     * 连接断开（对方关闭、出错或本方 stop/disconnect）
     */
    public abstract void onDisconnect(SocketTransceiver transceiver);
}
