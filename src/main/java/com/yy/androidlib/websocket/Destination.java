/*
 * Pairs a concrete destination path with a shared AntPathMatcher, so handlers can test the path
 * against patterns.
 */
package com.yy.androidlib.websocket;

import org.springframework.util.AntPathMatcher;

/**
 * Where a received message came from, matched against Ant-style patterns such as /topic/room/{id}.
 */
public class Destination {
    private final AntPathMatcher matcher;
    private final String path;

    public Destination(AntPathMatcher matcher, String path) {
        this.matcher = matcher;
        this.path = path;
    }

    /**
     * Takes the pattern first and the path second: /topic/room/{id} matches /topic/room/7 but not
     * /topic/other/7.
     */
    public boolean matches(String pattern) {
        return matcher.match(pattern, path);
    }

    public String getPath() {
        return path;
    }
}
