/*
 * Stand-in for Tapjoy's placement (see Tapjoy): a request for a named placement gets content that
 * is ready, and a placement without a name fails.
 */
package com.tapjoy;

import android.content.Context;

public class TJPlacement
{
	private final String name;
	final TJPlacementListener listener;
	private boolean contentReady = false;

	public TJPlacement(Context context, String placementName, TJPlacementListener listener)
	{
		this.name = placementName;
		this.listener = listener;
	}

	public String getName()
	{
		return name;
	}

	public void requestContent()
	{
		if (!Tapjoy.isConnected())
		{
			listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected"));
		}
		else if (name == null || name.isEmpty())
		{
			listener.onRequestFailure(this, new TJError(0, "No placement name"));
		}
		else
		{
			listener.onRequestSuccess(this);
			contentReady = true;
			listener.onContentReady(this);
		}
	}

	public boolean isContentReady()
	{
		return contentReady;
	}

	public void showContent()
	{
		if (contentReady)
		{
			contentReady = false;
			Tapjoy.shownPlacement = this;
			listener.onContentShow(this);
		}
	}
}
