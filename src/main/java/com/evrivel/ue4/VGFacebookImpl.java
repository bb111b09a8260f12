/*
 * Connects the game activity to the Facebook SDK for login, logout, permission requests, Graph API
 * calls and game-request invites, and forwards lifecycle and activity-result events to the SDK.
 * Most SDK calls are posted to the Android UI thread with runOnUiThread, and SDK callbacks answer
 * there or on SDK threads. Every result reaches the game the same way: a Runnable that calls a
 * native method on GameActivity is added to a concurrent queue. TickAsyncTask drains that queue,
 * so results reach the game only on the thread that calls it. The current access token is read
 * from the SDK's static AccessToken state rather than kept here, and userAccount is filled by the
 * login path.
 */
package com.evrivel.ue4;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class VGFacebookImpl
{
	/**
	 * Holds the signed-in user's data: the token string as authTicket, the Facebook user id, and
	 * the display name fetched from the Graph "me" request.
	 */
	public class UserAccount
	{
		public String userId;
		public String authTicket;
		public String realName;
	};

	private GameActivity mActivity;
	private Bundle mSavedInstanceState;

	/**
	 * Shared by every login, permission and invite callback; results only arrive if
	 * onActivityResult forwards activity results into it.
	 */
	private CallbackManager callbackManager;

	private static final String[] INITIAL_PERMISSION_ARRAY = {"public_profile", "user_friends"};
	/**
	 * Permissions asked for on an interactive LogIn; later permissions are added through
	 * RequestReadPermissions or RequestPublishPermissions.
	 */
	private final ArrayList<String> initialPermissionList = new ArrayList<String>(Arrays.asList(INITIAL_PERMISSION_ARRAY));

	/**
	 * Filled by CheckPermissions and read by the UI-thread runnable when it runs, not copied when
	 * the request starts.
	 */
	private ArrayList<String> permissionsToRequest = new ArrayList<String>();

	private UserAccount userAccount = null;

	/**
	 * A ConcurrentLinkedQueue, so UI and SDK threads can add callbacks while the game thread
	 * drains it without locking.
	 */
	private Queue<Runnable> gameThreadQueue;

	VGFacebookImpl(GameActivity mainActivity, Bundle savedInstanceState)
	{
		mActivity = mainActivity;
		mSavedInstanceState = savedInstanceState;

		gameThreadQueue = new ConcurrentLinkedQueue<Runnable>();

		// The SDK is initialised before the CallbackManager is created and before any other method
		// here uses the SDK.
		FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		DebugLog("Initialized!");
	}

	/**
	 * Returns true when the SDK consumed the result; the login, permission and invite callbacks
	 * registered on callbackManager only fire after this is called.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugLog("onActivityResult");
		return callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		// Stores only the reference to the Bundle; nothing is written into it.
		mSavedInstanceState = outState;
	}

	public void onStart()
	{
	}

	public void onResume()
	{
		DebugLog("onResume activateApp");
		// Paired with deactivateApp in onPause so the SDK's app-event logging can track when the
		// app is in the foreground.
		AppEventsLogger.activateApp(mActivity);
	}

	public void onPause()
	{
		DebugLog("onPause deactivateApp");
		AppEventsLogger.deactivateApp(mActivity);
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	private static boolean debugLogEnabled = true;

	private void DebugLog(String text)
	{
		// The null check keeps logging quiet before the constructor has set mActivity.
		if(debugLogEnabled && mActivity != null)
			GameActivity.Log.debug("[FACEBOOK_IMPL] " + text);
	}

	// Runs the callbacks queued for the game thread
	public void TickAsyncTask()
	{
		// Runs until the queue is empty, so a runnable added while draining runs in the same call.
		// Every completion delegate is delivered here on the caller's thread.
		while (!gameThreadQueue.isEmpty())
		{
			gameThreadQueue.poll().run();
		}
	}

	public void RefreshCurrentAccessTokenAsync()
	{
		DebugLog("RefreshCurrentAccessTokenAsync()");

		try
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The refresh result is not reported back through a delegate; it only updates
					// the SDK's current token.
					AccessToken.refreshCurrentAccessTokenAsync();
				}
			});
		}
		catch (Exception e)
		{
			DebugLog("Failed to refresh current access token: " + e);
		}
	}

	public String GetGraphApiVersion()
	{
		return FacebookSdk.getGraphApiVersion();
	}

	public void LogIn()
	{
		DebugLog("LogIn()");

		// An existing unexpired token skips the login dialog and goes straight to fetching the
		// user's name. An expired token falls through to an interactive login.
		if(AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired())
		{
			DebugLog("Access Token exists. Running login completion.");
			CompleteLogin(AccessToken.getCurrentAccessToken());
		}
		else
		{
			DebugLog("Logging in via LoginManager.");
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Registered again for each interactive login so that success, cancel and
						// error reach the login delegate rather than a permission delegate
						// registered earlier.
						LoginManager.getInstance().registerCallback(callbackManager,
								new FacebookCallback<LoginResult>() {
									@Override
									public void onSuccess(LoginResult loginResult)
									{
										DebugLog("onLogin onSuccess");
										// The new token becomes the SDK's current token, so later
										// calls such as GraphRequest and SendInvites can use it.
										AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
										CompleteLogin(loginResult.getAccessToken());
									}

									@Override
									public void onCancel()
									{
										DebugLog("onCancel onSuccess");
										LaunchOnLoginCompleteDelegate(false, "", "", "", "Canceled by user");
									}

									@Override
									public void onError(FacebookException exception)
									{
										DebugLog("onError onSuccess");
										LaunchOnLoginCompleteDelegate(false, "", "", "", "Error when login/logout: " + exception);
									}
								});
					}
				});

				// Called on the calling thread, while the callback registration above is posted to
				// the UI thread.
				LoginManager.getInstance().logInWithReadPermissions(mActivity, initialPermissionList);
			}
			catch (Exception e)
			{
				DebugLog("LogIn Exception: " + e);
				// The catch only covers posting the runnable and starting the login; exceptions
				// inside the posted runnable are not caught here.
				LaunchOnLoginCompleteDelegate(false, "", "", "", "Failed to run LogIn");
			}
		}
	}

	public void AutoLogin()
	{
		DebugLog("AutoLogin()");

		// Never shows UI: without a valid cached token it reports failure at once.
		if(AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired())
		{
			DebugLog("Access Token exists. Running login completion.");
			CompleteLogin(AccessToken.getCurrentAccessToken());
		}
		else
		{
			LaunchOnLoginCompleteDelegate(false, "", "", "", "Access Token is null when AutoLogin");
			DebugLog("No Access Token for AutoLogin!");
		}
	}

	public void LogOut()
	{
		DebugLog("LogOut()");

		if(AccessToken.getCurrentAccessToken() != null)
		{
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LoginManager.getInstance().logOut();
						// Success is queued after logOut has run on the UI thread. With no token,
						// success is reported at once in the else branch, since there is nothing
						// to log out.
						LaunchOnLogoutCompleteDelegate(true);
					}
				});
			}
			catch (Exception e)
			{
				DebugLog("LogOut Exception: " + e);
				LaunchOnLogoutCompleteDelegate(false);
			}
		}
		else
		{
			DebugLog("No AccessToken available. No need to logout.");
			LaunchOnLogoutCompleteDelegate(true);
		}
	}

	/**
	 * Logs out without queueing a logout delegate, so the game hears only the failure that caused
	 * it.
	 */
	private void SilentLogOut()
	{
		try
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					LoginManager.getInstance().logOut();
				}
			});
		}
		catch (Exception e)
		{
			DebugLog("LogOut Exception: " + e);
		}
	}

	private void SilentLogOutOnMainThread()
	{
		// The logout goes through the game-thread queue. It is queued after the login-failure
		// delegate, so on the next tick the game receives the failure first and the UI-thread
		// logout is posted afterwards.
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run() {
				SilentLogOut();
			}
		});
	}

	private void CompleteLogin(AccessToken accessToken)
	{
		DebugLog("CompleteLogin()");

		if (accessToken != null)
		{
			// userAccount is replaced before the name is known. Its token and id are set here, and
			// realName is filled only when the Graph response succeeds.
			userAccount = new UserAccount();
			userAccount.authTicket = accessToken.getToken();
			userAccount.userId = accessToken.getUserId();

			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The "me" request uses the token passed in, not the SDK's current token,
						// so a fresh LoginResult token works even before other state updates.
						GraphRequest request = GraphRequest.newMeRequest(
							accessToken,
							new GraphRequest.GraphJSONObjectCallback()
							{
								@Override
								public void onCompleted(JSONObject object, GraphResponse response)
								{
									if (response.getError() == null)
									{
										DebugLog("CompleteLogin: Response OK");
										// optString returns an empty string when the response has
										// no "name" field, so success can be reported with an
										// empty name.
										userAccount.realName = object.optString("name");
										LaunchOnLoginCompleteDelegate(true, userAccount.authTicket, userAccount.userId, userAccount.realName, "");
									}
									else
									{
										DebugLog("Response failed:");
										DebugLog("getErrorMessage: " + response.getError().getErrorMessage());
										DebugLog("getErrorUserMessage: " + response.getError().getErrorUserMessage());
										DebugLog("getErrorRecoveryMessage: " + response.getError().getErrorRecoveryMessage());

										LaunchOnLoginCompleteDelegate(false, "", "", "", "Can't obtain user name. Response failed: " + response.getError().getErrorMessage() + " . Logging out!");
										// A token that cannot fetch the user's profile is dropped,
										// so the next LogIn starts a new interactive login instead
										// of reusing it.
										SilentLogOutOnMainThread();
									}
								}
						});

						Bundle parameters = new Bundle();
						// Asks for only the id and name fields, keeping the response to what
						// UserAccount needs.
						parameters.putString("fields", "id,name");
						request.setParameters(parameters);
						request.executeAsync();
					}
				});
			}
			catch (Exception e)
			{
				DebugLog("Exception while CompleteLogin Graph request: " + e);
			}
		}
		else
		{
			DebugLog("CRITICAL! For some reason Access Token is null!");
			// Reached when the SDK reports a login success with a null token, or there is no
			// current token.
			LaunchOnLoginCompleteDelegate(false, "", "", "", "Access Token is null when Login");
		}
	}

	private void LaunchOnLoginCompleteDelegate(final boolean success, final String authTicket, final String userId, final String realName, final String error)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run() {
				mActivity.nativeFacebookOnLoginComplete(success, authTicket, userId, realName, error);
			}
		});
	}

	private void LaunchOnLogoutCompleteDelegate(final boolean success)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run() {
				mActivity.nativeFacebookOnLogoutComplete(success);
			}
		});
	}

	private void CheckPermissions(ArrayList<String> permissions)
	{
		DebugLog("CheckPermissions");

		// A fresh list is made on every call. With no current token the list stays empty, so both
		// Request methods report success without asking. For example, with current permissions
		// {public_profile, user_friends} and a request for [user_friends, email], the list becomes
		// [email].
		permissionsToRequest = new ArrayList<String>();
		if (AccessToken.getCurrentAccessToken() != null)
		{
			Set<String> currentPermissions = AccessToken.getCurrentAccessToken().getPermissions();
			for(String cp : currentPermissions)
				DebugLog("currentPermission: " + cp);

			for(String permission : permissions)
			{
				if(! currentPermissions.contains(permission))
					permissionsToRequest.add(permission);
			}
		}
	}

	public void RequestReadPermissions(ArrayList<String> permissions)
	{
		DebugLog("RequestReadPermissions");

		for(String p : permissions)
			DebugLog("Requesting: " + p);

		CheckPermissions(permissions);

		// An empty list means every requested permission is already granted (or there is no
		// token), and success is reported without showing any UI.
		if (! permissionsToRequest.isEmpty())
		{
			DebugLog("RequestReadPermissions found permissions to request");

			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LoginManager.getInstance().registerCallback(callbackManager,
								new FacebookCallback<LoginResult>() {
									@Override
									public void onSuccess(LoginResult loginResult)
									{
										DebugLog("onLogin onSuccess NEW_READ_PERMISSION");
										LaunchOnRequestReadPermissionsCompleteDelegate(true);
									}

									@Override
									public void onCancel()
									{
										DebugLog("onLogin onCancel NEW_READ_PERMISSION");
										LaunchOnRequestReadPermissionsCompleteDelegate(false);
									}

									@Override
									public void onError(FacebookException exception)
									{
										DebugLog("onLogin onError NEW_READ_PERMISSION");
										LaunchOnRequestReadPermissionsCompleteDelegate(false);
									}
								});

						// Only the missing permissions are requested. A second request started
						// before this runnable runs would replace the list it reads.
						LoginManager.getInstance().logInWithReadPermissions(mActivity, permissionsToRequest);
					}
				});
			}
			catch (Exception e)
			{
				DebugLog("Requesting Read Permissions Exception: " + e);
			}
		}
		else
		{
			DebugLog("RequestReadPermissions no new permissions needed");
			LaunchOnRequestReadPermissionsCompleteDelegate(true);
		}
	}

	public void RequestPublishPermissions(ArrayList<String> permissions)
	{
		DebugLog("RequestPublishPermissions");

		for(String p : permissions)
			DebugLog("Requesting: " + p);

		CheckPermissions(permissions);

		if (! permissionsToRequest.isEmpty())
		{
			DebugLog("RequestPublishPermissions found permissions to request");
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LoginManager.getInstance().registerCallback(callbackManager,
								new FacebookCallback<LoginResult>() {
									@Override
									public void onSuccess(LoginResult loginResult)
									{
										DebugLog("onLogin onSuccess NEW_PUBLISH_PERMISSION");
										LaunchOnRequestPublishPermissionsCompleteDelegate(true);
									}

									@Override
									public void onCancel()
									{
										DebugLog("onLogin onCancel NEW_PUBLISH_PERMISSION");
										LaunchOnRequestPublishPermissionsCompleteDelegate(false);
									}

									@Override
									public void onError(FacebookException exception)
									{
										DebugLog("onLogin onError NEW_PUBLISH_PERMISSION");
										LaunchOnRequestPublishPermissionsCompleteDelegate(false);
									}
								});

						// Same flow as RequestReadPermissions, but through the publish-permission
						// login and its own delegate.
						LoginManager.getInstance().logInWithPublishPermissions(mActivity, permissionsToRequest);
					}
				});
			}
			catch (Exception e)
			{
				DebugLog("Requesting Publish Perissions Exception: " + e);
			}
		}
		else
		{
			DebugLog("RequestPublishPermissions no new permissions needed");
			LaunchOnRequestPublishPermissionsCompleteDelegate(true);
		}
	}

	private void LaunchOnRequestReadPermissionsCompleteDelegate(final boolean success)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run() {
				mActivity.nativeFacebookOnRequestReadPermissionsComplete(success);
			}
		});
	}

	private void LaunchOnRequestPublishPermissionsCompleteDelegate(final boolean success)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run() {
				mActivity.nativeFacebookOnRequestPublishPermissionsComplete(success);
			}
		});
	}

	public void GraphRequest(final String requestId, final String graphPath, final String httpMethod)
	{
		if (AccessToken.getCurrentAccessToken() != null)
		{
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Posts a Graph request with no parameters Bundle, using the current token
						// when the runnable runs. httpMethod must match an HttpMethod constant
						// name exactly, such as "GET" or "POST". The surrounding try only covers
						// posting the runnable.
						new GraphRequest(
							AccessToken.getCurrentAccessToken(),
							graphPath,
							null,
							HttpMethod.valueOf(httpMethod),
									new GraphRequest.Callback() {
										@Override
										public void onCompleted(GraphResponse response) {
											DebugLog("FacebookGraphRequest completed with response");

											if (response.getError() == null)
											{
												DebugLog("GraphRequest: Response OK");

												JSONObject responseJson = response.getJSONObject();
												final String responseJsonString = responseJson.toString();
												DebugLog("responseJsonString = " + responseJsonString);

												// On success the whole response JSON is passed on as
												// one string. On failure the error message goes into
												// the same result argument with success false, and
												// requestId lets the game match replies to requests.
												LaunchOnGraphRequestCompleteDelegate(requestId, responseJsonString, true);
											}
											else
											{
												LaunchOnGraphRequestCompleteDelegate(requestId, response.getError().getErrorMessage(), false);
												DebugLog("Response with error: " + response.getError().getErrorMessage());
											}
										}
									}
							).executeAsync();
					}
				});
			}
			catch (Exception e)
			{
				DebugLog("Exception while FacebookGraphRequest: " + e);
			}
		}
		else
		{
			DebugLog("No Access token to perform graph request!");
			LaunchOnGraphRequestCompleteDelegate(requestId, "No Access token to perform graph request!", false);
		}
	}

	private void LaunchOnGraphRequestCompleteDelegate(final String requestId, final String result, final boolean success)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run() {
				mActivity.nativeFacebookOnGraphRequestComplete(requestId, result, success);
			}
		});
	}

	public void SendInvites(final String requestId, String[] recipients, String message, String title)
	{
		if (AccessToken.getCurrentAccessToken() != null)
		{
			// The dialog and its callback are set up on the calling thread, not posted to the UI
			// thread as the other SDK calls are.
			GameRequestDialog gameRequestDialog = new GameRequestDialog(mActivity);
			gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

				@Override
				public void onSuccess(GameRequestDialog.Result result) {
					LaunchOnSendInvitesCompleteDelegate(requestId, true, false);
				}

				@Override
				public void onCancel() {
					// The two flags tell the outcomes apart: success is (true, false), cancel is
					// (false, true), and both error and a missing token are (false, false).
					LaunchOnSendInvitesCompleteDelegate(requestId, false, true);
				}

				@Override
				public void onError(FacebookException error) {
					LaunchOnSendInvitesCompleteDelegate(requestId, false, false);
				}

			});

			GameRequestContent.Builder builder = new GameRequestContent.Builder();
			builder.setMessage(message).setTitle(title);

			// Named recipients are sent the request directly. An empty array instead lets the
			// dialog offer only friends who do not use the app yet.
			if(recipients.length > 0)
			{
				builder.setRecipients(Arrays.asList(recipients));
			}
			else
			{
				builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
			}

			GameRequestContent gameRequestContent = builder.build();

			gameRequestDialog.show(gameRequestContent);
		}
		else
		{
			DebugLog("No Access token to perform send invites!");
			LaunchOnSendInvitesCompleteDelegate(requestId, false, false);
		}
	}

	private void LaunchOnSendInvitesCompleteDelegate(final String requestId, final boolean success, final boolean cancelled)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run() {
				mActivity.nativeFacebookOnSendInvitesComplete(requestId, success, cancelled);
			}
		});
	}
}
