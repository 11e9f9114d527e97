package com.mivorio.dev800077.app907749;

import android.content.DialogInterface;

final class Audio574448ResultListener
        implements StreamInfoTask.ResultListener {

    Audio574448ResultListener(Audio574448 activity, AudioItem audioItem) {
        this.activity = activity;
        this.selectedItem = audioItem;
    }

    @Override
    public final void onDialogDismissed(String html, int buttonID) {
        // The html is kept as lastBadHtml only when the dialog was closed with BUTTON_POSITIVE or BUTTON_NEUTRAL;
        // any other button leaves the field unchanged.
        if (buttonID == DialogInterface.BUTTON_NEUTRAL ||
                buttonID == DialogInterface.BUTTON_POSITIVE) {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onItemResult(ItemResult result) {
        activity.handleResult(selectedItem, result);
    }

    final AudioItem selectedItem;
    final Audio574448 activity;
}
