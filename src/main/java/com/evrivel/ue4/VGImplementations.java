/*
 * Bridges the game activity's lifecycle to optional services and to native game code. The activity
 * forwards its callbacks here. onCreate reads settings from the manifest meta-data and builds each
 * service: the Swrve SDK only when it has an API key and a positive app ID, the GCM helper, the
 * facebook wrapper only when a manifest flag is set, the appsflyer wrapper only when a dev key
 * exists, and the HTTP helper. Network reachability is pushed to native code at start, on each
 * resume and on every connectivity change. Later lifecycle and forwarding calls skip any wrapper
 * that is still null, and the file also offers string persistence through object streams and a
 * blocking low-storage check.
 */
package com.evrivel.ue4;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.swrve.sdk.SwrveHelper;
import com.swrve.sdk.SwrveResourcesListener;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.SwrveCustomButtonListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class VGImplementations
{ 
	/**
	 * Codes passed as the first argument of nativeSwrveProcessAction, so native code can tell
	 * which Swrve listener fired.
	 */
	public class ESwrveActionType
	{
		public static final int SW_ACTION_REFRESH_RESOURCE_COMPLETE = 0;
		public static final int SW_ACTION_DEEP_LINK_ARRIVED = 1;
	}
    private Queue<Runnable> gameThreadQueue = new LinkedList<Runnable>();
    
    /**
     * Minimum free megabytes on external storage, read in onCreate. A value of zero or less,
     * including the -1 returned for a missing key, turns the check off.
     */
    private int MinSpaceRequired;
    private boolean swrveInitialized = false;
    /**
     * Holds the referrer from the last intent that carried a "referrer" extra; it is sent to Swrve
     * as the user property swrve.referrer_id.
     */
    private String SwrveReferrerId = "";
    private AlertDialog lowSpaceDialog;
    /**
     * Set by onNewIntent when a notification bundle has a non-empty "_p" value; nothing here
     * resets it.
     */
    public boolean swrveRemoteNotificationAppLaunched = false;
    /**
     * Keeps the custom_key of the last notification that had one, so a later notification without
     * it re-sends the old value.
     */
    public String swrveRemoteNotificationLaunchActivationEvent = "";
    private VGAppsflyerImpl appsflyer = null;
    public VGHTTP http = null;
    public VGFacebookImpl facebook;
    public GcmImpl GCM;
    
    private boolean isPaused = false;
    
    /** What onCreate registered for reachability changes, unregistered in onDestroy */
    private ConnectivityManager.NetworkCallback networkCallback;
    
    /**
     * Static, so the activity from the most recently built instance is shared by all instances.
     */
    static GameActivity gameActivity;
    
    public boolean isSwrveInitialized() { return swrveInitialized; }
    public boolean IsPaused() { return isPaused; }
    
    /**
     * Returns -1 both for a missing key and for a failed lookup, such as a null metaData bundle
     * making containsKey throw. A stored -1 therefore can't be told apart from either case.
     */
    public Integer getManifestKeyInt( String key )
    {
    	Integer value = -1;
    	try 
    	{ 
    		ApplicationInfo ai = gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
    		Bundle bundle = ai.metaData;
    		if ( !bundle.containsKey(key) )
    		{
    			GameActivity.Log.debug("No "+key+" ID found in the manifest");
    			value = -1;
    		}
    		else
    			value = bundle.getInt(key);
    	} 
    	catch (Exception ex) 
    	{ 
    		GameActivity.Log.debug("Error "+ex);
    	}
    	return value;
    }
    
    /**
     * Casting to Number accepts a meta-data value stored as either an int or a long. A non-numeric
     * value throws ClassCastException, which is caught and leaves -1.
     */
    public Long getManifestKeyLong( String key )
    {
    	Long value = -1L;
    	try 
    	{ 
    		ApplicationInfo ai = gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
    		Bundle bundle = ai.metaData;
    		if ( !bundle.containsKey(key) )
    		{
    			GameActivity.Log.debug("No "+key+" ID found in the manifest");
    			value = -1L;
    		}
    		else
    			value = ((Number) bundle.get(key)).longValue();
    	} 
    	catch (Exception ex) 
    	{ 
    		GameActivity.Log.debug("Error "+ex);
    	}
    	return value;
    }
    
    /**
     * Returns null when the key is missing or the lookup throws.
     */
    public String getManifestKey( String key )
    {
    	String value = null;
    	try 
    	{ 
    		ApplicationInfo ai = gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
    		Bundle bundle = ai.metaData;
    		if ( !bundle.containsKey(key) )
    		{
    			GameActivity.Log.debug("No "+key+" ID found in the manifest");
    		}
    		else
    			value = bundle.getString(key);
    	} 
    	catch (Exception ex) 
    	{ 
    		GameActivity.Log.debug("Error "+ex);
    	}
    	return value;
    }
    
    /**
     * Gives false for a missing key or any error, so optional features stay off unless they are
     * enabled explicitly.
     */
    public boolean getManifestKeyBoolean( String key)
    {
    	boolean value = false;
    	try 
    	{ 
    		ApplicationInfo ai = gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
    		Bundle bundle = ai.metaData;
    		if ( !bundle.containsKey(key) )
    		{
    			GameActivity.Log.debug("No "+key+" ID found in the manifest");
    		}
    		else
    			value = bundle.getBoolean(key);
    	} 
    	catch (Exception ex) 
    	{ 
    		GameActivity.Log.debug("Error "+ex);
    	}
    	return value;
    }
    
    /**
     * Only stores the activity. All service setup waits for onCreate.
     */
    public VGImplementations(GameActivity Activity) 
    {
    	gameActivity = Activity;
       	
    }
    
    /**
     * Swrve must be created before the referrer property is pushed. Reachability is reported once
     * before the listeners are registered, so native code has a value even if no change event ever
     * arrives.
     */
    public void onCreate(Bundle savedInstanceState)
    {
    	GameActivity.Log.debug("VGImpl onCreate");

    	String gcmSenderId = getManifestKey("com.evrivel.ue4.GameActivity.GCMSenderId");
    	String SwrveApiKey = getManifestKey("com.evrivel.ue4.GameActivity.SwrveApiKey");
    	int SwrveAppID = getManifestKeyInt("com.evrivel.ue4.GameActivity.SwrveAppID");
		MinSpaceRequired = getManifestKeyInt("com.evrivel.ue4.GameActivity.MinSpaceRequired");
    	
    	// A missing SwrveAppID reads as -1 and fails the > 0 test, so Swrve stays off and
    	// isSwrveInitialized() returns false.
    	if(SwrveApiKey != null && !SwrveApiKey.equals("") && SwrveAppID > 0)
    	{
    		SwrveConfig config = new SwrveConfig();
			config.setAutoDownloadCampaignsAndResources(true);
			config.setDefaultBackgroundColor(Color.argb(127, 0, 0, 0));
			config.setLoggingEnabled(gameActivity.SwrveEnableLogging);
			GameActivity.Log.debug("[SwrveSDK] Init " + Integer.toString(SwrveAppID) + " " + gcmSenderId);
			SwrveSDK.createInstance(gameActivity.getApplication(), SwrveAppID , SwrveApiKey, config);
			// Notification channels exist only on API 26 and later. The channel is set on the
			// config the SDK holds after createInstance.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			{
				// Notification channel
				NotificationChannel channel = new NotificationChannel("<notification-channel-id>", "<Notification-channel-description>", NotificationManager.IMPORTANCE_DEFAULT);
				SwrveSDK.getConfig().setDefaultNotificationChannel(channel);
			}

			// Register Swrve listeners.
			SwrveSDK.setCustomButtonListener(new SwrveCustomButtonListener(){
				public void onAction(String customAction)
				{
					gameActivity.nativeSwrveProcessAction( ESwrveActionType.SW_ACTION_DEEP_LINK_ARRIVED, customAction);
				}
			});

			// A finished resource refresh has no payload to pass, so the second argument is null.
			SwrveSDK.setResourcesListener(new SwrveResourcesListener() {
				public void onResourcesUpdated() {
					gameActivity.nativeSwrveProcessAction ( ESwrveActionType.SW_ACTION_REFRESH_RESOURCE_COMPLETE, null);
				}
			});

			swrveInitialized = true;
    	}
    	else
    	{
        	GameActivity.Log.debug("FAILED TO INIT SWRVE. NO DATA IN MANIFEST.");
    	}
		
		// Pushes a referrer that onNewIntent may have captured before onCreate ran.
		if(SwrveReferrerId != "")
		{
			gameActivity.SwrveUpdateUserProperty("swrve.referrer_id", SwrveReferrerId);
		}
    	
    	GCM = new GcmImpl(gameActivity);
    	

    	boolean IsFacebookEnabled = getManifestKeyBoolean("com.evrivel.ue4.GameActivity.IsFacebookEnabled");
    	if(IsFacebookEnabled)
    	{
        	facebook = new VGFacebookImpl(gameActivity, savedInstanceState);
    	}
    	
    	// We always get around of initial state once
    	onReachabilityChanged();
    	
    	// On API 21 and later a NetworkCallback with an empty NetworkRequest is used. Older
    	// versions use the CONNECTIVITY_CHANGE broadcast, which checks the active network again
    	// instead of reading the event.
    	if(gameActivity.ANDROID_BUILD_VERSION >= Build.VERSION_CODES.LOLLIPOP)
    	{
    		GameActivity.Log.debug("SETTING REACHABILITY CHANGE FOR SDK >= 21");
    		
    		ConnectivityManager cm = (ConnectivityManager)gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);	
        	// The callback is kept in networkCallback so onDestroy can unregister it. The receiver
        	// in the older-API branch keeps no such reference.
        	cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback = new ConnectivityManager.NetworkCallback() 
        	{
        	    @Override
        	    public void onAvailable(Network network) 
        	    {
        	    	GameActivity.Log.debug(" onReachabilityChanged true");
        	    	// Each network that becomes available or is lost is reported as it is, without
        	    	// checking the active network again.
        	    	gameActivity.nativeSetNetworkReachability(true);
        	    }

        	    @Override
        	    public void onLost(Network network) 
        	    {
        	    	GameActivity.Log.debug(" onReachabilityChanged false");
        	    	gameActivity.nativeSetNetworkReachability(false);
        	    }
        	});
    	}
    	else
    	{
    		GameActivity.Log.debug("SETTING REACHABILITY CHANGE FOR SDK < 21");
    		
			gameActivity.registerReceiver(new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					onReachabilityChanged();
				}
			}, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    	}
    	
    	String AppsFlyerDevKey = getManifestKey("com.evrivel.ue4.GameActivity.AppsFlyerDevKey");
    	boolean UseSwrveWithAppsFlyer = getManifestKeyBoolean("com.evrivel.ue4.GameActivity.UseSwrveWithAppsFlyer");
    	
    	// Without a non-empty dev key appsflyer stays null, and the Appsflyer* forwarders below do
    	// nothing.
    	if(AppsFlyerDevKey != null && !AppsFlyerDevKey.equals(""))
    	{
    		appsflyer = new VGAppsflyerImpl(gameActivity, gameActivity.getPackageName(), AppsFlyerDevKey, UseSwrveWithAppsFlyer);
    	}

    	// init HTTP
    	http = new VGHTTP(gameActivity);
    }
    
    public void onStart()
    {
    	if(facebook!=null)
    	{
    		facebook.onStart();
    	}
    }
    
    /**
     * Dismisses the low-space dialog so it does not stay on screen while the activity is paused,
     * then clears notifications from the bar.
     */
    public void onPause()
    {
    	// Low space dialog
		if(lowSpaceDialog != null && lowSpaceDialog.isShowing())
		{
			lowSpaceDialog.dismiss();
		}
    	if(GCM!=null)
    	{
    		GCM.RemoveNotificationsFromBar();
    	}
    	if(facebook!=null)
    	{
    		facebook.onPause();
    	}
    	isPaused=true;
    }
    
    /**
     * When the storage check fails, the facebook resume, the reset of isPaused and the
     * reachability report are all skipped. IsPaused() keeps returning true while the dialog blocks
     * the game.
     */
    public void onResume()
    {
    	boolean notEnoughSpace = CheckAvailableSpace();
    	if(!notEnoughSpace)
    	{
        	if(facebook!=null)
        	{
        		facebook.onResume();
        	}
        	isPaused=false;
        	
        	// We always get around of initial state once
        	onReachabilityChanged();
    	}
    }
    
    public void onStop()
    {
    	if(facebook!=null)
    	{
    		facebook.onStop();
    	}
    }
    
    /**
     * The network callback exists only if onCreate ran the API 21 branch.
     */
    public void onDestroy()
    {
    	if(facebook!=null)
    	{
    		facebook.onDestroy();
    	}
    	if(GCM!=null)
    	{
    		GCM.onDestroy();
    	}
    	if(networkCallback!=null)
    	{
    		((ConnectivityManager)gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
    	}
    }
    
    /**
     * Returns false when there is no facebook wrapper, telling the caller that the result was not
     * handled here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(facebook!=null)
    	{
    		return facebook.onActivityResult(requestCode, resultCode, data);
    	}
    	return false;
    }
    
	public void onSaveInstanceState(Bundle outState)
	{
		if (facebook != null) 
		{
			facebook.onSaveInstanceState(outState);
		}
	}
    
    /**
     * A referrer extra is stored and sent to Swrve. The meta-data lookup only matters when it
     * throws NameNotFoundException, which returns false before any notification handling. In every
     * other case the method returns true.
     */
    public boolean onNewIntent(Intent intent)
    {
    	if (intent.hasExtra("referrer")) 
    	{
    		try 
    		{
				if (gameActivity != null) 
				{
					gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
					SwrveReferrerId = intent.getStringExtra("referrer");
					gameActivity.SwrveUpdateUserProperty("swrve.referrer_id", SwrveReferrerId);
				}
			} 
    		catch (PackageManager.NameNotFoundException e) 
    		{
				return false;
			}
    	}
    	if (intent != null)
    	{
    		Bundle extras = intent.getExtras();
    		if (extras != null && !extras.isEmpty())
    		{
    			Bundle msg = extras.getBundle("notification");
    			if (msg != null)
    			{
    				// "_p" may hold any type, so it is turned into a string with toString. A
    				// non-empty value marks the app as launched from a push notification.
    				Object rawId = msg.get("_p");
    				String payloadString = rawId != null ? rawId.toString() : null;
    				if (rawId != null && !SwrveHelper.isNullOrEmpty(payloadString))
    				{
    					GameActivity.Log.debug("[VGImplementations] onNewIntent App Launched");
    					swrveRemoteNotificationAppLaunched = true;
    					// Without custom_key, the earlier event string is passed on; it starts out
    					// empty.
    					if(msg.containsKey("custom_key"))
    						swrveRemoteNotificationLaunchActivationEvent = msg.getString("custom_key");
    					gameActivity.nativeSwrvePushNotificationReceived(swrveRemoteNotificationLaunchActivationEvent);
    					GameActivity.Log.debug("[SwrveSDK] Received remote push payload: " + swrveRemoteNotificationLaunchActivationEvent);
    				}
    			}
    		}
    	}
    	
    	return true;
    }
    
	/**
	 * Returns true when space is short. The dialog's OK button closes the activity and exits the
	 * process. Example: with MinSpaceRequired 500 and 300 MB usable, 300 < 500, so the dialog is
	 * shown and true is returned.
	 */
	public boolean CheckAvailableSpace() 
	{
		if (MinSpaceRequired > 0) 
		{
			File path = Environment.getExternalStorageDirectory();
			// Integer division rounds down, so 1,572,864 bytes counts as 1 MB.
			long megAvailable = path.getUsableSpace() / (1024 * 1024);

			// Check if we have enough space to run.
			GameActivity activity = GameActivity.Get();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton("OK",	new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					gameActivity.finish();
					System.exit(0);
				}
			});
			builder.setMessage("NOT ENOUGH STORAGE SPACE. FREE UP MORE SPACE AND TRY AGAIN.").setTitle("NOT ENOUGH SPACE");
			lowSpaceDialog = builder.create();
			// A non-cancelable dialog can't be closed with the back key, so OK is the only way
			// out.
			lowSpaceDialog.setCancelable(false);

			if (megAvailable < MinSpaceRequired) 
			{
				// The runnable reads the field when it runs and shows the dialog on the UI thread.
				// The isShowing test stops the same dialog from being shown twice.
				GameActivity.Get().runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						if (!lowSpaceDialog.isShowing()) 
						{
							lowSpaceDialog.show();
						}
					}
				});

				return true;
			}
		}
		return false;
	}
    
    public void AppsflyerOnLevelEvent(String eventName)
    {
    	if(appsflyer != null)
    	{ 
    		appsflyer.onLevelEvent(eventName);
    	}
    }
    
    public void AppsflyerOnEventParams(String eventName, HashMap eventValues)
    {
    	if(appsflyer != null)
    	{ 
    		appsflyer.onEventParams(eventName, eventValues);
    	}
    }
    
    public void AppsflyerOnPurchaseEvent(String productId, String publicKey, String purchaseData, String signature, String price, String currency)
    {
    	if(appsflyer != null)
    	{ 
    		appsflyer.onPurchaseEvent(productId, publicKey, purchaseData, signature, price, currency);
    	}
    }
    
    public void AppsflyerGetCachedConversionData()
    {
    	if(appsflyer != null)
    	{ 
    		appsflyer.getCachedConversionData();
    	}
    }
    
    public void AppsflyerValidationSuccess(String transactionId)
    {
    	gameActivity.nativeAppsFlyerValidationSuccess(transactionId);
    }
    
    public void AppsflyerValidationFailure(String transactionId)
    {
    	gameActivity.nativeAppsFlyerValidationFailure(transactionId);
    }
    
    public void AppsflyerConversationDataReceived(String[] keys, String[] values)
    {
    	gameActivity.nativeAppsFlyerConversionDataReceived(keys, values);
    }
    
	/**
	 * The content is written as a serialized Java String, not plain text, so only an
	 * ObjectInputStream reader such as LoadPersistentFileString can read it back. An existing file
	 * is overwritten.
	 */
	public void SavePersistentFileWithString(String FilePath, String Content) throws IOException, SecurityException 
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try 
		{
			File myFile = new File(FilePath); 
			// FilePath needs a parent directory. getParent() returns null for a bare file name,
			// and new File(null) then throws NullPointerException.
			File myDirectory = new File(myFile.getParent());
			if(!myDirectory.exists())
			{
				myDirectory.mkdirs();
			}
			if(!myFile.exists())
			{
				myFile.createNewFile(); 
			}
			fos = new FileOutputStream(myFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(Content);
		}
		finally 
		{
			// Closing oos also closes the fos under it. fos is closed directly only when the
			// ObjectOutputStream constructor threw.
			if (oos != null)
				oos.close();
			else if (fos != null)
				fos.close();
		}
	}
	
	/**
	 * Returns "" when the file does not exist. Casting an object that is not a String throws
	 * ClassCastException.
	 */
	public String LoadPersistentFileString(String FilePath) throws IOException, SecurityException, ClassNotFoundException 
	{
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		String content = "";
		try 
		{
			File myFile = new File(FilePath); 
			if(myFile.exists())
			{
				fis = new FileInputStream(myFile);
				ois = new ObjectInputStream(fis);
				content = (String) ois.readObject();
			}
		}
		finally 
		{
			if (ois != null)
				ois.close();
			else if (fis != null)
				fis.close();
		}
		return content;
	}
    
	/**
	 * getActiveNetworkInfo returns null when no network is active, so that case reports false.
	 */
	public void onReachabilityChanged()
	{
	    ConnectivityManager cm =(ConnectivityManager) gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();

		boolean isConnected = (netInfo != null && netInfo.isConnected());
		
    	GameActivity.Log.debug(" onReachabilityChanged " + isConnected);
    	gameActivity.nativeSetNetworkReachability(isConnected);
	}
    
}
