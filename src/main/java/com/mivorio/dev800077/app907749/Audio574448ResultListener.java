package com.mivorio.dev800077.app907749;

import android.content.DialogInterface;

final class Audio574448ResultListener
        implements StreamInfoTask.ResultListener {

    Audio574448ResultListener(Audio574448 audio574448, AudioItem audioitem) {
        this.this$0 = audio574448;
        this.val$selectedItem = audioitem;
    }

    @Override
    public final void onDialogDismissed(String html, int buttonID) {
        // The html is kept as lastBadHtml only when the dialog was closed with BUTTON1 or BUTTON3;
        // any other button leaves the field unchanged.
        if (buttonID == DialogInterface.BUTTON3 ||
                buttonID == DialogInterface.BUTTON1) {
            this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onItemResult(ItemResult itemresult) {
        this$0.handleResult(val$selectedItem, itemresult);
    }

    final AudioItem val$selectedItem;
    final Audio574448 this$0;
}
