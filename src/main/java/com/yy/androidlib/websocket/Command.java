/*
 * STOMP frame commands; is() matches a frame's command line against the constant's exact,
 * case-sensitive name.
 */
package com.yy.androidlib.websocket;

public enum Command {
    CONNECT, CONNECTED, SEND, SUBSCRIBE, MESSAGE;

    public boolean is(String command) {
        return name().equals(command);
    }
}
