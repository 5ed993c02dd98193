package com.teldano;

/**
 * A callback for the download of an audio item.
 */
final class Audioplayer_1613146688_de0c2f4ade$16 implements Downloader.Callback {

    /** The item. */
    final AudioItem item;
    
    final Audioplayer_1613146688_de0c2f4ade outer;
    
    /**
     * Instantiates a new callback.
     * @param activity the activity
     * @param item the item
     */
    Audioplayer_1613146688_de0c2f4ade$16(final Audioplayer_1613146688_de0c2f4ade activity, AudioItem item) {
    	this.item = item;
    	outer = activity;
    }

    /* (non-Javadoc)
	 * @see com.teldano.Downloader.Callback#onResult(com.teldano.AudioResult)
	 */
	@Override
	public final void onResult(AudioResult result) {
		// Hands both the item and the result to the outer activity.
		Audioplayer_1613146688_de0c2f4ade.access$3300(outer,item, result);
	}
	
	/* (non-Javadoc)
	 * @see com.teldano.Downloader.Callback#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String url, int responseCode) {
		// Only response codes -3 and -1 record the URL in errorUrl. Other error codes are ignored
		// and leave errorUrl unchanged.
		if (responseCode == -3 ||
				responseCode == -1) {
			outer.errorUrl = url;
		}
	}

}
