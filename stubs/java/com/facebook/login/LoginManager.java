/*
 * Stand-in for the Facebook SDK's login (see FacebookSdk): starts the login screen for a result
 * and turns its answer into the current token and the registered callback's call.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager
{
	public static final int LOGIN_REQUEST_CODE = 64206;

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance()
	{
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback()
		{
			@Override
			public void onActivityResult(int resultCode, Intent data)
			{
				if (data != null && data.hasExtra("error"))
				{
					callback.onError(new FacebookException(data.getStringExtra("error")));
				}
				else if (resultCode == Activity.RESULT_OK && data != null)
				{
					AccessToken accessToken = AccessToken.fromResult(data);
					AccessToken.setCurrentAccessToken(accessToken);
					callback.onSuccess(new LoginResult(accessToken));
				}
				else
				{
					callback.onCancel();
				}
			}
		});
	}

	/**
	 * Unlike the Facebook SDK, which throws a FacebookException for publish permissions in a read
	 * login and for read permissions in a publish login, both logins here start the same screen
	 * with any permissions.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		startLogin(activity, permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
	{
		startLogin(activity, permissions);
	}

	private void startLogin(Activity activity, Collection<String> permissions)
	{
		Intent intent = new Intent(FacebookSdk.LOGIN_ACTION);
		intent.putExtra("permissions", permissions.toArray(new String[0]));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}
}
