package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evrivel.engine.ShadowGameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Plays Android's part for the start and the tests.
 */
public final class Game
{
	/** The GcmIntentService that the last started GameActivity binds */
	static GcmIntentService gcmService;

	private Game()
	{
	}

	/**
	 * Robolectric hands bindService a null binder unless one is registered: GcmImpl binds
	 * GcmIntentService, so its binder is registered first.
	 */
	static GcmIntentService registerGcmService()
	{
		Application app = RuntimeEnvironment.getApplication();
		GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GcmIntentService.class), service.onBind(null));
		gcmService = service;
		return service;
	}

	static Intent launchIntent()
	{
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Creates, starts and resumes GameActivity with the given intent. */
	static ActivityController<GameActivity> start(Intent intent)
	{
		registerGcmService();
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).create().start().resume();
		idle();
		return controller;
	}

	static GameActivity start()
	{
		return start(launchIntent()).get();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The calls that reached the engine stand-in, in order. */
	static List<String> engine()
	{
		return log(ShadowGameActivity.TAG);
	}

	static List<String> log(String tag)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/** Idles the main looper until the condition holds, for work on other threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Robolectric's clock stands still in this package, so the wait counts its own sleeps.
		for (int waited = 0; !condition.getAsBoolean(); waited += 20)
		{
			if (waited > 20000)
			{
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
	}
}
