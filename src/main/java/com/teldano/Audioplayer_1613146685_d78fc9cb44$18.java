/*
 * Runnable that closes the reading dialog and shows the track info dialog using only the item's
 * title and description, with artist, album, genre and comment left blank, as when no track info
 * is available.
 */
package com.teldano;

final class Audioplayer_1613146685_d78fc9cb44$18 implements Runnable
{
	final AudioplayerMainActivity owner;
	final AudioItem item;

	Audioplayer_1613146685_d78fc9cb44$18(AudioplayerMainActivity owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(AudioplayerMainActivity.DIALOG_READING);

		AudioplayerMainActivity.hideTrackProgress(owner);
		AudioplayerMainActivity.clearTrackView(owner);

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;

		AudioplayerMainActivity.applyTrackFields(owner);
		owner.trackInfoShown = true;
		owner.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO);
	}
}
