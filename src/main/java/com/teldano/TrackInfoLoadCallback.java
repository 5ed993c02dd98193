package com.teldano;

final class TrackInfoLoadCallback implements TrackInfoCallback
{

	final Audioplayer_1613146686_2af3bb1f9a outer;
	final AudioItem item;

	TrackInfoLoadCallback(final Audioplayer_1613146686_2af3bb1f9a o, final AudioItem i)
	{
		outer = o;
		item = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1613146686_2af3bb1f9a.hideTrackProgress(outer);
		outer.trackTitle = item.title;
		if (trackInfo != null)
		{						
			outer.trackName = trackInfo.name;

			outer.trackDetails = trackInfo.details;

			outer.trackSource = trackInfo.source;
		}
		else
		{
			outer.trackName = "";
			outer.trackDetails = "";
			outer.trackSource = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;

		// All fields are assigned before this call, which reads them.
		Audioplayer_1613146686_2af3bb1f9a.applyTrackFields(outer);

		outer.trackInfoShown = true;
		Audioplayer_1613146686_2af3bb1f9a.clearTrackView(outer);
		outer.showDialog(2);
	}

}
