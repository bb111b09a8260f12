/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). It follows the
 * service's flow: logging in, asking for permissions and showing the game request dialog start the
 * service's screen for a result (an intent with the action LOGIN_ACTION or GAME_REQUEST_ACTION),
 * and the screen's answer comes back through the activity's onActivityResult to the
 * CallbackManager. The answer is RESULT_OK for a success, RESULT_CANCELED for a cancel, and its
 * intent's extras are:
 *   "error"        an error message; its presence makes the answer an error
 *   "user_id"      the user's id
 *   "access_token" the user's token
 *   "user_name"    the user's name, which the Graph "me" request answers
 *   "permissions"  a String[] of the permissions the user has granted
 *   "expires_in"   optional, the token's life in seconds (60 days when missing)
 * The login screen's intent carries the asked permissions as the String[] "permissions"; the game
 * request screen's carries "message", "title", the String[] "to" and "filters".
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";
	public static final String GAME_REQUEST_ACTION = "com.facebook.GAME_REQUEST";

	private FacebookSdk()
	{
	}

	public static void sdkInitialize(Context applicationContext)
	{
	}

	public static String getGraphApiVersion()
	{
		return "v3.2";
	}
}
