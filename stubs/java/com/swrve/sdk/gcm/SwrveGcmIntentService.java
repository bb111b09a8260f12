/*
 * Stand-in for the Swrve SDK's push service (see SwrveSDK): a Swrve push, one that carries "_p",
 * becomes the notification that createNotification builds, opening the app's launcher activity
 * with the push's extras as the Bundle extra "notification".
 */
package com.swrve.sdk.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.swrve.sdk.SwrveHelper;

public abstract class SwrveGcmIntentService extends IntentService
{
	public SwrveGcmIntentService()
	{
		super("SwrveGcmIntentService");
	}

	public abstract Notification createNotification(Bundle msg, PendingIntent contentIntent);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras == null || SwrveHelper.isNullOrEmpty(extras.getString("_p")))
		{
			return;
		}
		Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		openIntent.putExtra("notification", extras);
		int notificationId = (int) System.currentTimeMillis();
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = createNotification(extras, contentIntent);
		if (notification != null)
		{
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(notificationId, notification);
		}
	}
}
