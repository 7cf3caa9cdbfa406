package com.priratra.djtiktok.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether all were
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    // result of the delete
    public interface DeleteResultCallback {
        void onDeleteResult(boolean success);
    }

    // result callback
    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        // delete files
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {

        // report result
        callback.onDeleteResult(success);
    }
}
