package com.evrivel.ue4;

import com.evrivel.engine.ShadowGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric, which plays Android, and prints what reached the engine
 * stand-in. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher
{
	@Test
	public void start()
	{
		Game.registerGcmService();
		Robolectric.buildActivity(GameActivity.class, Game.launchIntent()).create().start().resume();
		Game.idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowGameActivity.TAG))
		{
			System.out.println(item.tag + ": " + item.msg);
		}
	}
}
