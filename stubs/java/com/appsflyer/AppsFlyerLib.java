/*
 * Stand-in for the AppsFlyer SDK (an ad attribution service that can't be had here). startTracking
 * delivers the install's conversion data, an organic install unless setConversionData gave other
 * data. Purchase validation is billing: it answers invalid unless setPurchaseValidationResult made
 * it answer valid. What it would send to the service is logged under the tag "AppsFlyer".
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib
{
	private static final String LOG_TAG = "AppsFlyer";

	private static final AppsFlyerLib instance = new AppsFlyerLib();

	private Map<String, String> conversionData = Collections.singletonMap("af_status", "Organic");
	private boolean purchasesValid = false;
	private AppsFlyerConversionListener conversionListener;
	private AppsFlyerInAppPurchaseValidatorListener validatorListener;

	public static AppsFlyerLib getInstance()
	{
		return instance;
	}

	public void setCustomerUserId(String id)
	{
		Log.i(LOG_TAG, "setCustomerUserId " + id);
	}

	public void setCurrencyCode(String currencyCode)
	{
		Log.i(LOG_TAG, "setCurrencyCode " + currencyCode);
	}

	public void setAppId(String appId)
	{
		Log.i(LOG_TAG, "setAppId " + appId);
	}

	public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener)
	{
		validatorListener = listener;
	}

	public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context)
	{
		conversionListener = listener;
		return this;
	}

	public void startTracking(Application application, String devKey)
	{
		Log.i(LOG_TAG, "startTracking " + devKey);
		if (conversionListener != null)
		{
			conversionListener.onInstallConversionDataLoaded(new HashMap<String, String>(conversionData));
		}
	}

	public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData, String price, String currency, HashMap<String, String> additionalParameters)
	{
		Log.i(LOG_TAG, "validateAndTrackInAppPurchase " + purchaseData + " " + price + " " + currency + " " + additionalParameters);
		if (validatorListener == null)
		{
			return;
		}
		if (purchasesValid)
		{
			validatorListener.onValidateInApp();
		}
		else
		{
			validatorListener.onValidateInAppFailure("Purchase is not valid");
		}
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
	{
		Log.i(LOG_TAG, "trackEvent " + eventName + " " + eventValues);
	}

	/**
	 * For a test: the conversion data of the install that startTracking delivers.
	 */
	public void setConversionData(Map<String, String> data)
	{
		conversionData = data;
	}

	/**
	 * For a test: whether purchase validation answers valid.
	 */
	public void setPurchaseValidationResult(boolean valid)
	{
		purchasesValid = valid;
	}
}
