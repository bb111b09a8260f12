/*
 * Tests the Swrve integration from application start to the push notification. The instance is
 * created from the manifest before any activity exists. Game.start connects custom buttons and
 * resource updates to the native engine, while a missing API key or an app id of 0 leaves Swrve
 * off and the other helpers still run. A referrer extra becomes a user property. Pushes go through
 * BigNotificationSwrveGcmIntentService, and the tests check the posted notification's title, text,
 * icon, picture, sound and launch intent.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.swrve.sdk.SwrveSDK;
import com.talbedor.metalfist.BigNotificationSwrveGcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SwrveTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by the helper and the tests. push returns the first posted notification, so tests
	 * that push more than once cancel everything in between.
	 */
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Hands a push to BigNotificationSwrveGcmIntentService and gives what it posted, or null. */
	private Notification push(Bundle extras) throws InterruptedException
	{
		// Starts one command with flags 0 and start id 1 on a freshly created service.
		BigNotificationSwrveGcmIntentService service = Robolectric.buildService(BigNotificationSwrveGcmIntentService.class, new Intent().putExtras(extras))
			.create().startCommand(0, 1).get();
		// The IntentService stops itself once its worker has handled the push.
		Game.waitFor(() -> shadowOf(service).isStoppedBySelf());
		// Returns null when nothing was posted, otherwise the first notification in the manager's
		// list.
		return shadowOf(manager).size() == 0 ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	private static Bundle swrvePush(String... keysAndValues)
	{
		Bundle extras = new Bundle();
		// Every bundle starts with "_p" set to "101". The remaining arguments are read in
		// key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException on the last key.
		extras.putString("_p", "101");
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			extras.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return extras;
	}

	@Test
	public void applicationStartCreatesTheInstanceFromTheManifest()
	{
		// No activity is started here, so the instance with app id 1234 and the manifest's API key
		// was created when the application started.
		assertTrue(Game.log("SwrveSDK").contains("createInstance 1234 swrve-api-key"));
		assertNotNull(SwrveSDK.getConfig());
	}

	@Test
	public void gameStartPassesButtonActionsAndResourceUpdatesToTheGame()
	{
		GameActivity activity = Game.start();
		assertTrue(activity.VGImpl.isSwrveInitialized());

		SwrveSDK.customButtonPressed("open_store");
		SwrveSDK.resourcesUpdated();

		// A custom button press reaches the game as action type 1 with the button's name.
		assertTrue(Game.engine().contains("nativeSwrveProcessAction(1, open_store)"));
		// A resource update reaches the game as action type 0 with a null action.
		assertTrue(Game.engine().contains("nativeSwrveProcessAction(0, null)"));
	}

	@Test
	public void withoutAnApiKeyOrAppIdSwrveStaysOff()
	{
		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		// The first start has no API key. The key is then restored and the app id is set to 0
		// before the second start, so each start lacks one of the two values.
		metaData.remove("com.evrivel.ue4.GameActivity.SwrveApiKey");
		GameActivity withoutKey = Game.start();
		metaData.putString("com.evrivel.ue4.GameActivity.SwrveApiKey", "swrve-api-key");
		metaData.putInt("com.evrivel.ue4.GameActivity.SwrveAppID", 0);
		GameActivity withoutAppId = Game.start();

		for (GameActivity activity : new GameActivity[] { withoutKey, withoutAppId })
		{
			assertFalse(activity.VGImpl.isSwrveInitialized());
			// Turning Swrve off must not stop the other helpers from being built.
			assertNotNull(activity.VGImpl.GCM);
			assertNotNull(activity.VGImpl.http);
		}
	}

	@Test
	public void referrerSetsTheUserProperty()
	{
		ActivityController<GameActivity> controller = Game.start(Game.launchIntent());
		// The referrer arrives as a new intent on the already running activity, not through the
		// launch.
		controller.newIntent(new Intent().putExtra("referrer", "campaign_7"));

		assertTrue(Game.log("SwrveSDK").contains("userUpdate {swrve.referrer_id=campaign_7}"));
	}

	@Test
	public void pushPostsTheBigNotificationThatOpensTheGame() throws Exception
	{
		byte[] image;
		try (InputStream in = app.getResources().openRawResource(com.talbedor.metalfist.R.drawable.icon))
		{
			image = in.readAllBytes();
		}
		// Port 0 lets the system choose a free port on the loopback address. The real port is read
		// back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/banner.png", exchange ->
		{
			// Not an image type: the JVM's URL content handlers, unlike Android's, would turn it into an AWT image.
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, image.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(image);
			}
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png";
			// The payload has plain text, the "default" sound and a custom key, plus a rich part
			// in "_sw" with a title and an image URL.
			Notification notification = push(swrvePush("text", "Daily reward", "sound", "default", "custom_key", "reward_open",
				"_sw", "{\"title\":\"Rich title\",\"media\":{\"type\":\"image\",\"url\":\"" + url + "\"}}"));

			assertEquals("Rich title", shadowOf(notification).getContentTitle());
			assertEquals("Daily reward", shadowOf(notification).getContentText());
			// The small icon is the application's own icon.
			assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
			// A picture in the extras shows the image was downloaded and attached as the large
			// picture.
			assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
			// The sound value "default" resolves to the system notification sound URI.
			assertEquals(Uri.parse("content://settings/system/notification_sound"), notification.sound);

			// Opening it tells the game the push's custom key.
			Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
			ActivityController<GameActivity> controller = Game.start(Game.launchIntent());
			// The tap is delivered as a new intent to a running activity, which then reports the
			// push's custom_key to the game.
			controller.newIntent(opened);
			assertTrue(controller.get().VGImpl.swrveRemoteNotificationAppLaunched);
			assertTrue(Game.engine().contains("nativeSwrvePushNotificationReceived(reward_open)"));
		}
		finally
		{
			// Runs even when an assertion fails, so the server never outlives the test.
			server.stop(0);
		}
	}

	@Test
	public void pushTitleFallsBackFromThePushToTheRichPushToTheLabel() throws Exception
	{
		// Title precedence: the push's own "title", then the title inside "_sw", then the label
		// "Game". cancelAll runs between pushes because push returns the first notification.
		assertEquals("Own title", shadowOf(push(swrvePush("text", "a", "title", "Own title", "_sw", "{\"title\":\"Rich\"}"))).getContentTitle());
		manager.cancelAll();
		assertEquals("Rich", shadowOf(push(swrvePush("text", "b", "_sw", "{\"title\":\"Rich\"}"))).getContentTitle());
		manager.cancelAll();
		assertEquals("Game", shadowOf(push(swrvePush("text", "c"))).getContentTitle());
	}

	@Test
	public void pushWithoutTextPostsNothing() throws Exception
	{
		// A push that has a title but no text posts nothing, so the helper returns null.
		assertEquals(null, push(swrvePush("title", "No text")));
	}
}
