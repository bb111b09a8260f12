/*
 * Creates the Swrve SDK instance when the application process starts, reading the app id and API
 * key from manifest meta-data. It configures automatic campaign downloads, a half-transparent
 * black background, disabled logging and, on Android 8 and above, a default notification channel.
 * Two helpers read meta-data values and turn lookup failures into default results.
 */
package com.evrivel.ue4;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;

public class MultiDexApplicationPush extends MultiDexApplication
{

	String LOG_TAG = "UE4";

    /**
     * Retrieves the data from the Android manifest.
     */
    public Integer getManifestKeyInt(String key)
    {
    	// Returns -1 when the key is absent or reading fails, for example when the application has
    	// no meta-data bundle.
    	Integer ptr = -1;
		try 
		{
		    ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
		    if (!bundle.containsKey(key))
		    {
		    	return -1;
		    }
			ptr = bundle.getInt(key);
		} 
		catch (Exception e) 
		{
		}
		return ptr;
    }
    
    /**
     * Retrieves the data from the Android manifest.
     */
    public String getManifestKey(String key)
    {
    	// Returns null when the key is absent or the lookup fails.
    	String ptr = null;
		try 
		{
		    ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
		    if (bundle.containsKey(key))
		    {
		    	ptr = bundle.getString(key);
		    }
		} 
		catch (Exception e) 
		{
		}
		return ptr;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.v(LOG_TAG, " MultiDexApplicationPush onCreate");
        
        // A failure in configuration or SDK creation is logged, and the application keeps starting
        // without Swrve.
        try
        {
            //do not change the name of tag SwrveApiKey
	        getManifestKey("com.evrivel.ue4.GameActivity.GCMSenderId");
	        String SwrveApiKey = getManifestKey("com.evrivel.ue4.GameActivity.SwrveApiKey");
	    
	        // A missing app id arrives here as -1 and is passed to the SDK unchanged.
	        int SwrveAppID = getManifestKeyInt("com.evrivel.ue4.GameActivity.SwrveAppID");
	    
	        SwrveConfig config = new SwrveConfig();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	        { 
	        	NotificationChannel channelMessage = new NotificationChannel("default", "Information Channel", NotificationManager.IMPORTANCE_DEFAULT);
	        	config.setDefaultNotificationChannel(channelMessage);

	        }    		
	    		
	        config.setAutoDownloadCampaignsAndResources(true);
	        // Alpha 127 of 255 gives black at about half opacity.
	        config.setDefaultBackgroundColor(Color.argb(127, 0, 0, 0));
	        config.setLoggingEnabled(false);
	    		
	        SwrveSDK.createInstance(this, SwrveAppID, SwrveApiKey, config);
	    }
	    catch(Exception exp)
	    {
	    	Log.e(LOG_TAG, "Could not initialize the Swrve SDK", exp);
	    }
    }	

}
