/*
 * Bridges the Tapjoy SDK to the game's GameActivity. The constructor starts the SDK connection.
 * Only a successful connect registers the earned-currency and video listeners, which pass rewards
 * to the activity. requestPlacement builds a placement whose listener shows content once it is
 * ready and reports failure, shown and hidden states back to the activity. After a video completes
 * or content is dismissed, the class asks for the currency balance and receives the answer itself
 * as the balance listener. onStart and onStop pass the activity's lifecycle on to the SDK.
 */
package com.evrivel.ue4;

import android.content.Intent;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyImpl implements TJGetCurrencyBalanceListener
{
	/**
	 * Set once in the constructor, and every callback below forwards to it.
	 */
	private GameActivity App = null;
	private boolean enableLogs = false;
	/**
	 * Replaced on each requestPlacement call, so only the latest placement stays referenced here.
	 */
	private TJPlacement offerwallPlacement;

	public TapjoyImpl(GameActivity InApplicationActivity,String TapjoySDKKey,String UserId)
	{
		App = InApplicationActivity;
	    GameActivity.Log.debug("tapjoy TapjoyImpl  ");
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
		
		Tapjoy.connect(App.getApplicationContext(), TapjoySDKKey, connectFlags,
		new TJConnectListener() {
			@Override
			public void onConnectSuccess() {
				TapjoyImpl.this.onConnectSuccess();
			}

			@Override
			public void onConnectFailure() {
				onConnectFail();
			}
		});
		// An empty UserId skips setUserID, while a null UserId throws a NullPointerException at
		// compareTo.
		if(UserId.compareTo("")!=0)
		Tapjoy.setUserID(UserId); 
	}
	
	public void EnableDebug()
	{
		enableLogs=true;
		Tapjoy.setDebugEnabled(true);
	}
	public void onConnectSuccess() {
		Log("tapjoy onConnectSuccess  ");
		
		// These listeners are registered only here, after a successful connect, so a failed
		// connect leaves earned currency unforwarded.
		Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
			@Override
			public void onEarnedCurrency(String currencyName, int amount) {
				Log("Tapjoy on Earned Currency  tapjoy "+amount);
				// The amount is passed on as is, and currencyName is ignored.
				App.TapjoyAddReward(amount);														  
			}
		 });
		
		Tapjoy.setVideoListener(new TJVideoListener() {
			@Override
			public void onVideoStart() {
				Log("Tapjoy  on Video Start tapjoy");	
			}

			@Override
			public void onVideoError(int statusCode) {
				Log("Tapjoy  on Video Error tapjoy"+statusCode);	
			}

			@Override
			public void onVideoComplete() {
				Log("Tapjoy  on  VideoComplete");	
				// The balance answer arrives at onGetCurrencyBalanceResponse, which only logs it.
				Tapjoy.getCurrencyBalance(TapjoyImpl.this);
			}
		});
	}

	public void onConnectFail() {
		Log("Tapjoy connect call failed ");
	}

	public void requestPlacement(String placement) {
		Log("tapjoy requestPlacement  "+placement);
		Log(" TapjoyImpl requestPlacement: " + placement);
		offerwallPlacement = new TJPlacement(App.getApplicationContext(),placement,new TJPlacementListener() {
				@Override
				public void onRequestSuccess(TJPlacement placement) {
					Log("Tapjoy onRequestSuccess  ");
				}

				@Override
				public void onRequestFailure(TJPlacement placement,TJError error) {
					Log("Tapjoy onRequestFailure  "+error.message);
					App.TapjoyOfferwallFailed(error.message);
				}

				@Override
				public void onContentReady(TJPlacement placement) {
					// Readiness is checked again, and if content is missing the activity gets "No
					// content" instead of a display.
					if (placement.isContentReady()) 
					{
						placement.showContent();
					}
					else
					{
						App.TapjoyOfferwallFailed("No content");
					}
				}

				@Override
				public void onContentShow(TJPlacement placement) {
					App.TapjoyOfferwallShown();						
					Log("Tapjoy onContentShow for placement " + placement.getName());
				}

				@Override
				public void onContentDismiss(TJPlacement placement) {
					App.TapjoyOfferwallHidden();
					Log("Tapjoy onContentDismiss for placement " + placement.getName());
					Tapjoy.getCurrencyBalance(TapjoyImpl.this);
				}

				@Override
				public void onPurchaseRequest(TJPlacement placement,TJActionRequest request,String productId) {
				    // request.completed() runs right after startActivity, so the SDK is told the
				    // action is done without waiting for any result.
				    Intent myIntent = new Intent(App.getApplicationContext(),TapjoyImpl.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					App.startActivity(myIntent);
				    request.completed();
				}

				@Override
				public void onRewardRequest(TJPlacement placement,TJActionRequest request, String itemId, int quantity) {
				    Intent myIntent = new Intent(App.getApplicationContext(), TapjoyImpl.class);
				    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    App.startActivity(myIntent);
				    request.completed();
				}
			}
		);
		// A placement is created and stored even when the SDK is not connected, but content is
		// requested only while it is connected, and otherwise the failure goes to the activity.
		if (Tapjoy.isConnected()) 
		{ 
			offerwallPlacement.requestContent();
		} 
		else 
		{
			Log("Tapjoy SDK must finish connecting before requesting content.");
			App.TapjoyOfferwallFailed("Tapjoy SDK must finish connecting before requesting content.");
		}
	}

	public void onGetCurrencyBalanceResponse(String currencyName, int balance)
    {
		Log("Tapjoy "+ balance + " " + currencyName);
    }
	public void onGetCurrencyBalanceResponseFailure(String error)
    {
		Log("Tapjoy getCurrencyBalance error: " + error);
    }
	private void Log(String message)
	{
		if(enableLogs)
			GameActivity.Log.debug(message);
	}
	
	   public void onStart()
	    {
	    	// These should be called from the matching GameActivity lifecycle callbacks.
	    	Tapjoy.onActivityStart(App);
	    }
	    public void onStop()
	    {
	    	Tapjoy.onActivityStop(App);
	    }
	
}
