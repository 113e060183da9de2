/*
 * Passes each AudioLoader result to the activity for display; on error code -1 or -3 it stores the
 * failing uri in the activity's lastBadHtml, and any other error code is ignored.
 */
package com.wellatix.lagu.anak.TK;

/**
 * Forwards each result to showTrackInfo along with the item this listener was created for.
 */
final class Audio241926StreamInfoListener implements AudioLoader.ResultListener
{
	final Audio241926 activity;
	final AudioItem item;
	
	Audio241926StreamInfoListener(final Audio241926 _activity, final AudioItem _item)
	{
		super(); 
		activity = _activity;
		item = _item;
	}

	@Override
	public final void onResult(final LoadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String uri, final int code)
	{
		
		switch (code)
        {
            case -1:
            case -3:
                activity.lastBadHtml = uri;
                break;
            default:
                break;
        }
	}
}
