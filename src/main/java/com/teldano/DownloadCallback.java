/*
 * Relays a downloader's outcome for one audio item back to the activity that started it, pairing
 * each result with that item.
 */
package com.teldano;

final class DownloadCallback implements Downloader.Callback {
    private final AudioplayerMainActivity outer;
    private final AudioItem item;

    DownloadCallback(AudioplayerMainActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        outer.handleResult(item, audioresult);
    }

    /**
     * Any other error code is dropped silently, so lastErrorMessage keeps whatever message was
     * stored before.
     */
    @Override
    public final void onError(String message, int code) {
        // only error codes -3 and -1 keep their message
        if (code == Downloader.ERROR_OFFLINE || code == Downloader.ERROR_FAILED) {
            outer.lastErrorMessage = message;
        }
    }
}
