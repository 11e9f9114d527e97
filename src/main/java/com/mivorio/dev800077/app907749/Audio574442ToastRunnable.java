package com.mivorio.dev800077.app907749;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio574442ToastRunnable implements Runnable {
    final Audio574448 this$outer;

    Audio574442ToastRunnable(Audio574448 $outer_this) {
        this$outer = $outer_this;
    }

    @Override
    public final void run() {
        this$outer.removeDialog(3);
        Toast.makeText(this$outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
