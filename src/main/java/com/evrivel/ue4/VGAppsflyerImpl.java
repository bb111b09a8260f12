/*
 * Sets up the AppsFlyer singleton for the game and passes its results to App.VGImpl. The
 * constructor sets the user id, currency and app id, then builds a conversion listener and
 * registers a purchase-validation listener, and only then calls init and startTracking. The
 * conversion handler reduces the attribution map to parallel key and value arrays, caches them in
 * fields and forwards them. getCachedConversionData can send them again later. Purchase events
 * record their transaction id before validation, and the validator callbacks report whatever id is
 * stored when they fire.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class VGAppsflyerImpl
{

    /**
     * Owning activity. Its VGImpl receives every conversion and validation result.
     */
    private GameActivity App = null;

    /**
     * Parallel arrays matched by index. They stay null until a branch of the conversion handler
     * sets them, so getCachedConversionData sends nulls if it is called before then.
     */
    String[] cachedConversionKeys;
    String[] cachedConversionValues;

    public VGAppsflyerImpl(GameActivity InApplicationActivity, String AppId, String DevKey, boolean UseSwrveWithAppsFlyer)
    {
        App = InApplicationActivity;
        if (UseSwrveWithAppsFlyer)
        {
            SharedPreferences prefs = App.getSharedPreferences("swrve_prefs", Context.MODE_PRIVATE);
            // If swrve_prefs has no "userId" entry, the literal default string is sent as the
            // customer user id.
            String SwrveUserId = prefs.getString("userId", "dummy");
            GameActivity.Log.debug("AppsFlyer: Using SwrveId: " + SwrveUserId);
            AppsFlyerLib.getInstance().setCustomerUserId(SwrveUserId);
        }
        AppsFlyerLib.getInstance().setCurrencyCode("USD"); //enforce USD
        AppsFlyerLib.getInstance().setAppId(AppId);
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener()
        {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData)
            {
                GameActivity.Log.debug("AppsFlyer: Got conversion data from server");
                for (String attrName : conversionData.keySet())
                {
                    GameActivity.Log.debug("AppsFlyer  attribute: " + attrName + " = " + conversionData.get(attrName));
                }
                // Three branches are tried in order. A "Non-organic" status with is_fb absent or
                // "false" gives a referrer_id. An is_fb of "true" gives the six ad fields, even
                // for a non-organic status. An "Organic" status gives a referrer_id of "Organic".
                // Any other map is only logged, and nothing is cached or sent.
                String af_status = conversionData.get("af_status");
                String is_fb = conversionData.get("is_fb");
                if (af_status != null && af_status.equals("Non-organic") && (is_fb == null || is_fb.equals("false")))
                {
                    //not all campaigns have 'agency' and 'campaign' fields, so we have to generate a referrer name according to what we have
                    String agency = conversionData.get("agency");
                    String campaign = conversionData.get("campaign");
                    String referrerName = "";
                    if (campaign != null)
                    {
                        // The text "null" counts as a missing agency. Agency "x" with campaign "y"
                        // gives "x.y". A missing agency gives "y". A missing campaign gives
                        // "Non-organic".
                        if (agency != null && !agency.isEmpty() && !agency.equals("null"))
                        {
                            referrerName = agency + "." + campaign;
                        } else
                        {
                            referrerName = campaign;
                        }
                    }
                    if (referrerName.isEmpty())
                    {
                        referrerName = "Non-organic";
                    }
                    String[] key = {"referrer_id"};
                    String[] value = {referrerName};
                    cachedConversionKeys = key;
                    cachedConversionValues = value;
                    App.VGImpl.AppsflyerConversationDataReceived(cachedConversionKeys, cachedConversionValues);
                } else if (is_fb != null && is_fb.equals("true"))
                {
                    //this is a facebook install event, we need to get the adset name here
                    String adgroup = conversionData.get("adgroup");
                    String adgroup_id = conversionData.get("adgroup_id");
                    String campaign_id = conversionData.get("campaign_id");
                    String adset = conversionData.get("adset");
                    String adset_id = conversionData.get("adset_id");
                    String ad_id = conversionData.get("ad_id");
                    // The six keys line up by index with the values below, and any missing field
                    // becomes the text "empty".
                    String[] keys = new String[6];
                    keys[0] = "is_fb.adgroup";
                    keys[1] = "is_fb.adgroup_id";
                    keys[2] = "is_fb.campaign_id";
                    keys[3] = "is_fb.adset";
                    keys[4] = "is_fb.adset_id";
                    keys[5] = "is_fb.ad_id";
                    String[] values = new String[6];
                    if (adgroup != null)
                        values[0] = adgroup;
                    else
                        values[0] = "empty";
                    if (adgroup_id != null)
                        values[1] = adgroup_id;
                    else
                        values[1] = "empty";
                    if (campaign_id != null)
                        values[2] = campaign_id;
                    else
                        values[2] = "empty";
                    if (adset != null)
                        values[3] = adset;
                    else
                        values[3] = "empty";
                    if (adset_id != null)
                        values[4] = adset_id;
                    else
                        values[4] = "empty";
                    if (ad_id != null)
                        values[5] = ad_id;
                    else
                        values[5] = "empty";
                    cachedConversionKeys = keys;
                    cachedConversionValues = values;
                    App.VGImpl.AppsflyerConversationDataReceived(cachedConversionKeys, cachedConversionValues);
                } else if (af_status != null && af_status.equals("Organic"))
                {
                    String[] key = {"referrer_id"};
                    String[] value = {"Organic"};
                    cachedConversionKeys = key;
                    cachedConversionValues = value;
                    App.VGImpl.AppsflyerConversationDataReceived(cachedConversionKeys, cachedConversionValues);
                }

            }

            @Override
            public void onInstallConversionFailure(String errorMessage)
            {
                GameActivity.Log.debug("AppsFlyer   error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData)
            {
                // App-open attribution is only logged and never changes the cached arrays.
                printMap(conversionData);
                GameActivity.Log.debug("AppsFlyer  onAppOpenAttribution : ");

            }

            @Override
            public void onAttributionFailure(String errorMessage)
            {
                GameActivity.Log.debug("AppsFlyer  error onAttributionFailure : " + errorMessage);
            }

            private void printMap(Map<String, String> map)
            {
                for (String key : map.keySet())
                {
                    GameActivity.Log.debug("AppsFlyer  printMap : " + key + "=" + map.get(key));
                }
            }
        };
        // Registered before init. ValidatedTransactionId is read only when a callback fires, so if
        // a second purchase arrives before the first result, both results report the newer id.
        AppsFlyerLib.getInstance().registerValidatorListener(App.getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener()
        {
            public void onValidateInApp()
            {
                GameActivity.Log.debug("AppsFlyer onValidateInApp");
                App.VGImpl.AppsflyerValidationSuccess(ValidatedTransactionId);
            }

            public void onValidateInAppFailure(String error)
            {
                GameActivity.Log.debug("AppsFlyer onValidateInAppFailure " + error);
                App.VGImpl.AppsflyerValidationFailure(ValidatedTransactionId);
            }
        });
        // init attaches the conversion listener, and startTracking then begins sessions with the
        // same DevKey.
        AppsFlyerLib.getInstance().init(DevKey, conversionDataListener, App.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(App.getApplication(), DevKey);
    }

    /**
     * Sends the last cached conversion arrays again without contacting AppsFlyer.
     */
    public void getCachedConversionData()
    {
        App.VGImpl.AppsflyerConversationDataReceived(cachedConversionKeys, cachedConversionValues);
    }


    //receives purchase events from the native side and sends them to AppsFlyer for validation;
    //the id of the last sent purchase is reported back with the validation result
    String ValidatedTransactionId = "";

    public void onPurchaseEvent(String transactionId, String publicKey, String purchaseData, String signature, String price, String currency)
    {
        // Overwritten on every purchase. The validator listener reports this value.
        ValidatedTransactionId = transactionId;
        HashMap<String, String> additionalParameters = new HashMap<String, String>();
        // The same price string is sent as both revenue and price, next to the currency.
        additionalParameters.put("af_revenue", price);
        additionalParameters.put("af_price", price);
        additionalParameters.put("af_currency", currency);
        //decode purchaseData from the base64 string
        byte[] decoded = Base64.decode(purchaseData.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
        // Stays empty if UTF-8 decoding throws IOException, and the empty string is still passed
        // to validation.
        String newPurchaseData = "";
        try
        {
            newPurchaseData = new String(decoded, "UTF-8");
        } catch (IOException e)
        {
            GameActivity.Log.debug("AppsFlyer IOException " + e.getMessage());
        }
        //send the event to appsflyer
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(App.getApplicationContext(), publicKey, signature, newPurchaseData, price, currency, additionalParameters);
    }

    /**
     * The event name is used both as the AppsFlyer event name and as its af_level value.
     */
    public void onLevelEvent(String eventName)
    {
        GameActivity.Log.debug("AppsFlyer onEvent eventName = " + eventName);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_level", eventName);
        AppsFlyerLib.getInstance().trackEvent(App.getApplicationContext(), eventName, eventValue);
    }

    /**
     * The raw map is passed to AppsFlyer unchanged, without its values being checked or copied.
     */
    public void onEventParams(String eventName, HashMap eventValues)
    {
        GameActivity.Log.debug("AppsFlyer onEvent onEventParams = " + eventName);
        AppsFlyerLib.getInstance().trackEvent(App.getApplicationContext(), eventName, eventValues);
    }


}
