package com.teldano;

/**
 * Shows a track with only its own title and description, without further track info.
 */
final class Audioplayer_1613146688_de0c2f4ade$18 implements Runnable {

    /** The track. */
    final AudioItem item;
    final AudioplayerMainActivity outer;
    
    /**
     * Instantiates a new callback.
     * @param activity the activity
     * @param item the track
     */
    Audioplayer_1613146688_de0c2f4ade$18(final AudioplayerMainActivity activity, AudioItem item) {
    	this.item = item;
    	outer = activity;
    }

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Mirrors the TrackInfo callback, but clearTrackView runs here before the trackInfoShown flag is
		// set.
		outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
		AudioplayerMainActivity.hideTrackProgress(outer);
		AudioplayerMainActivity.clearTrackView(outer);
		// Use the track title for now
		outer.infoTitle = item.title;
		// Fields without a source are set to empty strings, so nothing remains from the previous
		// track.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		AudioplayerMainActivity.applyTrackFields(outer);
		// Set the trackInfoShown flag
		outer.trackInfoShown = true;
		outer.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO); 
	}

}
