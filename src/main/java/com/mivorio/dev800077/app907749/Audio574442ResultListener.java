package com.mivorio.dev800077.app907749;

/**
 * Passes stream info results for one audio item to its owning Audio574442.
 */
final class Audio574442ResultListener implements StreamInfoTask.ResultListener {
    final Audio574448 this$outer;
    final AudioItem item;

    Audio574442ResultListener(Audio574448 $outer_this, AudioItem audioItem) {
        this$outer = $outer_this;
        item = audioItem;
    }

    @Override
    public final void onItemResult(ItemResult result) {
        this$outer.handleResult(item, result);
    }

    @Override
    public final void onDialogDismissed(String message, int errorCode) {
        // Only these two codes store the message; other errors are dropped.
        if ((errorCode == -3) || (errorCode == -1)) {
            this$outer.lastBadHtml = message;
        }
    }
}
