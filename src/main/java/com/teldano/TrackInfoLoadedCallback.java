package com.teldano;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final AudioplayerMainActivity outer;
    private final AudioItem item;

    TrackInfoLoadedCallback(AudioplayerMainActivity audioplayer_1613285328_760e71ff40, AudioItem audioItem) {
        outer = audioplayer_1613285328_760e71ff40;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        AudioplayerMainActivity.hideTrackProgress(outer);
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre cleared rather than
        // left over from the previous track.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerMainActivity.applyTrackFields(outer);
        // Set just before showDialog, once every field has been filled.
        outer.trackInfoShown = true;
        AudioplayerMainActivity.clearTrackView(outer);
        outer.showDialog(2);
    }
}
