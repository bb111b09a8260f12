/*
 * Tests how VGImpl passes AppsFlyer data to the game. Conversion data set on the AppsFlyerLib
 * singleton before a start reaches nativeAppsFlyerConversionDataReceived as parallel key and value
 * lists. Purchase validation reports success or failure with the transaction id, and events and
 * the customer user id appear in the AppsFlyer log. Because the singleton keeps its state, @After
 * restores organic data and a failing validation result for the next test.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VGAppsflyerImplTest
{
	@After
	public void organicAndUnpaidAgain()
	{
		AppsFlyerLib.getInstance().setConversionData(Collections.singletonMap("af_status", "Organic"));
		AppsFlyerLib.getInstance().setPurchaseValidationResult(false);
	}

	/** Starts the game with the install's conversion data and gives what reached the game. */
	private static String conversion(String... keysAndValues)
	{
		Map<String, String> data = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Must be set before Game.start, because the conversion data is delivered while the game
		// starts.
		AppsFlyerLib.getInstance().setConversionData(data);
		Game.start();
		List<String> engine = Game.engine();
		// Several calls in one test share the same engine log, so only the conversion lines are
		// kept and the newest one is returned.
		engine.removeIf(line -> !line.startsWith("nativeAppsFlyerConversionDataReceived"));
		return engine.isEmpty() ? null : engine.get(engine.size() - 1);
	}

	@Test
	public void organicInstallReachesTheGameAndIsSentAgainFromTheCache()
	{
		GameActivity activity = Game.start();
		// Asking for the cached data sends the same conversion again, so the organic line appears
		// twice.
		activity.VGImpl.AppsflyerGetCachedConversionData();

		List<String> engine = Game.engine();
		engine.removeIf(line -> !line.equals("nativeAppsFlyerConversionDataReceived([referrer_id], [Organic])"));
		assertEquals(2, engine.size());
	}

	@Test
	public void appsFlyerGetsSwrvesUserIdThatStaysAcrossStarts()
	{
		GameActivity activity = Game.start();
		// "dummy" is a default that is never stored, so it reveals whether Swrve saved a user id.
		String userId = activity.getSharedPreferences("swrve_prefs", Context.MODE_PRIVATE).getString("userId", "dummy");
		Game.start();

		List<String> ids = Game.log("AppsFlyer");
		ids.removeIf(line -> !line.startsWith("setCustomerUserId"));
		// Both starts send AppsFlyer the same id, which shows it is read back rather than created
		// again.
		assertEquals(Collections.nCopies(2, "setCustomerUserId " + userId), ids);
		assertFalse(userId.equals("dummy"));
	}

	@Test
	public void nonOrganicInstallIsNamedAfterItsAgencyAndCampaign()
	{
		// The agency and campaign are joined with a dot. When agency is the string "null", only
		// the campaign is used. When both are absent, the af_status value "Non-organic" is used.
		assertEquals("nativeAppsFlyerConversionDataReceived([referrer_id], [agency.spring])",
			conversion("af_status", "Non-organic", "agency", "agency", "campaign", "spring"));
		assertEquals("nativeAppsFlyerConversionDataReceived([referrer_id], [spring])",
			conversion("af_status", "Non-organic", "agency", "null", "campaign", "spring", "is_fb", "false"));
		assertEquals("nativeAppsFlyerConversionDataReceived([referrer_id], [Non-organic])",
			conversion("af_status", "Non-organic"));
	}

	@Test
	public void facebookInstallGivesItsAdFields()
	{
		// A Facebook install sends six fixed keys with an "is_fb." prefix, and any value missing
		// from the data becomes "empty". Here campaign_id and adset_id are absent.
		assertEquals("nativeAppsFlyerConversionDataReceived([is_fb.adgroup, is_fb.adgroup_id, is_fb.campaign_id, is_fb.adset, is_fb.adset_id, is_fb.ad_id], "
			+ "[group, 11, empty, set, empty, 42])",
			conversion("af_status", "Non-organic", "is_fb", "true", "adgroup", "group", "adgroup_id", "11", "adset", "set", "ad_id", "42"));
	}

	@Test
	public void purchaseValidationTellsTheGame()
	{
		GameActivity activity = Game.start();
		// The purchase data is Base64-encoded JSON. The AppsFlyer log shows it decoded, followed
		// by the price and currency.
		String purchaseData = Base64.encodeToString("{\"orderId\":\"GPA.1\"}".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

		activity.VGImpl.AppsflyerOnPurchaseEvent("tx-1", "public-key", purchaseData, "signature", "0.99", "EUR");
		// Validation fails by default, so the first purchase reports failure with its transaction
		// id.
		assertTrue(Game.engine().contains("nativeAppsFlyerValidationFailure(tx-1)"));
		assertTrue(Game.log("AppsFlyer").stream().anyMatch(line -> line.startsWith("validateAndTrackInAppPurchase {\"orderId\":\"GPA.1\"} 0.99 EUR")));

		AppsFlyerLib.getInstance().setPurchaseValidationResult(true);
		activity.VGImpl.AppsflyerOnPurchaseEvent("tx-2", "public-key", purchaseData, "signature", "0.99", "EUR");
		assertTrue(Game.engine().contains("nativeAppsFlyerValidationSuccess(tx-2)"));
	}

	@Test
	public void eventsReachAppsFlyerWithTheirValues()
	{
		GameActivity activity = Game.start();
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("af_score", 300);

		// A level event is tracked under the level name with af_level set to that same name.
		activity.VGImpl.AppsflyerOnLevelEvent("level_5");
		activity.VGImpl.AppsflyerOnEventParams("boss_defeated", values);

		assertTrue(Game.log("AppsFlyer").contains("trackEvent level_5 {af_level=level_5}"));
		assertTrue(Game.log("AppsFlyer").contains("trackEvent boss_defeated {af_score=300}"));
	}
}
