package com.mivorio.dev800077.app907749;

import android.widget.Toast;

final class Audio574448ToastRunnable
        implements Runnable {

    Audio574448ToastRunnable(Audio574448 audio574448) {
        this.this$0 = audio574448;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast
                .makeText(
                        this$0,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }

    final Audio574448 this$0;
}
