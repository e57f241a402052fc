/*
 * Minimal WebSocket broker that parses each text frame's command and headers, keeps per-session
 * subscriptions, and answers or fans out SEND frames.
 */
package stompstub;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.springframework.util.AntPathMatcher;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the STOMP server that the library talks to, which cannot be had here: a small broker
 * on 127.0.0.1 (main(PORT)). A SEND with a request-id to /app/... is echoed to the sender's
 * /user/queue/reply; any other SEND goes to every subscription whose pattern matches.
 */
public class StubStompServer extends WebSocketServer {
    private static final String REPLY_QUEUE = "/user/queue/reply";
    private final AntPathMatcher matcher = new AntPathMatcher();
    /** Each session's subscriptions, destination pattern to subscription id. */
    public final Map<WebSocket, Map<String, String>> subscriptions = new ConcurrentHashMap<>();

    public StubStompServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) {
        new StubStompServer(Integer.parseInt(args[0])).start();
    }

    @Override
    public void onStart() {
        System.out.println("STOMP stub listening on ws://127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket session, ClientHandshake handshake) {
        subscriptions.put(session, new ConcurrentHashMap<String, String>());
    }

    @Override
    public void onClose(WebSocket session, int code, String reason, boolean remote) {
        subscriptions.remove(session);
    }

    @Override
    public void onError(WebSocket session, Exception error) {
        error.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket session, String frame) {
        int blank = frame.indexOf("\n\n");
        String[] lines = frame.substring(0, blank).split("\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
        }
        String body = frame.substring(blank + 2, frame.indexOf('\0', blank));
        String destination = headers.get("destination");
        String requestId = headers.get("request-id");
        if (lines[0].equals("CONNECT")) {
            session.send("CONNECTED\nversion:1.2\n\n\0");
        } else if (lines[0].equals("SUBSCRIBE")) {
            subscriptions.get(session).put(destination, headers.get("id"));
        } else if (lines[0].equals("SEND") && requestId != null && destination.startsWith("/app/")) {
            String id = subscriptions.get(session).get(REPLY_QUEUE);
            if (id != null) {
                session.send(message(REPLY_QUEUE, id, "request-id:" + requestId + "\n", body));
            }
        } else if (lines[0].equals("SEND")) {
            for (Map.Entry<WebSocket, Map<String, String>> other : subscriptions.entrySet()) {
                for (Map.Entry<String, String> subscription : other.getValue().entrySet()) {
                    if (matcher.match(subscription.getKey(), destination)) {
                        other.getKey().send(message(destination, subscription.getValue(), "", body));
                    }
                }
            }
        }
    }

    /**
     * These MESSAGE frames carry no message-id header, which STOMP 1.2 requires.
     */
    private static String message(String destination, String subscription, String headers, String body) {
        return "MESSAGE\ndestination:" + destination + "\nsubscription:" + subscription + "\n" + headers
                + "response-code:1\n\n" + body + "\0";
    }
}
