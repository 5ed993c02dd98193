package com.teldano;

final class Audioplayer_1613284404_ec21a69e9d$18
    implements Runnable
{

	Audioplayer_1613284404_ec21a69e9d$18(AudioplayerMainActivity activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as the track info callback, but without track info. Here
        // clearTrackView runs before the fields are filled.
        outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
        AudioplayerMainActivity.hideTrackProgress(outer);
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

    final AudioItem item;
    final AudioplayerMainActivity outer;
}
