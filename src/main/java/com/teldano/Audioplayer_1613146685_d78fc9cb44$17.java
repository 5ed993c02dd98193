/*
 * Callback that fills the owner's track-info fields from the item and its TrackInfo, then replaces
 * the reading dialog and track progress with the track info dialog.
 */
package com.teldano;

final class Audioplayer_1613146685_d78fc9cb44$17 implements TrackInfoCallback
{
	final AudioplayerMainActivity owner;
	final AudioItem item;

	Audioplayer_1613146685_d78fc9cb44$17(AudioplayerMainActivity owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		owner.removeDialog(AudioplayerMainActivity.DIALOG_READING);

		AudioplayerMainActivity.hideTrackProgress(owner);
		owner.infoTitle = item.title;

		// Without track info, artist, album and genre are blanked so values from an earlier track
		// never show.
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
		owner.infoDescription = item.description;
		AudioplayerMainActivity.applyTrackFields(owner);
		owner.trackInfoShown = true;
		AudioplayerMainActivity.clearTrackView(owner);
		owner.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO);
	}
}
