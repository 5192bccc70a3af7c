/*
 * Answers whether the device has a connected network, and whether it is Wi-Fi or mobile, by
 * reading the ConnectivityManager's active network info. Every check goes through the static
 * context that init stores. Until init has run, each check returns false instead of throwing.
 */
package com.velnevio.musikindieindonesia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Network state checks without a Context argument: the app hands over its application context
// once, where it starts (init).
public class ConnectivityUtils {

    // The application context; AudioCacheMap also takes its cache folder from it.
    static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // When the ConnectivityManager cannot be obtained, it is treated the same as having no
        // active network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // A network that is connected but of another type, such as Ethernet, counts as neither
        // Wi-Fi nor mobile, although isOnline is true for it.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isMobileConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
