package com.teldano;

/**
 * Download callback bound to one activity and one audio item.
 */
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
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message. All other codes are ignored here.
        if (i == -3 || i == -1)
        {
            owner.lastErrorMessage = s;
        }
    }

    AudioplayerMainActivity$16(AudioplayerMainActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }
}
