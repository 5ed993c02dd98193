/*
 * Runnable that shows the track info dialog for one audio item using only its title and
 * description, leaving artist, album, genre and comment empty.
 */
package com.teldano;

final class TrackInfoLoadedTask implements Runnable {
    private final AudioplayerMainActivity outer;
    private final AudioItem item;

    TrackInfoLoadedTask(AudioplayerMainActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
        AudioplayerMainActivity.hideTrackProgress(outer);
        // Unlike TrackInfoLoadedCallback, the track view is cleared before the fields are set
        // rather than after applyTrackFields.
        AudioplayerMainActivity.clearTrackView(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerMainActivity.applyTrackFields(outer);
        outer.trackInfoShown = true;
        outer.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO);
    }
}
