/*
 * Tests GcmImpl's push registration, push messages and local notifications. Registration results
 * arrive on another thread, so the tests poll the engine log until they appear. Pushes travel as a
 * broadcast to GcmBroadcastReceiver, whose started service intent is then handed to the bound
 * GcmIntentService. Local notifications are triggered by firing alarms through ShadowAlarmManager.
 * The tests inspect the NotificationManager and launch intents, and change the package meta-data
 * and shared preferences before the game starts.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmImplTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private String registered() throws InterruptedException
	{
		// Waits up to about 20 seconds, then fails with "timed out".
		Game.waitFor(() -> Game.engine().stream().anyMatch(line -> line.startsWith("OnNativeGCMRegistered")));
		// Takes the first match, so a repeated report from a second Register does not change the
		// value.
		return Game.engine().stream().filter(line -> line.startsWith("OnNativeGCMRegistered")).findFirst().get();
	}

	@Test
	public void registersWithTheManifestSenderAndUnregisters() throws Exception
	{
		GcmImpl gcm = Game.start().VGImpl.GCM;

		gcm.Register();
		String first = registered();
		// The id must start with the text that follows from the manifest's sender id.
		assertTrue(first, first.startsWith("OnNativeGCMRegistered(true, gcm-sender-id:"));
		assertTrue(gcm.IsRegistered());

		// A second Register tells the stored id at once.
		gcm.Register();
		List<String> engine = Game.engine();
		// The newest engine line already equals the first report, which shows that a second
		// Register answers from the stored id without a round trip.
		assertEquals(first, engine.get(engine.size() - 1));

		gcm.UnRegister();
		// Unregistering finishes on another thread, so the test waits for IsRegistered to become
		// false.
		Game.waitFor(() -> !gcm.IsRegistered());
	}

	@Test
	public void registersAgainWhenTheStoredIdIsForAnOlderVersion() throws Exception
	{
		// Stores "old-id" under appVersion 0. The test expects a fresh "gcm-sender-id:" id rather
		// than the stored one, so an id saved for a different version is not reused.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
			.putString(GcmImpl.GCM_PROPERTY_REG_ID, "old-id").putInt("appVersion", 0).commit();
		GcmImpl gcm = Game.start().VGImpl.GCM;

		gcm.Register();
		String line = registered();
		assertTrue(line, line.startsWith("OnNativeGCMRegistered(true, gcm-sender-id:"));
	}

	@Test
	public void failsWithoutASenderId() throws Exception
	{
		// Removes the sender id from the package's meta-data before the game starts, which makes
		// the sender lookup fail.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
			.applicationInfo.metaData.remove("com.evrivel.ue4.GameActivity.GCMSenderId");
		GcmImpl gcm = Game.start().VGImpl.GCM;

		gcm.Register();
		// Failure is reported as false with an empty id.
		assertEquals("OnNativeGCMRegistered(false, )", registered());
		assertFalse(gcm.IsRegistered());
	}

	/** Sends a push broadcast and hands what GcmBroadcastReceiver started to the bound service. */
	private void push(String notif)
	{
		// The JSON payload is carried in the "notif" extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notif", notif));
		Game.idle();
		Intent started;
		// Drains every started service intent but passes on only the RECEIVE ones. Calling
		// onHandleIntent directly handles the push synchronously on this thread.
		while ((started = shadowOf(app).getNextStartedService()) != null)
		{
			if ("com.google.android.c2dm.intent.RECEIVE".equals(started.getAction()))
			{
				Game.gcmService.onHandleIntent(started);
			}
		}
	}

	@Test
	public void postsAPushMessageAndTellsTheGame()
	{
		Game.start();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		push("{\"alert\":{\"body\":\"Hi\"},\"badge\":\"3\"}");

		// The push is posted under id 3, the same number as its badge.
		Notification notification = shadowOf(manager).getNotification(3);
		assertEquals("Hi", shadowOf(notification).getContentText());
		// The small icon is looked up by the resource name drawable/icon_notification.
		int icon = app.getResources().getIdentifier("drawable/icon_notification", null, app.getPackageName());
		assertEquals(icon, notification.getSmallIcon().getResId());
		assertTrue(Game.engine().contains("OnGCMNotificationReceived(3, Hi)"));

		// Opened from the notification, the game sees the badge and the data.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		// Starting a new activity with the notification's saved intent simulates the user tapping
		// the notification.
		GcmImpl launched = Game.start(opened).get().VGImpl.GCM;
		assertTrue(launched.WasAppLaunchedByNotification());
		assertEquals(3, launched.GetLaunchNotificationData().Badge);
		assertEquals("Hi", launched.GetLaunchNotificationData().Data);
	}

	@Test
	public void postsNothingWithoutAnAlertOrABody()
	{
		GcmImpl gcm = Game.start().VGImpl.GCM;
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		push("{\"badge\":\"1\"}");
		// Two bad payloads: one has no alert, and the other has an alert without a body. Neither
		// posts a notification or leaves launch data behind.
		push("{\"alert\":{},\"badge\":\"2\"}");

		assertEquals(0, shadowOf(manager).size());
		assertFalse(gcm.WasAppLaunchedByNotification());
		assertNull(gcm.GetLaunchNotificationData());
	}

	@Test
	public void schedulesLocalNotificationsThatStackInTheirGroup()
	{
		GameActivity activity = Game.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Two notifications with different delays schedule two separate alarms.
		activity.VGImpl.GCM.ScheduleLocalNotification("Come back", 60);
		activity.VGImpl.GCM.ScheduleLocalNotification("Energy full", 120);
		assertEquals(2, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		Game.idle();

		Notification first = shadowOf(manager).getNotification(1);
		assertEquals("Come back", shadowOf(first).getContentText());
		assertEquals("game_channel", first.getChannelId());
		assertEquals("group_game_info", first.getGroup());
		// A single notification in the group has no summary yet.
		assertEquals(1, shadowOf(manager).size());

		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		Game.idle();
		// After the second alarm there are three notifications: the two local ones plus a group
		// summary under tag group_game_info and id 0.
		assertEquals(3, shadowOf(manager).size());
		assertTrue((shadowOf(manager).getNotification("group_game_info", 0).flags & Notification.FLAG_GROUP_SUMMARY) != 0);

		activity.VGImpl.GCM.ScheduleLocalNotification("Later", 300);
		activity.VGImpl.GCM.CancelAllScheduledLocalNotifications();
		// Cancelling removes every pending alarm, including "Later", which was scheduled just
		// before.
		assertEquals(0, alarms.getScheduledAlarms().size());

		// Pausing the game clears the bar.
		Game.start(Game.launchIntent()).pause();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void eachNotificationOpensTheGameWithItsOwnData() throws Exception
	{
		GameActivity activity = Game.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		activity.VGImpl.GCM.ScheduleLocalNotification("Come back", 60);
		activity.VGImpl.GCM.ScheduleLocalNotification("Energy full", 120);
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		Game.idle();
		push("{\"alert\":{\"body\":\"Hi\"},\"badge\":\"3\"}");
		push("{\"alert\":{\"body\":\"Bye\"},\"badge\":\"4\"}");

		// The array index is the notification id. Ids 1 and 2 are the local notifications and ids
		// 3 and 4 are the pushes; index 0 is unused.
		String[] data = {null, "Come back", "Energy full", "Hi", "Bye"};
		for (int id = 1; id < data.length; id++)
		{
			PendingIntent opens = shadowOf(manager).getNotification(id).contentIntent;
			// Each notification's own text must be in its GCM_NOTIF_DATA extra, so no two
			// notifications share one launch intent.
			assertEquals(data[id], shadowOf(opens).getSavedIntent().getStringExtra(GcmImpl.GCM_NOTIF_DATA));
			// Throws if tapping an earlier notification used this one up.
			opens.send();
		}
	}
}
