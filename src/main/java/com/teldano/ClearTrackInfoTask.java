package com.teldano;

final class ClearTrackInfoTask implements Runnable
{	
	final Audioplayer_1613146686_2af3bb1f9a outer;
	final AudioItem item;

	ClearTrackInfoTask(final Audioplayer_1613146686_2af3bb1f9a o, final AudioItem i)
	{
		outer = o;
		item = i;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1613146686_2af3bb1f9a.hideTrackProgress(outer);
		Audioplayer_1613146686_2af3bb1f9a.clearTrackView(outer);
		outer.trackTitle = item.title;
		outer.trackName = "";
		outer.trackDetails = "";
		outer.trackSource = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;

		Audioplayer_1613146686_2af3bb1f9a.applyTrackFields(outer);

		outer.trackInfoShown = true;
		outer.showDialog(2);			
	}
		
}
