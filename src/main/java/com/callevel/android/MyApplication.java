/*
 * Application subclass that creates a static analytics tracker at startup and fetches the server
 * list once, caching it for later callers.
 */
package com.callevel.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
    public static Tracker tracker;

    private JSONObject server;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so the static tracker is set
        // before screens can use it.
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXX-Y");
    }

    /**
     * Synchronized so that concurrent callers trigger only one fetch. An IOException is logged and
     * null is returned, which leaves the cache empty so the next call tries again.
     */
    public synchronized JSONObject getServer() throws JSONException {
        if (server == null) {
            try {
                server = Api.shared().listServers();
            } catch (java.io.IOException e) {
                Syslog.Error("servers: " + e);
            }
        }
        return server;
    }

    public JSONArray getContentUrls() throws JSONException {
        return getServer().getJSONArray("content_urls");
    }
}
