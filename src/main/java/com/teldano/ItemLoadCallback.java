package com.teldano;

/**
 * Forwards a result unchanged and records only some error messages.
 */
final class ItemLoadCallback implements Downloader.Callback
{
	final AudioplayerMainActivity outer;
	final AudioItem item;

	ItemLoadCallback(final AudioplayerMainActivity o, final AudioItem i)
	{
		outer = o;
		item = i;
	}

	@Override
	public final void onResult(final AudioResult result)
	{							
		outer.handleResult(item, result);
	}		

	@Override
	public final void onError(final String msg, final int errorCode)
	{					
		// Only error codes -3 and -1 store the message. Every other code is dropped.
		if (errorCode == -3 || errorCode == -1) 
		{								
			outer.lastErrorMessage = msg;				
		}
	}
}
