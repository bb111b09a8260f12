/*
 * Tests TapjoyImpl after TapjoyInit connects it: showing the offerwall, earning currency and
 * dismissing the content each reach the game through their native calls. A request with an empty
 * placement name, or one made before the SDK connects, reaches the game as TapjoyOfferwallFailed
 * with the SDK's message. Stopping and restarting the activity shows that onStart and onStop are
 * forwarded.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertTrue;

import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TapjoyImplTest
{
	@Test
	public void offerwallIsShownHiddenAndRewardsReachTheGame()
	{
		ActivityController<GameActivity> controller = Game.start(Game.launchIntent());
		GameActivity activity = controller.get();
		// TapjoyInit runs after the activity has started, so only the later stop and start in this
		// test reach Tapjoy.
		activity.TapjoyInit("tapjoy-sdk-key", "player-1");

		activity.Tapjoy.requestPlacement("offerwall");
		assertTrue(Game.engine().contains("TapjoyOfferwallShown()"));
		Tapjoy.earnCurrency("coins", 25);
		assertTrue(Game.engine().contains("TapjoyAddReward(25)"));
		Tapjoy.dismissContent();
		assertTrue(Game.engine().contains("TapjoyOfferwallHidden()"));

		// A request that fails reaches the game with its message.
		activity.Tapjoy.requestPlacement("");
		// An empty placement name fails with "No placement name".
		assertTrue(Game.engine().contains("TapjoyOfferwallFailed(No placement name)"));

		// The activity's start and stop reach Tapjoy.
		controller.pause().stop().start();
		assertTrue(Game.log("Tapjoy").contains("onActivityStop GameActivity"));
		assertTrue(Game.log("Tapjoy").contains("onActivityStart GameActivity"));
	}

	@Test
	public void requestBeforeAConnectFails()
	{
		GameActivity activity = Game.start();
		// Empty key and user id mean the SDK never finishes connecting, so the next request fails.
		activity.TapjoyInit("", "");

		activity.Tapjoy.requestPlacement("offerwall");

		assertTrue(Game.engine().contains("TapjoyOfferwallFailed(Tapjoy SDK must finish connecting before requesting content.)"));
	}
}
