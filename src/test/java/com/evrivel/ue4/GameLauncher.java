package com.evrivel.ue4;

import com.evrivel.engine.ShadowGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		Game.start();
		for (String line : Game.engine())
		{
			System.out.println(ShadowGameActivity.TAG + ": " + line);
		}
	}
}
