package com.teldano;

/**
 * A callback that displays information about a new track.
 */
final class Audioplayer_1613146688_de0c2f4ade$17 implements TrackInfoCallback {

    /** The track. */
    final AudioItem item;
    final AudioplayerMainActivity outer;
    
    /**
     * Instantiates a new callback.
     * @param activity the activity
     * @param item the track
     */
    Audioplayer_1613146688_de0c2f4ade$17(final AudioplayerMainActivity activity, AudioItem item) {
    	this.item = item;
    	outer = activity;
    }
    
    /* (non-Javadoc)
	 * @see com.teldano.TrackInfoCallback#onTrackInfo(com.teldano.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
		AudioplayerMainActivity.hideTrackProgress(outer);
		// Update the track title
		outer.infoTitle = item.title;
		// Copy the track info, if any
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			// Empty strings rather than null, so no field keeps a value from the previous track.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The comment is always cleared, whether or not info was supplied.
		outer.infoComment = "";
		outer.infoDescription = item.description;
		AudioplayerMainActivity.applyTrackFields(outer);
		// Set the trackInfoShown flag
		outer.trackInfoShown = true;
		// Runs after trackInfoShown is set to true, unlike the Runnable without track info, which calls
		// it first.
		AudioplayerMainActivity.clearTrackView(outer);
		// Show the dialog
		outer.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO); 
	}

}
