/*
 * Application.onCreate runs before any activity or service is created, so ConnectivityUtils
 * already has a context when they use it.
 */
package com.velnevio.musikindieindonesia;

import android.app.Application;

// Where the app starts: hands its context to the helpers that are called without one.
public class MusikApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
    }
}
