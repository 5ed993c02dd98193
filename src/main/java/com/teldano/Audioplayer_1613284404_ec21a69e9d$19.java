/*
 * Runnable used when track info can't be read: on the activity, it closes the reading dialog and
 * then shows a long toast with the unable-to-get-track-info message.
 */
package com.teldano;

import android.widget.Toast;

final class Audioplayer_1613284404_ec21a69e9d$19
    implements Runnable
{

	Audioplayer_1613284404_ec21a69e9d$19(AudioplayerMainActivity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerMainActivity outer;
}
