package com.teldano;

/**
 * A callback for the download of an audio item.
 */
final class Audioplayer_1613146688_de0c2f4ade$16 implements Downloader.Callback {

    /** The item. */
    final AudioItem item;
    
    final AudioplayerMainActivity outer;
    
    /**
     * Instantiates a new callback.
     * @param activity the activity
     * @param item the item
     */
    Audioplayer_1613146688_de0c2f4ade$16(final AudioplayerMainActivity activity, AudioItem item) {
    	this.item = item;
    	outer = activity;
    }

    /* (non-Javadoc)
	 * @see com.teldano.Downloader.Callback#onResult(com.teldano.AudioResult)
	 */
	@Override
	public final void onResult(AudioResult result) {
		// Hands both the item and the result to the outer activity.
		outer.handleResult(item, result);
	}
	
	/* (non-Javadoc)
	 * @see com.teldano.Downloader.Callback#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String message, int code) {
		// Only error codes -3 and -1 record it in lastErrorMessage. Other error codes are ignored
		// and leave lastErrorMessage unchanged.
		if (code == Downloader.ERROR_OFFLINE ||
				code == Downloader.ERROR_FAILED) {
			outer.lastErrorMessage = message;
		}
	}

}
