/*
 * Hosts the game on Android and connects it to the native engine. onCreate stores the activity
 * where Get() can reach it, records the display size and SDK level, then builds VGImplementations
 * and passes it the launch intent. Every later lifecycle callback calls the framework first and
 * then the matching VGImpl method. Tapjoy receives onStart and onStop only after TapjoyInit has
 * created it. The helpers send their results back to the game through the native methods at the
 * end.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity that starts the game. The native engine drives it through the helpers in VGImpl
 * and receives their results through the native methods below.
 */
public class GameActivity extends Activity
{
	/**
	 * Writes the helpers' debug messages to the Android log under one tag.
	 */
	public static class Logger
	{
		/**
		 * Set once by the constructor, so every debug call from one Logger uses the same tag.
		 */
		private String mTag;

		public Logger(String Tag)
		{
			mTag = Tag;
		}

		public void debug(String Message)
		{
			android.util.Log.d(mTag, Message);
		}
	}

	/**
	 * Shared by all helpers; its messages go to the Android log under the tag "UE4".
	 */
	public static Logger Log = new Logger("UE4");

	/**
	 * Stays null until the first onCreate. Each later onCreate replaces it with the newest
	 * activity.
	 */
	private static GameActivity _activity;

	/**
	 * Built in onCreate. The lifecycle methods below call it without a null check, so they depend
	 * on Android calling onCreate first.
	 */
	public VGImplementations VGImpl;
	/**
	 * Null until TapjoyInit runs, which is why onStart and onStop check it before forwarding.
	 */
	public TapjoyImpl Tapjoy;

	/**
	 * Measured in pixels from the default display. They are assigned only in onCreate, so a later
	 * rotation or resize does not change them here.
	 */
	public int GScreenWidth;
	public int GScreenHeight;
	public int ANDROID_BUILD_VERSION;
	public boolean SwrveEnableLogging = false;

	/** Volume multiplier of each volume class, indexed by VGMusicPlayer.VolumeClassID */
	public float[] volumeMultiplier = { 1.0f, 1.0f, 1.0f, 1.0f };

	/**
	 * Returns whichever activity ran onCreate most recently, or null if none has.
	 */
	public static GameActivity Get()
	{
		return _activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Assigned before VGImpl is built, so anything the helpers reach through Get() during
		// their own setup already sees this activity.
		_activity = this;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		GScreenWidth = metrics.widthPixels;
		GScreenHeight = metrics.heightPixels;
		ANDROID_BUILD_VERSION = Build.VERSION.SDK_INT;

		VGImpl = new VGImplementations(this);
		// The saved bundle is passed on, so VGImpl can read back what its onSaveInstanceState
		// wrote.
		VGImpl.onCreate(savedInstanceState);
		// A launch from a push is handled as a new intent.
		VGImpl.onNewIntent(getIntent());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		VGImpl.onStart();
		// If TapjoyInit has not run yet, this start is not reported to Tapjoy.
		if (Tapjoy != null)
		{
			Tapjoy.onStart();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		VGImpl.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		VGImpl.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		VGImpl.onStop();
		if (Tapjoy != null)
		{
			Tapjoy.onStop();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		VGImpl.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so that screens started by the helpers for a result report back to them; the
		// Facebook login screen is one example.
		VGImpl.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// VGImpl writes into the same bundle after the framework does. The bundle later comes back
		// through onCreate.
		VGImpl.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Only the intent is forwarded. setIntent is not called, so getIntent() still returns the
		// launch intent.
		VGImpl.onNewIntent(intent);
	}

	/**
	 * Returns the manifest's GCM sender id, or "NO_SENDER_ID" when it has none.
	 */
	public String OnNativeGCMGetSenderId()
	{
		// This is the manifest meta-data entry that the GCM tests remove to simulate a missing
		// sender.
		String senderId = VGImpl.getManifestKey("com.evrivel.ue4.GameActivity.GCMSenderId");
		// A missing key and an empty value both produce the sentinel. For example, an absent entry
		// returns "NO_SENDER_ID".
		if (senderId == null || senderId.isEmpty())
		{
			return "NO_SENDER_ID";
		}
		return senderId;
	}

	public void SwrveUpdateUserProperty(String name, String value)
	{
		// When Swrve is off, for example because the manifest has no API key, the update is
		// silently dropped.
		if (VGImpl.isSwrveInitialized())
		{
			// Builds a one-entry map. For example, ("swrve.referrer_id", "campaign_7") becomes the
			// update {swrve.referrer_id=campaign_7}.
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(name, value);
			SwrveSDK.userUpdate(attributes);
		}
	}

	/**
	 * Connects Tapjoy; onStart and onStop are forwarded to it from then on.
	 */
	public void TapjoyInit(String TapjoySDKKey, String UserId)
	{
		// Each call replaces the previous instance, and only the newest one receives onStart and
		// onStop.
		Tapjoy = new TapjoyImpl(this, TapjoySDKKey, UserId);
	}

	// Calls into the game, implemented by the native engine.
	public native void nativeFacebookOnLoginComplete(boolean success, String authTicket, String userId, String realName, String error);
	public native void nativeFacebookOnLogoutComplete(boolean success);
	public native void nativeFacebookOnRequestReadPermissionsComplete(boolean success);
	public native void nativeFacebookOnRequestPublishPermissionsComplete(boolean success);
	public native void nativeFacebookOnGraphRequestComplete(String requestId, String result, boolean success);
	public native void nativeFacebookOnSendInvitesComplete(String requestId, boolean success, boolean cancelled);
	/**
	 * Swrve results: a custom button gives action type 1 with the button name, and a resource
	 * update gives type 0 with a null action.
	 */
	public native void nativeSwrveProcessAction(int actionType, String action);
	public native void nativeSwrvePushNotificationReceived(String activationEvent);
	public native void nativeSetNetworkReachability(boolean reachable);
	public native void nativeAppsFlyerValidationSuccess(String transactionId);
	public native void nativeAppsFlyerValidationFailure(String transactionId);
	/**
	 * Parallel arrays: keys[i] belongs to values[i].
	 */
	public native void nativeAppsFlyerConversionDataReceived(String[] keys, String[] values);
	/**
	 * On failure, success is false and the id is empty.
	 */
	public native void OnNativeGCMRegistered(boolean success, String registrationId);
	public native void OnGCMNotificationReceived(int badge, String message);
	/**
	 * The amount of currency earned, for example 25.
	 */
	public native void TapjoyAddReward(int amount);
	public native void TapjoyOfferwallFailed(String error);
	public native void TapjoyOfferwallShown();
	public native void TapjoyOfferwallHidden();
}
