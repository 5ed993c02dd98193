package com.teldano;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Audioplayer_1613285328_760e71ff40 outer;
    private final AudioItem item;

    TrackInfoLoadedCallback(Audioplayer_1613285328_760e71ff40 audioplayer_1613285328_760e71ff40, AudioItem audioItem) {
        outer = audioplayer_1613285328_760e71ff40;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1613285328_760e71ff40.prepareTrackInfo(outer);
        outer.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre cleared rather than
        // left over from the previous track.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackNotes = "";
        outer.trackDescription = item.description;
        Audioplayer_1613285328_760e71ff40.volumeSet(outer);
        // Set just before showDialog, once every field has been filled.
        outer.trackInfoReady = true;
        Audioplayer_1613285328_760e71ff40.setBackEvent(outer);
        outer.showDialog(2);
    }
}
