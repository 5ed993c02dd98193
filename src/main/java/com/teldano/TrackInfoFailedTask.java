/*
 * Runnable that ends a failed track info read by closing the reading dialog and telling the user
 * with a long toast.
 */
package com.teldano;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    private final AudioplayerMainActivity outer;

    TrackInfoFailedTask(AudioplayerMainActivity activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
        // Dialog 3 is removed without showing another.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
