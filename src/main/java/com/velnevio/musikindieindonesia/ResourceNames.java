/*
 * Reads the application label from the context's ApplicationInfo, as a string resource id or as
 * text. An id of 0 from getAppNameId makes getAppName fall back to loadLabel, which also covers a
 * label given as plain text.
 */
package com.velnevio.musikindieindonesia;

import android.content.Context;

/**
 * Looks up the app's name: the string id of the application label, and its text.
 */
final class ResourceNames {

    private ResourceNames() {
    }

    /**
     * The string resource id of the application label, or 0 when the label is not a resource.
     */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the given string id; without a usable id, the label the package manager shows.
     */
    static String getAppName(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
