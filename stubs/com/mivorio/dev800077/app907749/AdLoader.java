package com.mivorio.dev800077.app907749;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include: it loads no ads and keeps the
 * ad space hidden.
 */
final class AdLoader {

    static void loadInto(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
