/*
 * Fetches JSON over plain HTTP from the host and port held in two public static fields, which are
 * read again on every request. Both list methods go through get, which reads the whole response
 * body as UTF-8 text that the caller then parses.
 */
package com.callevel.android;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    public static String hidemeServer = "127.0.0.1";
    public static int hidemePort = 8089;

    private static final Api instance = new Api();

    public static Api shared() {
        return instance;
    }

    public JSONArray listFeed(int offset) throws IOException, JSONException {
        return new JSONArray(get("/feed?offset=" + offset));
    }

    public JSONObject listServers() throws IOException, JSONException {
        return new JSONObject(get("/servers"));
    }

    private String get(String path) throws IOException {
        URL url = new URL("http://" + hidemeServer + ":" + hidemePort + path);
        try (Scanner body = new Scanner(url.openStream(), "UTF-8")) {
            // The \\A delimiter makes the entire stream one token, and an empty body makes next()
            // throw NoSuchElementException.
            return body.useDelimiter("\\A").next();
        }
    }
}
