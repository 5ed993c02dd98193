package com.teldano;

/**
 * Shows a track with only its own title and description, without further track info.
 */
final class Audioplayer_1613146688_de0c2f4ade$18 implements Runnable {

    /** The track. */
    final AudioItem item;
    final Audioplayer_1613146688_de0c2f4ade outer;
    
    /**
     * Instantiates a new callback.
     * @param activity the activity
     * @param item the track
     */
    Audioplayer_1613146688_de0c2f4ade$18(final Audioplayer_1613146688_de0c2f4ade activity, AudioItem item) {
    	this.item = item;
    	outer = activity;
    }

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Mirrors the TrackInfo callback, but access$5500 runs here before the playing flag is
		// set.
		outer.removeDialog(3);
		Audioplayer_1613146688_de0c2f4ade.access$5300(outer);
		Audioplayer_1613146688_de0c2f4ade.access$5500(outer);
		// Use the track title for now
		outer.trackTitle = item.title;
		// Fields without a source are set to empty strings, so nothing remains from the previous
		// track.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1613146688_de0c2f4ade.access$5100(outer);
		// Set the playing flag
		outer.playing = true;
		outer.showDialog(2); 
	}

}
