package com.teldano;

/**
 * Forwards results to the owner. Errors only record a message; nothing else is done with them.
 */
final class DownloadCallback implements Downloader.Callback {
    private final AudioplayerMainActivity outer;
    private final AudioItem item;

    DownloadCallback(AudioplayerMainActivity audioplayer_1613285328_760e71ff40, AudioItem audioItem) {
        outer = audioplayer_1613285328_760e71ff40;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        outer.handleResult(item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // only error codes -3 and -1 keep their message
        if (i == -3 || i == -1) {
            outer.lastErrorMessage = s;
        }
    }
}
