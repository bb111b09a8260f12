/*
 * Stand-in for the Facebook SDK's app events (see FacebookSdk): logs under the tag "Facebook" the
 * sessions it would report.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp(Context context)
	{
		Log.i("Facebook", "activateApp " + context.getPackageName());
	}

	public static void deactivateApp(Context context)
	{
		Log.i("Facebook", "deactivateApp " + context.getPackageName());
	}
}
