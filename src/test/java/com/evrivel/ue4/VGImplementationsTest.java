/*
 * Checks several parts of the game's Android layer under Robolectric: the SystemSpinner progress
 * dialog, persistent string files, the low-space dialog shown on resume, network reachability
 * reports to the engine, and manifest meta-data lookups. Each test starts GameActivity through
 * Game.start, and it runs the main looper with Game.idle before it reads the shadows.
 * resumeAfterPause writes MinSpaceRequired into the shadow package's meta-data before the activity
 * is created, then pauses and resumes it. freeMegabytes gives the free-space figure that the two
 * space tests set the requirement above and below.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VGImplementationsTest
{
	/**
	 * Prefix shared by every meta-data key the tests read or write.
	 */
	private static final String KEY = "com.evrivel.ue4.GameActivity.";

	@Test
	public void systemSpinnerShowsAProgressBarAtTheGivenPlaceUntilHidden()
	{
		GameActivity activity = Game.start();
		SystemSpinner spinner = new SystemSpinner(activity);
		// Before any Show, Init gives the screen centre (half the width and half the height) and a
		// size of 64.
		assertArrayEquals(new int[] { activity.GScreenWidth / 2, activity.GScreenHeight / 2, 64 }, spinner.Init());

		spinner.Show(300, 200, 64);
		Game.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(spinner.IsVisible() && dialog.isShowing());
		// The window sits half the size before the given point, so the spinner is centred on it:
		// 300 − 64/2 = 268 and 200 − 32 = 168.
		assertEquals(268, dialog.getWindow().getAttributes().x);
		assertEquals(168, dialog.getWindow().getAttributes().y);
		// The dialog's own view is the first child of its content frame.
		View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof ProgressBar);
		assertEquals(64, content.getLayoutParams().width);

		spinner.Hide();
		Game.idle();
		assertFalse(spinner.IsVisible() || dialog.isShowing());
	}

	@Test
	public void persistentFileGivesBackTheSavedStringAndMissingGivesEmpty() throws Exception
	{
		VGImplementations impl = Game.start().VGImpl;
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Saved/Slot1/profile.sav").getPath();

		impl.SavePersistentFileWithString(path, "first");
		// The second save replaces the first, so only its text loads back, line break included.
		impl.SavePersistentFileWithString(path, "level=3\nscore=1200");
		assertEquals("level=3\nscore=1200", impl.LoadPersistentFileString(path));
		// A file that was never saved loads as an empty string, not null.
		assertEquals("", impl.LoadPersistentFileString(path + ".missing"));
	}

	@Test
	public void lowSpaceShowsTheDialogAndKeepsTheGamePaused() throws Exception
	{
		// Asks for twice the free megabytes plus one, which is always more than is free; with 500
		// free that is 1001.
		ActivityController<GameActivity> game = resumeAfterPause(freeMegabytes() * 2 + 1);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("NOT ENOUGH SPACE", shadowOf(dialog).getTitle());
		assertTrue(game.get().VGImpl.IsPaused());
	}

	@Test
	public void enoughSpaceResumesTheGame() throws Exception
	{
		// Asks for half the free megabytes, so with 500 free, 250 are required and the check
		// passes.
		ActivityController<GameActivity> game = resumeAfterPause(freeMegabytes() / 2);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(game.get().VGImpl.IsPaused());
	}

	@Test
	public void reachabilityReachesTheGameOnCreateResumeAndNetworkChanges()
	{
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// No active network while the game starts, so the reports made during start are false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ActivityController<GameActivity> game = Game.start(Game.launchIntent());

		// A connected Wi-Fi network is set before the pause and resume, so the resume reports
		// true.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		game.pause().resume();
		Network network = ShadowNetwork.newInstance(1);
		// Each registered callback loses the network and then gets it back, and each call is
		// expected to report once.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
		{
			callback.onLost(network);
			callback.onAvailable(network);
		}
		String call = "nativeSetNetworkReachability";
		// Both false entries were logged before Wi-Fi was set, so they come from starting the
		// game. The true, false and true that follow match the resume and the one lost and
		// available pair, so a second registered callback would add entries and fail the check.
		assertEquals(Arrays.asList(call + "(false)", call + "(false)", call + "(true)", call + "(false)", call + "(true)"), Game.engine().stream().filter(line -> line.startsWith(call)).collect(Collectors.toList()));
	}

	@Test
	public void manifestKeysGiveTheManifestValuesOrDefaults()
	{
		VGImplementations impl = Game.start().VGImpl;

		assertEquals("gcm-sender-id", impl.getManifestKey(KEY + "GCMSenderId"));
		// Values come from the test manifest's meta-data, read as String, Integer, Long and
		// boolean.
		assertEquals(Integer.valueOf(10), impl.getManifestKeyInt(KEY + "MinSpaceRequired"));
		assertEquals(Long.valueOf(1234), impl.getManifestKeyLong(KEY + "SwrveAppID"));
		assertTrue(impl.getManifestKeyBoolean(KEY + "IsFacebookEnabled"));

		assertNull(impl.getManifestKey(KEY + "Missing"));
		// A missing key gives null for a string, −1 for the numbers and false for a boolean.
		assertEquals(Integer.valueOf(-1), impl.getManifestKeyInt(KEY + "Missing"));
		assertEquals(Long.valueOf(-1), impl.getManifestKeyLong(KEY + "Missing"));
		assertFalse(impl.getManifestKeyBoolean(KEY + "Missing"));
	}

	private static int freeMegabytes()
	{
		// Integer division turns bytes into whole megabytes; 5,368,709,120 bytes give 5120.
		return (int) (Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024));
	}

	/** Starts the game with MinSpaceRequired set, then pauses and resumes it. */
	private static ActivityController<GameActivity> resumeAfterPause(int minSpaceRequired) throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		PackageManager packageManager = application.getPackageManager();
		// The shadow's package info is changed in place before the activity exists, so the
		// activity reads the new value when it starts.
		shadowOf(packageManager).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData.putInt(KEY + "MinSpaceRequired", minSpaceRequired);
		// Confirms that the package manager now hands the new value back.
		assertEquals(minSpaceRequired, packageManager.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(KEY + "MinSpaceRequired"));
		ActivityController<GameActivity> game = Game.start(Game.launchIntent());
		// The pause and resume run the space check, and idle lets any dialog that was posted
		// appear.
		game.pause().resume();
		Game.idle();
		return game;
	}
}
