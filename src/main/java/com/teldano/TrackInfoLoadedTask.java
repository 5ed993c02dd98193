package com.teldano;

/**
 * Fills the same fields as TrackInfoLoadedCallback, but without track info. Only the title and
 * description come from the item; the rest are cleared.
 */
final class TrackInfoLoadedTask implements Runnable {
    private final Audioplayer_1613285328_760e71ff40 outer;
    private final AudioItem item;

    TrackInfoLoadedTask(Audioplayer_1613285328_760e71ff40 audioplayer_1613285328_760e71ff40, AudioItem audioItem) {
        outer = audioplayer_1613285328_760e71ff40;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1613285328_760e71ff40.prepareTrackInfo(outer);
        Audioplayer_1613285328_760e71ff40.setBackEvent(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackNotes = "";
        outer.trackDescription = item.description;
        Audioplayer_1613285328_760e71ff40.volumeSet(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
