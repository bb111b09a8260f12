/*
 * Stand-in for the Tapjoy SDK (an ad and offerwall service that can't be had here). A connect with
 * an SDK key succeeds, a placement request gets content that is ready, and the service's own
 * events, the user closing the offerwall and earning currency, are played by dismissContent and
 * earnCurrency. What it would send to the service is logged under the tag "Tapjoy".
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy
{
	static final String LOG_TAG = "Tapjoy";

	private static boolean connected = false;
	private static int currencyBalance = 0;
	private static TJEarnedCurrencyListener earnedCurrencyListener;
	private static TJVideoListener videoListener;
	static TJPlacement shownPlacement;

	public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener)
	{
		connected = sdkKey != null && !sdkKey.isEmpty();
		if (connected)
		{
			listener.onConnectSuccess();
		}
		else
		{
			listener.onConnectFailure();
		}
		return connected;
	}

	public static boolean isConnected()
	{
		return connected;
	}

	public static void setUserID(String userId)
	{
		Log.i(LOG_TAG, "setUserID " + userId);
	}

	public static void setDebugEnabled(boolean enabled)
	{
	}

	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener)
	{
		earnedCurrencyListener = listener;
	}

	public static void setVideoListener(TJVideoListener listener)
	{
		videoListener = listener;
	}

	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener)
	{
		if (connected)
		{
			listener.onGetCurrencyBalanceResponse("coins", currencyBalance);
		}
		else
		{
			listener.onGetCurrencyBalanceResponseFailure("Tapjoy is not connected");
		}
	}

	public static void onActivityStart(Activity activity)
	{
		Log.i(LOG_TAG, "onActivityStart " + activity.getClass().getSimpleName());
	}

	public static void onActivityStop(Activity activity)
	{
		Log.i(LOG_TAG, "onActivityStop " + activity.getClass().getSimpleName());
	}

	/**
	 * The service's event: the user closes the content on screen.
	 */
	public static void dismissContent()
	{
		TJPlacement placement = shownPlacement;
		shownPlacement = null;
		if (placement != null)
		{
			placement.listener.onContentDismiss(placement);
		}
	}

	/**
	 * The service's event: the user earned currency in the offerwall.
	 */
	public static void earnCurrency(String currencyName, int amount)
	{
		currencyBalance += amount;
		if (earnedCurrencyListener != null)
		{
			earnedCurrencyListener.onEarnedCurrency(currencyName, amount);
		}
	}
}
