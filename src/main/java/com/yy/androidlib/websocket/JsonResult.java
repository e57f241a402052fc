package com.yy.androidlib.websocket;

import com.google.gson.Gson;

/**
 * A received body with the Gson that reads it.
 */
public class JsonResult {
    private final Gson gson;
    private final String body;

    public JsonResult(Gson gson, String body) {
        this.gson = gson;
        this.body = body;
    }
}
