package com.teldano;

final class Audioplayer_1613146685_d78fc9cb44$18 implements Runnable
{
	final Audioplayer_1613146685_d78fc9cb44 owner;
	final AudioItem item;

	Audioplayer_1613146685_d78fc9cb44$18(Audioplayer_1613146685_d78fc9cb44 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Audioplayer_1613146685_d78fc9cb44.access$5300(owner);
		Audioplayer_1613146685_d78fc9cb44.access$5500(owner);

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoUrl = item.url;

		Audioplayer_1613146685_d78fc9cb44.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
