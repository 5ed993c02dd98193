package com.teldano;

/**
 * Forwards results to the owner. Errors only record a message; nothing else is done with them.
 */
final class DownloadCallback implements AudioRequest.Callback {
    private final Audioplayer_1613285328_760e71ff40 outer;
    private final AudioItem item;

    DownloadCallback(Audioplayer_1613285328_760e71ff40 audioplayer_1613285328_760e71ff40, AudioItem audioItem) {
        outer = audioplayer_1613285328_760e71ff40;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        Audioplayer_1613285328_760e71ff40.handleAudioResult(outer, item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // only error codes -3 and -1 keep their message
        if (i == -3 || i == -1) {
            outer.errorMessage = s;
        }
    }
}
