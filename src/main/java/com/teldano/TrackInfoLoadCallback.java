/*
 * Fills the activity's info fields from a TrackInfo and the item, applies them to the view and
 * shows the track-info dialog after closing the reading dialog.
 */
package com.teldano;

final class TrackInfoLoadCallback implements TrackInfoCallback
{

	final AudioplayerMainActivity outer;
	final AudioItem item;

	TrackInfoLoadCallback(final AudioplayerMainActivity activity, final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(AudioplayerMainActivity.DIALOG_READING);
		AudioplayerMainActivity.hideTrackProgress(outer);
		outer.infoTitle = item.title;
		// A null trackInfo blanks artist, album and genre; the title and description come from the
		// item in both cases.
		if (trackInfo != null)
		{						
			outer.infoArtist = trackInfo.artist;

			outer.infoAlbum = trackInfo.album;

			outer.infoGenre = trackInfo.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;

		AudioplayerMainActivity.applyTrackFields(outer);

		outer.trackInfoShown = true;
		// Unlike ClearTrackInfoTask, this clears the track view after the fields are applied.
		AudioplayerMainActivity.clearTrackView(outer);
		outer.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO);
	}

}
