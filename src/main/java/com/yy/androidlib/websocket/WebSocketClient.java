/*
 * Wraps one Java-WebSocket client at a time and forwards its open, text, binary, close and error
 * callbacks one-to-one to a single Listener. connect() may be called repeatedly, and send writes
 * to whichever socket is current.
 */
package com.yy.androidlib.websocket;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

/**
 * A WebSocket on Java-WebSocket. Its connections cannot be reused once closed, so connect() opens a
 * fresh one after a close or a failure, and none while an attempt is still under way.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String text);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    private org.java_websocket.client.WebSocketClient socket;

    public WebSocketClient(URI uri, Listener listener) {
        this.uri = uri;
        this.listener = listener;
    }

    /**
     * synchronized so two concurrent calls cannot both see a null or closed socket and open two
     * connections.
     */
    public synchronized void connect() {
        if (socket != null && !socket.isClosed()) {
            return;
        }
        // These callbacks run on Java-WebSocket's own threads, not on the caller's, so a Listener
        // must hand work to another thread itself if it needs one.
        socket = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String text) {
                listener.onMessage(text);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies exactly the bytes from the buffer's position to its limit into a new
                // array.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                listener.onError(error);
            }
        };
        // Java-WebSocket's connect() returns at once; onOpen or onError reports the outcome later.
        socket.connect();
    }

    /**
     * false before the first connect and while an attempt is still opening.
     */
    public boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    /**
     * Precondition: connect() has been called and isConnected() is true.
     */
    public void send(String text) {
        socket.send(text);
    }
}
