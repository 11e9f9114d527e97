package com.mivorio.dev800077.app907749;

import android.os.AsyncTask;

/**
 * TODO(issue 5) skeleton.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    FileDeleteTask(FileDeleteCallback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        throw new UnsupportedOperationException("TODO");
    }
}
