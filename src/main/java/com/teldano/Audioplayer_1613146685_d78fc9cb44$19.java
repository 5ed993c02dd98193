/*
 * Runnable that closes the reading dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.teldano;

import android.widget.Toast;

final class Audioplayer_1613146685_d78fc9cb44$19 implements Runnable
{
	final AudioplayerMainActivity owner;

	Audioplayer_1613146685_d78fc9cb44$19(AudioplayerMainActivity owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(AudioplayerMainActivity.DIALOG_READING);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
