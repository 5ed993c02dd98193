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
	public final void onError(String message, int code)
	{
		// The message is stored as the owner's lastErrorMessage only for error codes -3 and -1.
		// All other updates are ignored.
		if (code == Downloader.ERROR_OFFLINE || code == Downloader.ERROR_FAILED)
		{
			owner.lastErrorMessage = message;
		}
	}
}
