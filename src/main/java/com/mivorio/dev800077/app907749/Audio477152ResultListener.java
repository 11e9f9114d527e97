package com.mivorio.dev800077.app907749;

import android.content.DialogInterface;

/**
 * Passes stream info results for one audio item to its owning Audio574448.
 */
final class Audio477152ResultListener implements StreamInfoTask.ResultListener {
    final Audio574448 activity;
    final AudioItem item;

    Audio477152ResultListener(Audio574448 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onItemResult(ItemResult result) {
        activity.handleResult(item, result);
    }

    @Override
    public final void onDialogDismissed(String html, int buttonID) {
        // Only these two buttons store the html; other buttons leave lastBadHtml unchanged.
        if ((buttonID == DialogInterface.BUTTON_NEUTRAL) || (buttonID == DialogInterface.BUTTON_POSITIVE)) {
            activity.lastBadHtml = html;
        }
    }
}
