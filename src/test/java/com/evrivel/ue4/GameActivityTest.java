/*
 * Starts the game once through Game.start and checks the setup done in onCreate: Get() returns the
 * new activity, VGImpl has built its GCM, Facebook and HTTP helpers, the screen width was read,
 * and the engine was told the network is reachable.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	@Test
	public void startsAndTellsTheGameTheNetworkState()
	{
		GameActivity activity = Game.start();

		assertEquals(activity, GameActivity.Get());
		assertNotNull(activity.VGImpl.GCM);
		assertNotNull(activity.VGImpl.facebook);
		assertNotNull(activity.VGImpl.http);
		assertTrue(activity.GScreenWidth > 0);
		// Reachability is reported during startup, because Game.start idles the main looper before
		// it returns.
		assertTrue(Game.engine().contains("nativeSetNetworkReachability(true)"));
	}
}
