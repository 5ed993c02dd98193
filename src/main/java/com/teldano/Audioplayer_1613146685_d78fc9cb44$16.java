package com.teldano;

final class Audioplayer_1613146685_d78fc9cb44$16 implements Downloader.Callback
{
	final Audioplayer_1613146685_d78fc9cb44 owner;
	final AudioItem item;

	Audioplayer_1613146685_d78fc9cb44$16(Audioplayer_1613146685_d78fc9cb44 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(AudioResult result)
	{
		Audioplayer_1613146685_d78fc9cb44.access$3300(owner, item, result);
	}

	@Override
	public final void onStatus(String status, int progressWhat)
	{
		// The status text is stored as the owner's lastError only for progress codes -3 and -1.
		// All other updates are ignored.
		if (progressWhat == -3 || progressWhat == -1)
		{
			owner.lastError = status;
		}
	}
}
