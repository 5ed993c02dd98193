/*
 * Passes a downloader result for one item to the activity's handleResult. An error message is
 * recorded only for offline or failed codes.
 */
package com.teldano;

final class ItemLoadCallback implements Downloader.Callback
{
	final AudioplayerMainActivity outer;
	final AudioItem item;

	ItemLoadCallback(final AudioplayerMainActivity activity, final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final AudioResult result)
	{							
		outer.handleResult(item, result);
	}		

	@Override
	public final void onError(final String msg, final int errorCode)
	{					
		// Any other error code leaves lastErrorMessage unchanged.
		if (errorCode == Downloader.ERROR_OFFLINE || errorCode == Downloader.ERROR_FAILED) 
		{								
			outer.lastErrorMessage = msg;				
		}
	}
}
