/*
 * Deletes every path it is given on a background thread and hands one combined result to the
 * callback on the main thread, where onPostExecute runs.
 */
package com.teldano;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and reports on the main thread whether all of
 * them were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Stays true when no paths are given. A failed delete does not stop the loop, so later
        // paths are still tried, but one failure makes the whole result false.
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
