package com.mivorio.dev800077.app907749;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio574442ToastRunnable implements Runnable {
    final Audio574448 activity;

    Audio574442ToastRunnable(Audio574448 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio574448.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
