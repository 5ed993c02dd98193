/*
 * Downloader callback tied to one activity and one audio item: results go to the activity's
 * handleResult together with that item, and only offline or failed errors store their message in
 * lastErrorMessage.
 */
package com.teldano;

final class AudioplayerMainActivity$16 implements Downloader.Callback
{

    final AudioplayerMainActivity owner;
    final AudioItem item;

    @Override
    public final void onResult(AudioResult audioresult)
    {
        owner.handleResult(item, audioresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        if (code == Downloader.ERROR_OFFLINE || code == Downloader.ERROR_FAILED)
        {
            owner.lastErrorMessage = message;
        }
    }

    AudioplayerMainActivity$16(AudioplayerMainActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }
}
