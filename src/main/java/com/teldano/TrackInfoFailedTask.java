package com.teldano;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    private final AudioplayerMainActivity outer;

    TrackInfoFailedTask(AudioplayerMainActivity audioplayer_1613285328_760e71ff40) {
        outer = audioplayer_1613285328_760e71ff40;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed without showing another.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
