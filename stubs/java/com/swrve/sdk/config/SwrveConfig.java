/*
 * Stand-in for the Swrve SDK's settings (see SwrveSDK).
 */
package com.swrve.sdk.config;

import android.app.NotificationChannel;

/**
 * Settings are stored but never read, unlike Swrve's config, which the SDK acts on.
 */
public class SwrveConfig
{
	private NotificationChannel defaultNotificationChannel;
	private boolean autoDownloadCampaignsAndResources;
	private int defaultBackgroundColor;
	private boolean loggingEnabled;

	public void setDefaultNotificationChannel(NotificationChannel channel)
	{
		defaultNotificationChannel = channel;
	}

	public void setAutoDownloadCampaignsAndResources(boolean autoDownload)
	{
		autoDownloadCampaignsAndResources = autoDownload;
	}

	public void setDefaultBackgroundColor(int color)
	{
		defaultBackgroundColor = color;
	}

	public void setLoggingEnabled(boolean enabled)
	{
		loggingEnabled = enabled;
	}
}
