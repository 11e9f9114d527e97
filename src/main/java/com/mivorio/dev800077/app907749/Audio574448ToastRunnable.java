/*
 * Closes the activity's progress dialog and shows a long toast with the unable_to_get_track_info
 * message, as a Runnable the activity can post.
 */
package com.mivorio.dev800077.app907749;

import android.widget.Toast;

final class Audio574448ToastRunnable
        implements Runnable {

    Audio574448ToastRunnable(Audio574448 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio574448.DIALOG_PROGRESS);
        Toast
                .makeText(
                        activity,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }

    final Audio574448 activity;
}
