/*
 * Drives StompClient against an in-process StubStompServer on a free port. Each connection,
 * success and error is recorded as a string in events, and the tests assert on their exact order.
 * The tests expect callbacks to be posted to the Robolectric main looper, which await advances by
 * hand, so nothing is recorded until the looper is idled. Each test gets a fresh server and
 * client, and the server is stopped afterwards.
 */
package com.yy.androidlib.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stompstub.StubStompServer;

@RunWith(RobolectricTestRunner.class)
public class StompClientTest {
    private final List<String> events = new ArrayList<>();
    private StubStompServer server;
    private StompClient client;

    /**
     * toString prints both dates as epoch milliseconds and needs none to be non-null. The tests
     * therefore expect an unset date to come back as epoch 0.
     */
    static class Note {
        String text;
        Date at;
        Date none;

        @Override
        public String toString() {
            return text + " " + at.getTime() + " " + none.getTime();
        }
    }

    /**
     * Records onSuccess as "path data" and onError as "code message". A null class is passed
     * through unchanged and is used here for plain strings.
     */
    private class Recorder<T> extends StompClient.ReplyHandler<T> {
        Recorder(Class clazz) {
            super(clazz);
        }

        @Override
        public void onSuccess(Destination destination, T data) {
            events.add(destination.getPath() + " " + data);
        }

        @Override
        public void onError(int code, String message) {
            events.add(code + " " + message);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. start() binds on its own thread, so the loop
        // waits until getPort reports the bound port.
        server = new StubStompServer(0);
        server.start();
        while (server.getPort() <= 0) {
            Thread.sleep(10);
        }
        client = new StompClient("ws://127.0.0.1:" + server.getPort(), new Config("cannot connect", "time out", "parse error"));
        // Every connection, including reconnects, adds "connected".
        client.addConnectionCallback(() -> events.add("connected"));
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    /** Runs the main looper, its clock 100 ms a step, until done or 500 steps have passed. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // The sleep gives socket threads real time to deliver. idleFor then runs what they
            // posted and fires any due delayed tasks, so 500 steps cover 50 s of looper time.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test if the condition is still false after the last step.
        assertTrue(done.getAsBoolean());
    }

    private void await(int count) throws InterruptedException {
        await(() -> events.size() >= count);
    }

    @Test
    public void connectSubscribesTheReplyQueueAndReconnectsAfterADrop() throws Exception {
        client.connect();
        await(1);
        WebSocket session = server.getConnections().iterator().next();
        // The client is expected to subscribe to the reply queue by itself, with id sub1, after
        // connecting.
        await(() -> "sub1".equals(server.subscriptions.get(session).get("/user/queue/reply")));
        // A server-side close. The second "connected" is expected with no further connect call,
        // which shows the client reconnected.
        session.close();
        await(2);
        assertEquals(Arrays.asList("connected", "connected"), events);
    }

    @Test
    public void requestGetsItsReplyOrTimesOutOnce() throws Exception {
        client.connect();
        await(1);
        Note note = new Note();
        note.text = "hi";
        // A fixed millisecond value, so the echoed date can be compared exactly.
        note.at = new Date(1234567890123L);
        client.request("/app/echo", note, new Recorder<Note>(Note.class));
        // With no class given, the test expects this reply to be reported as "success".
        client.request("/app/echo", "plain", new Recorder<String>(null));
        await(3);
        // This destination has no /app/ prefix, so the stub broadcasts it and no reply comes; only
        // the timeout error should be recorded.
        client.request("/topic/nowhere", "lost", new Recorder<String>(null));
        await(4);
        // Twenty more seconds of looper time must add neither a second timeout for the same
        // request nor a late reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(Arrays.asList("connected", "/user/queue/reply hi 1234567890123 0",
                "/user/queue/reply success", "-1 time out"), events);
    }

    @Test
    public void subscriptionMadeBeforeConnectReceivesWhatSendSentAcrossAReconnect() throws Exception {
        // Subscribed before connect, so the handler must survive both the first connection and the
        // reconnect.
        client.subscribe("/topic/room/{id}", new Recorder<Note>(Note.class));
        client.connect();
        // Runs twice, for i = 1 then 3. Each pass waits for a connect, sends to room 5, waits for
        // the delivered message, then closes the server side to force a reconnect.
        for (int i = 1; i < 5; i += 2) {
            await(i);
            // send returns true only while connected. The body sets none to 0 so that
            // Note.toString does not fail.
            assertTrue(client.send("/topic/room/5", "{\"text\":\"hello\",\"at\":5,\"none\":0}"));
            await(i + 1);
            server.getConnections().iterator().next().close();
        }
        assertEquals(Arrays.asList("connected", "/topic/room/5 hello 5 0", "connected", "/topic/room/5 hello 5 0"), events);
    }

    @Test
    public void sendAndRequestFailAtOnceWhenNotConnected() {
        // Without a connection, send returns false and request fails at once with -1 and the
        // cannot-connect tip; no looper idling is needed.
        assertFalse(client.send("/topic/room/5", "x"));
        client.request("/app/echo", "x", new Recorder<String>(null));
        assertEquals(Arrays.asList("-1 cannot connect"), events);
    }

    @Test
    public void messagesAreRoutedByPatternAndResponseCode() {
        // The second subscribe with the same pattern replaces this handler, so its onError
        // override must never fire.
        client.subscribe("/topic/room/{id}", new Recorder<Note>(Note.class) {
            @Override
            public void onError(int code, String message) {
                events.add("replaced handler called");
            }
        });
        client.subscribe("/topic/room/{id}", new Recorder<Note>(Note.class));
        // Raw frames are fed straight to onMessage. response-code 2 is expected to give onError
        // with the response-message; code 1 means the body is parsed.
        client.onMessage(frame("/topic/room/7", "2", "room full", ""));
        client.onMessage(frame("/topic/room/7", "1", null, "{bad"));
        // An empty body with code 1 is expected to reach onSuccess with null data.
        client.onMessage(frame("/topic/room/7", "1", null, ""));
        // /topic/other/7 matches no subscribed pattern, so it is dropped even though its body is
        // malformed.
        client.onMessage(frame("/topic/other/7", "1", null, "{bad"));
        // The recorded handlers run only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("2 room full", "-1 parse error", "/topic/room/7 null"), events);
    }

    /**
     * Builds a MESSAGE frame that Message.parse can read. The response-message header is left out
     * when message is null.
     */
    private static String frame(String destination, String code, String message, String body) {
        return "MESSAGE\ndestination:" + destination + "\nresponse-code:" + code + "\n"
                + (message == null ? "" : "response-message:" + message + "\n") + "\n" + body + "\0";
    }

    @Test
    public void mainPrintsTheMatchAndTheVariables() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            StompClient.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Expects main to print a pattern-match result and then the extracted URI variables, each
        // on its own line.
        assertEquals("true\n{param1=def}\n", printed.toString());
    }
}
