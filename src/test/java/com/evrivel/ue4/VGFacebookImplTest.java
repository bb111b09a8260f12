/*
 * Tests VGFacebookImpl against the login, permission, graph and game-request flows. Each test
 * starts signed out with a fresh activity. answer takes the next screen started for a result,
 * checks its action and hands it a result. results idles the main looper and calls TickAsyncTask,
 * because the game receives Facebook results only through that tick. It then returns only the
 * lines that arrived since its previous call, tracked by seen. Tokens are either set directly by
 * signIn or returned by an answered screen.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VGFacebookImplTest
{
	/**
	 * The expected success line for user 42 with token "tok" and name "Ann", with an empty error.
	 */
	private static final String OK = "nativeFacebookOnLoginComplete(true, tok, 42, Ann, )";

	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private VGFacebookImpl facebook;
	/**
	 * Counts how many nativeFacebook lines results has already returned, so each call yields only
	 * the new ones.
	 */
	private int seen;

	@Before
	public void start()
	{
		// Clears any current token, so a token left by an earlier test cannot sign in without the
		// screen.
		LoginManager.getInstance().logOut();
		controller = Game.start(Game.launchIntent());
		activity = controller.get();
		facebook = activity.VGImpl.facebook;
	}

	@After
	public void signOut()
	{
		LoginManager.getInstance().logOut();
	}

	/** The screen's answer for user 42, Ann, granting the given permissions. */
	private static Intent grant(String... permissions)
	{
		// The extras carry the user id, token, name and granted permissions that the login screen
		// returns.
		return new Intent().putExtra("user_id", "42").putExtra("access_token", "tok").putExtra("user_name", "Ann").putExtra("permissions", permissions);
	}

	private static void signIn(String... permissions)
	{
		// Sets the current token directly, without any screen.
		AccessToken.setCurrentAccessToken(AccessToken.fromResult(grant(permissions)));
	}

	/** Takes the started screen, checks its action and answers it; returns its intent. */
	private Intent answer(String action, int resultCode, Intent data)
	{
		// Takes the next started screen. If none was started, this throws a NullPointerException.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(action, screen.getAction());
		shadowOf(activity).receiveResult(screen, resultCode, data);
		return screen;
	}

	/** The Facebook results that reached the game since the last call. */
	private List<String> results()
	{
		Game.idle();
		// Passes queued results on to the game. Without this call, nothing queued would reach the
		// engine log.
		facebook.TickAsyncTask();
		List<String> lines = Game.engine().stream().filter(line -> line.startsWith("nativeFacebook")).collect(Collectors.toList());
		// Copies the new lines so the returned list does not depend on the log list.
		List<String> fresh = new ArrayList<String>(lines.subList(seen, lines.size()));
		seen = lines.size();
		return fresh;
	}

	private void noScreen()
	{
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void logInShowsTheScreenAndReportsItsAnswer()
	{
		facebook.LogIn();
		Intent screen = answer(FacebookSdk.LOGIN_ACTION, Activity.RESULT_OK, grant("public_profile", "user_friends"));
		// A plain LogIn asks for public_profile and user_friends.
		assertArrayEquals(new String[] {"public_profile", "user_friends"}, screen.getStringArrayExtra("permissions"));
		assertEquals(Arrays.asList(OK), results());
		assertEquals("tok", AccessToken.getCurrentAccessToken().getToken());
	}

	@Test
	public void logInCanceledOrFailedReportsFalse()
	{
		facebook.LogIn();
		answer(FacebookSdk.LOGIN_ACTION, Activity.RESULT_CANCELED, null);
		// A cancelled screen reports false with empty fields and "Canceled by user".
		assertEquals(Arrays.asList("nativeFacebookOnLoginComplete(false, , , , Canceled by user)"), results());

		facebook.LogIn();
		answer(FacebookSdk.LOGIN_ACTION, Activity.RESULT_OK, new Intent().putExtra("error", "boom"));
		// An "error" extra is reported as a wrapped FacebookException, and no token is kept.
		assertEquals(Arrays.asList("nativeFacebookOnLoginComplete(false, , , , Error when login/logout: com.facebook.FacebookException: boom)"), results());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void logInWhoseUserNameCannotBeHadFailsAndSignsOut()
	{
		facebook.LogIn();
		// An expires_in of 0 gives an expired token, so fetching the user name fails and the user
		// is logged out.
		answer(FacebookSdk.LOGIN_ACTION, Activity.RESULT_OK, grant("public_profile").putExtra("expires_in", 0L));
		assertEquals(Arrays.asList("nativeFacebookOnLoginComplete(false, , , , Can't obtain user name. Response failed: Error validating access token . Logging out!)"), results());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void validTokenSignsInWithoutTheScreen()
	{
		signIn("public_profile");
		facebook.LogIn();
		facebook.AutoLogin();
		// With a valid token, both LogIn and AutoLogin report success without opening the screen.
		assertEquals(Arrays.asList(OK, OK), results());
		noScreen();
	}

	@Test
	public void autoLoginFailsWithoutAValidToken()
	{
		facebook.AutoLogin();
		// An expired token fails AutoLogin with the same message as having no token.
		AccessToken.setCurrentAccessToken(AccessToken.fromResult(grant().putExtra("expires_in", 0L)));
		facebook.AutoLogin();
		String failed = "nativeFacebookOnLoginComplete(false, , , , Access Token is null when AutoLogin)";
		assertEquals(Arrays.asList(failed, failed), results());
		noScreen();
	}

	@Test
	public void logOutReportsTrueAndClearsTheToken()
	{
		signIn("public_profile");
		facebook.LogOut();
		assertEquals(Arrays.asList("nativeFacebookOnLogoutComplete(true)"), results());
		assertNull(AccessToken.getCurrentAccessToken());

		// Logging out when already signed out still reports true.
		facebook.LogOut();
		assertEquals(Arrays.asList("nativeFacebookOnLogoutComplete(true)"), results());
	}

	@Test
	public void permissionRequestsAskOnlyForWhatTheTokenLacks()
	{
		signIn("public_profile", "user_friends");
		facebook.RequestReadPermissions(new ArrayList<String>(Arrays.asList("user_friends", "email")));
		Intent screen = answer(FacebookSdk.LOGIN_ACTION, Activity.RESULT_OK, grant("public_profile", "user_friends", "email"));
		// user_friends is already granted, so only email is requested.
		assertArrayEquals(new String[] {"email"}, screen.getStringArrayExtra("permissions"));
		assertEquals(Arrays.asList("nativeFacebookOnRequestReadPermissionsComplete(true)"), results());

		facebook.RequestPublishPermissions(new ArrayList<String>(Arrays.asList("email", "publish_actions")));
		screen = answer(FacebookSdk.LOGIN_ACTION, Activity.RESULT_CANCELED, null);
		// email was granted by the previous answer, so only publish_actions is requested. The
		// cancelled screen then reports false.
		assertArrayEquals(new String[] {"publish_actions"}, screen.getStringArrayExtra("permissions"));
		assertEquals(Arrays.asList("nativeFacebookOnRequestPublishPermissionsComplete(false)"), results());
	}

	@Test
	public void permissionRequestsWithNothingLackingReportTrueAtOnce()
	{
		signIn("public_profile", "email");
		facebook.RequestReadPermissions(new ArrayList<String>(Arrays.asList("email")));
		facebook.RequestPublishPermissions(new ArrayList<String>(Arrays.asList("public_profile")));
		// When nothing is lacking, both requests report true at once and open no screen.
		assertEquals(Arrays.asList("nativeFacebookOnRequestReadPermissionsComplete(true)", "nativeFacebookOnRequestPublishPermissionsComplete(true)"), results());
		noScreen();
	}

	@Test
	public void resultsQueuedOnAnotherThreadWhileTheGameTicksAllArrive() throws InterruptedException
	{
		// Each empty request lacks nothing and queues a result immediately. 20000 requests from
		// another thread, while the main thread keeps ticking, check that no result is lost.
		int count = 20000;
		Thread sdk = new Thread(() ->
		{
			for (int i = 0; i < count; i++)
			{
				facebook.RequestReadPermissions(new ArrayList<String>());
			}
		});
		sdk.start();
		while (sdk.isAlive())
		{
			facebook.TickAsyncTask();
		}
		// The final call to results also delivers anything still queued after the thread has
		// ended.
		assertEquals(count, results().size());
	}

	@Test
	public void graphRequestGivesTheGameTheAnswerWithItsRequestId()
	{
		assertEquals(FacebookSdk.getGraphApiVersion(), facebook.GetGraphApiVersion());
		signIn("public_profile");
		facebook.GraphRequest("7", "me", "GET");
		facebook.GraphRequest("8", "friends", "GET");
		// "me" returns the user's id and name as JSON. An unknown path returns the error message
		// and false. The results arrive in call order.
		assertEquals(Arrays.asList("nativeFacebookOnGraphRequestComplete(7, {\"id\":\"42\",\"name\":\"Ann\"}, true)",
			"nativeFacebookOnGraphRequestComplete(8, Unknown path components: friends, false)"), results());

		LoginManager.getInstance().logOut();
		facebook.GraphRequest("9", "me", "GET");
		// Without a token, the request fails at once with a fixed message.
		assertEquals(Arrays.asList("nativeFacebookOnGraphRequestComplete(9, No Access token to perform graph request!, false)"), results());
	}

	@Test
	public void invitesReachTheGameWithTheirRequestId()
	{
		signIn("public_profile");
		facebook.SendInvites("1", new String[] {"a", "b"}, "Join", "Fight");
		Intent screen = answer(FacebookSdk.GAME_REQUEST_ACTION, Activity.RESULT_OK, new Intent());
		// The recipients are passed as "to" and no filter is set.
		assertArrayEquals(new String[] {"a", "b"}, screen.getStringArrayExtra("to"));
		assertNull(screen.getStringExtra("filters"));
		assertEquals(Arrays.asList("nativeFacebookOnSendInvitesComplete(1, true, false)"), results());

		facebook.SendInvites("2", new String[0], "Join", "Fight");
		screen = answer(FacebookSdk.GAME_REQUEST_ACTION, Activity.RESULT_CANCELED, null);
		assertNull(screen.getStringArrayExtra("to"));
		// With no recipients, "to" is left out and the dialog filters to APP_NON_USERS. A
		// cancelled dialog reports false with cancelled set to true.
		assertEquals("APP_NON_USERS", screen.getStringExtra("filters"));
		assertEquals(Arrays.asList("nativeFacebookOnSendInvitesComplete(2, false, true)"), results());

		LoginManager.getInstance().logOut();
		facebook.SendInvites("3", new String[0], "Join", "Fight");
		// Without a token, the call reports false and false and opens no screen.
		assertEquals(Arrays.asList("nativeFacebookOnSendInvitesComplete(3, false, false)"), results());
		noScreen();
	}

	@Test
	public void resumingAndPausingReachAppEvents()
	{
		controller.pause().resume();
		String name = activity.getPackageName();
		// The first activateApp comes from the resume in Game.start, and pause and resume add the
		// other two, all under the package name.
		assertEquals(Arrays.asList("activateApp " + name, "deactivateApp " + name, "activateApp " + name), Game.log("Facebook"));
	}
}
