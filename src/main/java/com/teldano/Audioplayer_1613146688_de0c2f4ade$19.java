package com.teldano;

import android.widget.Toast;

/**
 * A callback that displays a toast when track info is not available.
 */
final class Audioplayer_1613146688_de0c2f4ade$19 implements Runnable {
	
	final AudioplayerMainActivity outer;
	
    /**
     * Instantiates a new callback.
     * @param activity the activity
     */
    Audioplayer_1613146688_de0c2f4ade$19(final AudioplayerMainActivity activity) {
        outer = activity;
    }
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Only removes dialog 3 and shows a long toast. It leaves the track fields and the
		// trackInfoShown flag untouched.
		outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
