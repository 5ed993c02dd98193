package com.teldano;

final class ClearTrackInfoTask implements Runnable
{	
	final AudioplayerMainActivity outer;
	final AudioItem item;

	ClearTrackInfoTask(final AudioplayerMainActivity o, final AudioItem i)
	{
		outer = o;
		item = i;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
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
		outer.showDialog(2);			
	}
		
}
