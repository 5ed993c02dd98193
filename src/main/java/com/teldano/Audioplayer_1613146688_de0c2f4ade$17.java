package com.teldano;

/**
 * A callback that displays information about a new track.
 */
final class Audioplayer_1613146688_de0c2f4ade$17 implements TrackInfoCallback {

    /** The track. */
    final AudioItem item;
    final Audioplayer_1613146688_de0c2f4ade outer;
    
    /**
     * Instantiates a new callback.
     * @param activity the activity
     * @param item the track
     */
    Audioplayer_1613146688_de0c2f4ade$17(final Audioplayer_1613146688_de0c2f4ade activity, AudioItem item) {
    	this.item = item;
    	outer = activity;
    }
    
    /* (non-Javadoc)
	 * @see com.teldano.TrackInfoCallback#onTrackInfo(com.teldano.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer_1613146688_de0c2f4ade.access$5300(outer);
		// Update the track title
		outer.trackTitle = item.title;
		// Copy the track info, if any
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		} else {
			// Empty strings rather than null, so no field keeps a value from the previous track.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// The comment is always cleared, whether or not info was supplied.
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1613146688_de0c2f4ade.access$5100(outer);
		// Set the playing flag
		outer.playing = true;
		// Runs after playing is set to true, unlike the Runnable without track info, which calls
		// it first.
		Audioplayer_1613146688_de0c2f4ade.access$5500(outer);
		// Show the dialog
		outer.showDialog(2); 
	}

}
