/*
 * doInBackground tries each given path on a worker thread. onPostExecute then passes the combined
 * result to the callback, which may be null.
 */
package com.velnevio.musikindieindonesia;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread and tells the callback, on the main thread, whether they
// are all gone.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDelete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that no longer exists counts as deleted. One failed delete makes the result
            // false, but the loop still tries the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDelete(success);
        }
    }
}
