/*
 * Runnable that closes the activity's reading dialog and shows a long toast saying the track info
 * could not be got.
 */
package com.teldano;

import android.widget.Toast;

final class AudioplayerMainActivity$19
    implements Runnable
{

    final AudioplayerMainActivity owner;

    @Override
    public final void run()
    {
        owner.removeDialog(AudioplayerMainActivity.DIALOG_READING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioplayerMainActivity$19(AudioplayerMainActivity activity)
    {
        owner = activity;
    }
}
