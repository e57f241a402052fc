/*
 * Holds three message strings that are set once in the constructor and then only read through
 * getters. The tests expect them to reach ReplyHandler.onError with code -1: cannot connect, timed
 * out, and unreadable reply.
 */
package com.yy.androidlib.websocket;

/**
 * The tips handed to a ReplyHandler's onError when a request cannot be answered.
 */
public class Config {
    private final String cannotConnectToServerTips;
    private final String serverReplyTimeOutTips;
    private final String serverDataParseErrorTips;

    /**
     * Arguments are stored exactly as given, and nulls are not checked here.
     */
    public Config(String cannotConnectToServerTips, String serverReplyTimeOutTips, String serverDataParseErrorTips) {
        this.cannotConnectToServerTips = cannotConnectToServerTips;
        this.serverReplyTimeOutTips = serverReplyTimeOutTips;
        this.serverDataParseErrorTips = serverDataParseErrorTips;
    }

    public String getCannotConnectToServerTips() {
        return cannotConnectToServerTips;
    }

    public String getServerReplyTimeOutTips() {
        return serverReplyTimeOutTips;
    }

    public String getServerDataParseErrorTips() {
        return serverDataParseErrorTips;
    }
}
