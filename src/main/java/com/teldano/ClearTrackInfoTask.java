/*
 * Closes the reading dialog, then shows the track-info dialog using only the item's own title and
 * description. The artist, album, genre and comment fields are cleared before applyTrackFields
 * copies them to the view.
 */
package com.teldano;

final class ClearTrackInfoTask implements Runnable
{	
	final AudioplayerMainActivity outer;
	final AudioItem item;

	ClearTrackInfoTask(final AudioplayerMainActivity activity, final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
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
		
}
