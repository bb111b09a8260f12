/*
 * Stand-in for the game's native engine: a Robolectric shadow of GameActivity whose native methods
 * write their name and arguments to the log under the tag "Engine", so a run or a test sees what
 * reached the game.
 */
package com.evrivel.engine;

import android.util.Log;

import com.evrivel.ue4.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity
{
	public static final String TAG = "Engine";

	private static void log(String name, Object... args)
	{
		List<String> written = new ArrayList<String>();
		for (Object arg : args)
		{
			written.add(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
		}
		Log.i(TAG, name + "(" + String.join(", ", written) + ")");
	}

	@Implementation
	protected void nativeFacebookOnLoginComplete(boolean success, String authTicket, String userId, String realName, String error)
	{
		log("nativeFacebookOnLoginComplete", success, authTicket, userId, realName, error);
	}

	@Implementation
	protected void nativeFacebookOnLogoutComplete(boolean success)
	{
		log("nativeFacebookOnLogoutComplete", success);
	}

	@Implementation
	protected void nativeFacebookOnRequestReadPermissionsComplete(boolean success)
	{
		log("nativeFacebookOnRequestReadPermissionsComplete", success);
	}

	@Implementation
	protected void nativeFacebookOnRequestPublishPermissionsComplete(boolean success)
	{
		log("nativeFacebookOnRequestPublishPermissionsComplete", success);
	}

	@Implementation
	protected void nativeFacebookOnGraphRequestComplete(String requestId, String result, boolean success)
	{
		log("nativeFacebookOnGraphRequestComplete", requestId, result, success);
	}

	@Implementation
	protected void nativeFacebookOnSendInvitesComplete(String requestId, boolean success, boolean cancelled)
	{
		log("nativeFacebookOnSendInvitesComplete", requestId, success, cancelled);
	}

	@Implementation
	protected void nativeSwrveProcessAction(int actionType, String action)
	{
		log("nativeSwrveProcessAction", actionType, action);
	}

	@Implementation
	protected void nativeSwrvePushNotificationReceived(String activationEvent)
	{
		log("nativeSwrvePushNotificationReceived", activationEvent);
	}

	@Implementation
	protected void nativeSetNetworkReachability(boolean reachable)
	{
		log("nativeSetNetworkReachability", reachable);
	}

	@Implementation
	protected void nativeAppsFlyerValidationSuccess(String transactionId)
	{
		log("nativeAppsFlyerValidationSuccess", transactionId);
	}

	@Implementation
	protected void nativeAppsFlyerValidationFailure(String transactionId)
	{
		log("nativeAppsFlyerValidationFailure", transactionId);
	}

	@Implementation
	protected void nativeAppsFlyerConversionDataReceived(String[] keys, String[] values)
	{
		log("nativeAppsFlyerConversionDataReceived", keys, values);
	}

	@Implementation
	protected void OnNativeGCMRegistered(boolean success, String registrationId)
	{
		log("OnNativeGCMRegistered", success, registrationId);
	}

	@Implementation
	protected void OnGCMNotificationReceived(int badge, String message)
	{
		log("OnGCMNotificationReceived", badge, message);
	}

	@Implementation
	protected void TapjoyAddReward(int amount)
	{
		log("TapjoyAddReward", amount);
	}

	@Implementation
	protected void TapjoyOfferwallFailed(String error)
	{
		log("TapjoyOfferwallFailed", error);
	}

	@Implementation
	protected void TapjoyOfferwallShown()
	{
		log("TapjoyOfferwallShown");
	}

	@Implementation
	protected void TapjoyOfferwallHidden()
	{
		log("TapjoyOfferwallHidden");
	}
}
