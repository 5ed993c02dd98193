package com.teldano;

/**
 * Download callback tied to one activity and one item. A completed result is passed to the
 * activity's handleResult.
 */
final class Audioplayer_1613284404_ec21a69e9d$16
    implements Downloader.Callback
{

	Audioplayer_1613284404_ec21a69e9d$16(AudioplayerMainActivity activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        outer.handleResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Both codes store the message on the activity. Any other code is ignored.
        switch(code) {
			case Downloader.ERROR_OFFLINE: {
				outer.lastErrorMessage = message;
				break;
			}
			case Downloader.ERROR_FAILED: {
				outer.lastErrorMessage = message;
				break;
			}
		}
    }

    final AudioItem item;
    final AudioplayerMainActivity outer;
}
