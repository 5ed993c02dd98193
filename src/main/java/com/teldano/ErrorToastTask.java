/*
 * Closes the reading dialog and shows a long toast saying that track info could not be obtained.
 */
package com.teldano;

import android.widget.Toast;

final class ErrorToastTask implements Runnable
{
	final AudioplayerMainActivity outer;

	ErrorToastTask(final AudioplayerMainActivity outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}			
}
