/*
 * Stand-in for the Swrve SDK (a marketing and push service that can't be had here). It keeps one
 * instance with its config and listeners, and logs under the tag "SwrveSDK" what it would send to
 * the service.
 */
package com.swrve.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.SwrveCustomButtonListener;

import java.util.Map;
import java.util.UUID;

public class SwrveSDK
{
	private static final String LOG_TAG = "SwrveSDK";

	private static SwrveSDK instance;

	private final SwrveConfig config;
	private SwrveCustomButtonListener customButtonListener;
	private SwrveResourcesListener resourcesListener;

	private SwrveSDK(SwrveConfig config)
	{
		this.config = config;
	}

	/**
	 * The first call creates the instance; later calls keep it. The user id is kept under "userId"
	 * in the shared preferences "swrve_prefs": a new random one unless one is already there.
	 */
	public static synchronized void createInstance(Context context, int appId, String apiKey, SwrveConfig config)
	{
		if (appId <= 0 || SwrveHelper.isNullOrEmpty(apiKey))
		{
			throw new IllegalArgumentException("Swrve needs an app id and an api key");
		}
		Log.i(LOG_TAG, "createInstance " + appId + " " + apiKey);
		SharedPreferences prefs = context.getSharedPreferences("swrve_prefs", Context.MODE_PRIVATE);
		if (!prefs.contains("userId"))
		{
			prefs.edit().putString("userId", UUID.randomUUID().toString()).commit();
		}
		if (instance == null)
		{
			instance = new SwrveSDK(config);
		}
	}

	private static SwrveSDK getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("Swrve SDK instance has not been created");
		}
		return instance;
	}

	public static SwrveConfig getConfig()
	{
		return getInstance().config;
	}

	public static void setCustomButtonListener(SwrveCustomButtonListener listener)
	{
		getInstance().customButtonListener = listener;
	}

	public static void setResourcesListener(SwrveResourcesListener listener)
	{
		getInstance().resourcesListener = listener;
	}

	public static void userUpdate(Map<String, String> attributes)
	{
		getInstance();
		Log.i(LOG_TAG, "userUpdate " + attributes);
	}

	/**
	 * The service's event: the user pressed a custom button of an in-app message.
	 */
	public static void customButtonPressed(String customAction)
	{
		if (getInstance().customButtonListener != null)
		{
			getInstance().customButtonListener.onAction(customAction);
		}
	}

	/**
	 * The service's event: campaigns and resources were downloaded again.
	 */
	public static void resourcesUpdated()
	{
		if (getInstance().resourcesListener != null)
		{
			getInstance().resourcesListener.onResourcesUpdated();
		}
	}
}
