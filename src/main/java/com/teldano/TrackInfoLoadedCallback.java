/*
 * Receives track info for one audio item, fills the activity's info fields from it and the item,
 * then opens the track info dialog.
 */
package com.teldano;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final AudioplayerMainActivity outer;
    private final AudioItem item;

    TrackInfoLoadedCallback(AudioplayerMainActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
        AudioplayerMainActivity.hideTrackProgress(outer);
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre set to empty strings
        // instead of values left from an earlier track.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is cleared in both cases; only the title and description come from the item
        // itself.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerMainActivity.applyTrackFields(outer);
        outer.trackInfoShown = true;
        AudioplayerMainActivity.clearTrackView(outer);
        outer.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO);
    }
}
