/*
 * Runs a STOMP session over a WebSocketClient. connect() posts a task on the main looper that
 * creates the socket, reconnects it when it is down, and repeats every 5 seconds. When the socket
 * opens, a CONNECT frame goes out, and the CONNECTED reply triggers subscriptions and the
 * connection callbacks. Incoming MESSAGE frames are posted to the main looper and go either to a
 * one-shot reply handler keyed by request-id or to every subscribe handler whose pattern matches.
 * request() sends a SEND frame with a request-id, registers its handler and starts a 10-second
 * timeout; whichever of reply or timeout comes first removes the handler.
 */
package com.yy.androidlib.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class StompClient implements WebSocketClient.Listener {

    private static final String TAG = "Stomp";
    private Config config;
    private WebSocketClient webSocket;
    private String url;
    /**
     * Listeners notified on the main looper after each CONNECTED frame and its resubscriptions; a
     * HashSet, so adding one callback twice still notifies it once.
     */
    private Set<Callback> callbacks = new HashSet<>();

    /**
     * Pending request handlers keyed by the request-id string sent in request(); the reply path
     * and the timeout both remove the entry, so a handler runs at most once.
     */
    private Map<String, ReplyHandler> replyCallbacks = new HashMap<>();

    /**
     * Destination patterns and their handlers; incoming MESSAGE destinations are tested against
     * every key, and all keys are subscribed again after each reconnect.
     */
    private Map<String, ReplyHandler> subscribeCallbacks = new HashMap<>();

    /**
     * Never reset, so each SUBSCRIBE, including those repeated after a reconnect, gets a new id:
     * sub1, sub2, and so on.
     */
    private final AtomicInteger subscriptionIndex = new AtomicInteger();

    private Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        // A TypeAdapter is handed null values too, which a JsonSerializer never sees.
        @Override
        public void write(JsonWriter out, Date src) throws IOException {
            // A null Date is written as 0, so it reads back as the epoch rather than null; a Date
            // 1500 ms after the epoch is written as 1500.
            out.value(src == null ? 0l : src.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // A string that is not a number makes nextLong throw NumberFormatException, which
            // ReplyHandler.handle catches and reports as a parse error.
            return new Date(in.nextLong());
        }
    }).create();

    private AntPathMatcher matcher = new AntPathMatcher();

    /**
     * Plain counter, post-incremented in request(), so the first request-id is "0".
     */
    private int requestId;

    /**
     * Bound to the main looper; frame handling, reply timeouts and the reconnect loop all run
     * there.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public StompClient(String url, Config config) {
        this.url = url;
        this.config = config;
    }


    @Override
    public void onConnect() {
        Log.i(TAG, "onConnect");
        // Headers are alternating name and value strings; here the only pair is login with a null
        // value.
        sendCommand(Command.CONNECT, null, "login", null);
    }

    public void onConnectSuccess() {
        // The reply queue and every handled destination are subscribed again on every CONNECTED
        // frame, before listeners are told.
        subscribe("/user/queue/reply");
        for (String destination : subscribeCallbacks.keySet()) {
            subscribe(destination);
        }
        for (Callback callback : callbacks) {
            callback.onConnected();
        }
    }

    @Override
    public void onMessage(String text) {
        final Message message = Message.parse(text);
        Log.d(TAG, "onStringAvailable \n" + message.getCommand() + "\nheader\n" +
                message.getHeaders() + "\nbody\n" + message.getBody());
        // Frames other than CONNECTED and MESSAGE are only logged. Both handled cases run on the
        // main looper, like the timeout and reconnect tasks.
        if (Command.CONNECTED.is(message.getCommand())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectSuccess();
                }
            });
        } else if (Command.MESSAGE.is(message.getCommand())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onReceive(message.getDestination(), message);
                }
            });
        }
    }

    public void onReceive(String path, Message message) {
        Destination destination = new Destination(matcher, path);
        // Null when the header is absent; keys stored by request() are never null, so such a reply
        // reaches no handler.
        String requestId = message.getHeaders().get("request-id");
        String code = message.getHeaders().get("response-code");
        // Stays -1 when the header is missing or unparsable, and handle treats anything but 1 as
        // an error; "1" gives success, while "abc" gives onError(-1, msg).
        int respCode = -1;
        if (code != null) {
            try {
                respCode = Integer.parseInt(code);
            } catch (Exception e) {
                Log.e(TAG, "parse code error");
            }
        }
        String msg = message.getHeaders().get("response-message");
        if (msg == null) msg = "";

        if (path.equals("/user/queue/reply")) {
            // Removing the entry makes the pending timeout find nothing, so it does not also
            // report an error.
            ReplyHandler handler = replyCallbacks.remove(requestId);
            if (handler != null) {
                handler.handle(gson, message.getBody(), destination, respCode, msg, config.getServerDataParseErrorTips());
            }
        } else {
            //subscribe
            for (Map.Entry<String, ReplyHandler> entry : subscribeCallbacks.entrySet()) {
                // Every matching entry receives the message, so overlapping patterns each get
                // their own call.
                if (destination.matches(entry.getKey())) {
                    entry.getValue().handle(gson, message.getBody(), destination, respCode, msg, config.getServerDataParseErrorTips());
                }
            }
        }
    }

    @Override
    public void onMessage(byte[] data) {

    }

    @Override
    public void onDisconnect(int code, String reason) {
        Log.i(TAG, "onDisconnect");
    }

    @Override
    public void onError(Exception error) {
        Log.e(TAG, "onError", error);
    }

    /**
     * The frame is built and logged even when it cannot be sent; false means there was no socket
     * or it was not connected, and nothing was queued.
     */
    private boolean sendCommand(Command command, String body, String... headers) {
        String transmit = Message.toRawString(command, headers, body);
        Log.d(TAG, "sendCommand \n" + transmit);
        if (webSocket != null && webSocket.isConnected()) {
            webSocket.send(transmit);
            return true;
        }
        return false;
    }

    private void sendCommand(Command command, String body) {
        // A bare null passed to a String... parameter becomes a null array, not an array holding
        // null.
        sendCommand(command, body, null);
    }

    private void sendCommand(Command command) {
        sendCommand(command, null, null);
    }

    public void subscribe(String topic) {
        sendCommand(Command.SUBSCRIBE, null, "destination", topic, "id", "sub" + subscriptionIndex.incrementAndGet());
    }

    public boolean send(String path, String body, String... headers) {
        // The caller's pairs come first and the destination pair last; headers {"request-id","0"}
        // with path "/app/x" become {"request-id","0","destination","/app/x"}.
        if (headers != null && headers.length > 0) {
            String[] newHeaders = new String[headers.length + 2];
            for (int i = 0; i < headers.length; i++) {
                newHeaders[i] = headers[i];
            }
            newHeaders[headers.length] = "destination";
            newHeaders[headers.length + 1] = path;
            return sendCommand(Command.SEND, body, newHeaders);
        } else {
            return sendCommand(Command.SEND, body, "destination", path);
        }
    }

    public void request(String destination, Object body, ReplyHandler replyHandler) {
        final String key = String.valueOf(requestId++);
        String json = null;
        if (body != null) {
            // A String body is sent as it is and any other object as Gson JSON; a null body sends
            // a frame with a null body.
            if (body instanceof String) {
                json = body.toString();
            } else {
                json = gson.toJson(body);
            }
        }
        if (send(destination, json, "request-id", key)) {
            if (replyHandler != null) {
                replyCallbacks.put(key, replyHandler);
                // The timeout reports code -1 with the configured timeout text, but only if the
                // reply has not already removed the handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReplyHandler handler = replyCallbacks.remove(key);
                        if (handler != null) {
                            handler.onError(-1, StompClient.this.config.getServerReplyTimeOutTips());
                        }
                    }
                }, 10000);
            }
        } else {
            if (replyHandler != null) {
                // When the frame cannot be sent, the handler fails at once with code -1 and is
                // never registered.
                replyHandler.onError(-1, config.getCannotConnectToServerTips());
            }
        }
    }


    public void connect() {
        // Removing any queued copy first keeps one reconnect chain, however often connect() is
        // called.
        handler.removeCallbacks(connectTask);
        handler.post(connectTask);
    }

    // Creates the socket if needed, reconnects when disconnected and reschedules itself every 5 seconds.
    private Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            if (webSocket == null) {
                Log.v(TAG, "auto reconnect, webSocket null or not open");
                try {
                    webSocket = new WebSocketClient(new URI(url), StompClient.this);
                } catch (URISyntaxException e) {
                    // A malformed URL surfaces as an unchecked exception thrown on the main
                    // looper.
                    throw new IllegalArgumentException(e);
                }
            }

            // The task keeps rescheduling while connected; it only calls connect() when the socket
            // reports it is down.
            if (!webSocket.isConnected())
                webSocket.connect();
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000 * 5);
        }
    };

    /**
     * The constructor decides decoding: a Class or a Type makes Gson parse the body, and with
     * neither the handler receives the string "success".
     */
    public abstract static class ReplyHandler<T> {
        private Class clazz;
        private Type type;

        public ReplyHandler() {

        }

        public ReplyHandler(Class clazz) {
            this.clazz = clazz;
        }

        public ReplyHandler(Type type) {
            this.type = type;
        }

        public abstract void onSuccess(Destination destination, T data);

        public abstract void onError(int code, String message);

        private T handle(Gson gson, String body, Destination destination,
                         int respCode, String msg, String serverDataParseErrorTips) {
            T json = null;
            try {
                // Only response-code 1 counts as success; an empty or null body still calls
                // onSuccess, with null data.
                if (respCode == 1) {
                    if (!StringUtils.isEmpty(body)) {
                        if (clazz != null) {
                            json = (T) gson.fromJson(body, clazz);
                        } else if (type != null) {
                            json = gson.fromJson(body, type);

                        } else {
                            json = (T) "success";
                        }
                    }
                    onSuccess(destination, json);
                } else {
                    onError(respCode, msg);
                }
            } catch (JsonParseException | NumberFormatException exception) {
                // Only Gson's parse errors, not what onSuccess or onError throw.
                Log.e(TAG, "parse json error!", exception);
                onError(-1, serverDataParseErrorTips);
            }
            // Callers in this class ignore the returned value.
            return json;
        }

    }

    /**
     * Subscription handler that ignores errors, so failed or unparsable pushes are dropped after
     * logging; it must be built with a Class.
     */
    public abstract static class SubscribeHandler<T> extends ReplyHandler<T> {
        public SubscribeHandler(Class clazz) {
            super(clazz);
        }

        @Override
        public void onError(int code, String message) {
        }
    }

    public interface Callback {
        public void onConnected();
    }

    public void subscribe(String destination, ReplyHandler replyHandler) {
        // A second handler for the same destination replaces the first, and sends no second
        // SUBSCRIBE; onConnectSuccess sends them all again.
        if (subscribeCallbacks.put(destination, replyHandler) == null)
            subscribe(destination);
    }

    public void addConnectionCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Standalone check of AntPathMatcher: prints true, then {param1=def}.
     */
    public static void main(String[] args) {
        AntPathMatcher matcher = new AntPathMatcher();
        System.out.println(matcher.match("/abc/{param1}", "/abc/def"));
        System.out.println(matcher.extractUriTemplateVariables("/abc/{param1}", "/abc/def"));
    }
}
