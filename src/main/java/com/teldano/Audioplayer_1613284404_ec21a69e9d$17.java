package com.teldano;

final class Audioplayer_1613284404_ec21a69e9d$17
    implements TrackInfoCallback
{

	Audioplayer_1613284404_ec21a69e9d$17(AudioplayerMainActivity activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
        outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
        AudioplayerMainActivity.hideTrackProgress(outer);
        outer.infoTitle = item.title;
        // A null trackinfo leaves artist, album and genre as empty strings instead of null, so
        // applyTrackFields never sees null.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerMainActivity.applyTrackFields(outer);
        outer.trackInfoShown = true;
        // Here clearTrackView runs after the views are refreshed.
        AudioplayerMainActivity.clearTrackView(outer);
        outer.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final AudioplayerMainActivity outer;
}
