/*
 * Converts between STOMP frame text and Message objects. parse splits received text into a
 * command, headers and a body. toRawString builds outgoing text from a Command, flat header pairs
 * and a body.
 */
package com.yy.androidlib.websocket;

import java.util.HashMap;
import java.util.Map;

/**
 * One STOMP frame: the command line, name:value header lines, a blank line, the body and a NUL.
 */
public class Message {
    private String command;
    private final Map<String, String> headers = new HashMap<>();
    private String body;

    public static Message parse(String text) {
        Message message = new Message();
        // Only the first blank line separates headers from body. Without a blank line, all of the
        // text is header lines and the body is empty.
        int blank = text.indexOf("\n\n");
        String[] lines = (blank < 0 ? text : text.substring(0, blank)).split("\n");
        message.command = lines[0];
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // colon > 0 skips lines with no colon or an empty name. A value keeps any further
            // colons, so a:b:c gives a → "b:c", and a repeated name keeps its last value.
            if (colon > 0) {
                message.headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        String body = blank < 0 ? "" : text.substring(blank + 2);
        // The body ends at the first NUL and anything after it is dropped. A body with no NUL is
        // kept whole.
        int end = body.indexOf('\0');
        message.body = end < 0 ? body : body.substring(0, end);
        return message;
    }

    /**
     * @param headers flat key/value pairs, or null
     */
    public static String toRawString(Command command, String[] headers, String body) {
        StringBuilder frame = new StringBuilder(command.name()).append('\n');
        if (headers != null) {
            // A trailing unpaired entry is ignored: {"a","1","b"} writes only a:1.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                frame.append(headers[i]).append(':').append(headers[i + 1]).append('\n');
            }
        }
        frame.append('\n');
        if (body != null) {
            frame.append(body);
        }
        // The NUL terminator is appended even when body is null.
        return frame.append('\0').toString();
    }

    public String getCommand() {
        return command;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public String getDestination() {
        return headers.get("destination");
    }
}
