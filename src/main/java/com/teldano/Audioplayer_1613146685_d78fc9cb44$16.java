package com.teldano;

final class Audioplayer_1613146685_d78fc9cb44$16 implements Downloader.Callback
{
	final AudioplayerMainActivity owner;
	final AudioItem item;

	Audioplayer_1613146685_d78fc9cb44$16(AudioplayerMainActivity owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		owner.handleResult(item, result);
	}

	@Override
	public final void onError(String status, int progressWhat)
	{
		// The status text is stored as the owner's lastErrorMessage only for progress codes -3 and -1.
		// All other updates are ignored.
		if (progressWhat == -3 || progressWhat == -1)
		{
			owner.lastErrorMessage = status;
		}
	}
}
