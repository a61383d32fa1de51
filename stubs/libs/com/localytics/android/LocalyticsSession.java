/*
 * Stand-in for the Localytics analytics SDK's session (an outside analytics service, not rebuilt).
 * It has the members the app calls and does nothing with them.
 */
package com.localytics.android;

import android.content.Context;

import java.util.Map;

public class LocalyticsSession {

    public LocalyticsSession(Context context) {
    }

    /**
     * All methods are empty here; the SDK's session records events and screens and uploads them.
     */
    public void open() {
    }

    public void upload() {
    }

    public void close() {
    }

    public void tagEvent(String event) {
    }

    public void tagEvent(String event, Map<String, String> attributes) {
    }

    public void tagScreen(String screen) {
    }
}
