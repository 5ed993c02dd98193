package com.teldano;

import android.widget.Toast;

final class ErrorToastTask implements Runnable
{
	final Audioplayer_1613146686_2af3bb1f9a outer;

	ErrorToastTask(final Audioplayer_1613146686_2af3bb1f9a outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the long toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}			
}
