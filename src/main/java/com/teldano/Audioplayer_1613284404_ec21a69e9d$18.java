package com.teldano;

final class Audioplayer_1613284404_ec21a69e9d$18
    implements Runnable
{

	Audioplayer_1613284404_ec21a69e9d$18(Audioplayer_1613284404_ec21a69e9d activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as the track info callback, but without track info. Here
        // clearPlaybackState runs before the fields are filled.
        outer.removeDialog(3);
        Audioplayer_1613284404_ec21a69e9d.resetTrackInfo(outer);
        Audioplayer_1613284404_ec21a69e9d.clearPlaybackState(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1613284404_ec21a69e9d.refreshTrackViews(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1613284404_ec21a69e9d outer;
}
