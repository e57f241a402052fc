/*
 * Connects a StompClient to the server named by the url system property. Once connected, it
 * subscribes to a room pattern, publishes to room 5 and sends a request, printing each answer. A
 * latch of two counts the room message and the request's reply or error. The run ends when both
 * arrive or after 20 seconds.
 */
package com.yy.androidlib.websocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, with Robolectric as its Android host (the main looper runs on its own
 * thread, as in an app). Run it against a server at -Durl, as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Example {

    /**
     * Sent as the request body and named as the reply's type, so the reply is read back into the
     * same fields.
     */
    static class Greeting {
        String text;
        Date sent;
    }

    @Test
    public void run() throws InterruptedException {
        final CountDownLatch answers = new CountDownLatch(2);
        final StompClient client = new StompClient(System.getProperty("url"), new Config(
                "Cannot connect to the server", "No reply in time", "Unreadable data"));
        client.addConnectionCallback(new StompClient.Callback() {
            @Override
            public void onConnected() {
                System.out.println("connected");
                // Subscribing inside onConnected means it happens only after the connection is up.
                // The {id} segment matches any single room, including the 5 used just below.
                client.subscribe("/topic/room/{id}", new StompClient.SubscribeHandler<String>(String.class) {
                    @Override
                    public void onSuccess(Destination destination, String data) {
                        System.out.println("message on " + destination.getPath() + ": " + data);
                        answers.countDown();
                    }
                });
                // The body is passed as text that is already quoted JSON.
                client.send("/topic/room/5", "\"hello, room 5\"");
                Greeting greeting = new Greeting();
                greeting.text = "hello, server";
                greeting.sent = new Date();
                // onError also counts down, so a failed request still completes the latch instead
                // of waiting out the full 20 seconds.
                client.request("/app/greet", greeting, new StompClient.ReplyHandler<Greeting>(Greeting.class) {
                    @Override
                    public void onSuccess(Destination destination, Greeting data) {
                        System.out.println("reply on " + destination.getPath() + ": " + data.text + ", sent " + data.sent);
                        answers.countDown();
                    }

                    @Override
                    public void onError(int code, String message) {
                        System.out.println("request failed, " + code + ": " + message);
                        answers.countDown();
                    }
                });
            }
        });
        // The callback is added before connect, so it is in place when the connection comes up.
        client.connect();
        // A timeout only prints. Nothing is asserted, so the test passes either way.
        if (!answers.await(20, TimeUnit.SECONDS)) {
            System.out.println("no answer within 20 s");
        }
    }
}
