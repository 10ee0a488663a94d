/*
 * Stand-in for the V2Ray tunnel library, which no package registry serves. It opens no tunnel:
 * a start reports connecting, then tries a TCP connection to the config's host:port off the main
 * thread and reports connected when it is accepted, disconnected when not; a stop reports
 * disconnected. Reports reach the listener on the main thread.
 */
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public final class V2rayController {
    public enum ConnectionState {CONNECTING, CONNECTED, DISCONNECTED}

    public interface StateListener {
        void onStateChanged(ConnectionState state);
    }

    public static StateListener listener;
    private static volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private static volatile int attempt;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static ConnectionState getConnectionState() {
        return state;
    }

    public static synchronized void StartV2ray(Context context, String config) {
        int current = ++attempt;
        report(ConnectionState.CONNECTING, current);
        new Thread(() -> {
            boolean accepted;
            try (Socket socket = new Socket()) {
                URI uri = URI.create(config);
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
                accepted = true;
            } catch (Exception e) {
                accepted = false;
            }
            report(accepted ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED, current);
        }).start();
    }

    public static synchronized void StopV2ray(Context context) {
        report(ConnectionState.DISCONNECTED, ++attempt);
    }

    /**
     * A report of an attempt that a later start or stop replaced is dropped, also when it is
     * already on its way to the main thread.
     */
    private static synchronized void report(ConnectionState newState, int of) {
        if (of != attempt)
            return;
        state = newState;
        main.post(() -> {
            if (of == attempt && listener != null)
                listener.onStateChanged(newState);
        });
    }
}
