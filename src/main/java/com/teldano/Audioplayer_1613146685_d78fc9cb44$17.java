package com.teldano;

final class Audioplayer_1613146685_d78fc9cb44$17 implements TrackInfoCallback
{
	final Audioplayer_1613146685_d78fc9cb44 owner;
	final AudioItem item;

	Audioplayer_1613146685_d78fc9cb44$17(Audioplayer_1613146685_d78fc9cb44 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		owner.removeDialog(3);

		Audioplayer_1613146685_d78fc9cb44.access$5300(owner);
		owner.infoTitle = item.title;

		if (ti != null) 
		{
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoGenre = ti.genre;
		}
		else 
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";
		owner.infoUrl = item.url;
		Audioplayer_1613146685_d78fc9cb44.access$5100(owner);
		owner.trackInfoReady = true;
		Audioplayer_1613146685_d78fc9cb44.access$5500(owner);
		owner.showDialog(2);
	}
}
