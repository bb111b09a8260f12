package com.evrivel.ue4;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Calendar;

/**
 * Implementation class to interface with Google Cloud Messaging.
 * 
 */
public class GcmImpl
{
	/** Saved preferences property holding the registration id */
	public static final String GCM_PROPERTY_REG_ID = "registration_id";
	
	/** Saved preferences property to determine if the app version has changed */
	private static final String GCM_PROPERTY_APP_VERSION = "appVersion";

	/** Check for valid play services version intent request code */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/** Bundle field for app launched by notification */
	public static final String ACTIVITY_LAUNCH_FROM_NOTIF = "ActivityLaunchedFromNotification";
	
	/** Bundle field for notification badge */
	public static final String GCM_NOTIF_BADGE = "GcmNotifBadge";
	
	/** Intent extra for notification data */
	public static final String GCM_NOTIF_DATA = "GcmNotifData";
	
	/** Instance of the GoogleCloudMessaging class */
	private GoogleCloudMessaging mGCM = null;

	/** Instance of the Gcm service class */
	private GcmIntentService mGCMService = null;

	/** Stored notification data for launching the app from a notification */
	private GcmNotifData GCMAppStartNotif = null;

	/** GameActivity used to interact with the Android framework */
	private GameActivity mActivity;
	
	/** Handler used to run thread safe code */
	public Handler handler = null;
	
	/** ServiceConnection instance to manage the GcmIntentService */
	public ServiceConnection SConnection = null;
	
	/** Maximum amount of local push notifications */
	private static final int LOCAL_NOTIFICATION_ID_MAX = 50;
	
	/** Current local notification ID */
	private int LocalNotificationID;
	
	/** Shared preferences of the app */
	static private SharedPreferences mPrefs = null;
	
	/**
	 * Constructor for the GcmImpl class
	 * 
	 * @param mainActivity The current Android framework GameActivity
	 */
	GcmImpl(GameActivity mainActivity)
	{
		// Launch extras are read before binding, so GetLaunchNotificationData is already set when
		// the constructor returns. GcmIntentService and GcmTimeAlarm put these keys on their
		// content intents.
		mActivity = mainActivity;
		// Check if the app was launched from a notification
		Intent intent = mActivity.getIntent( );
		if (intent != null)
		{
			Bundle extras = intent.getExtras( );
			if (extras != null)
			{
				if (extras.containsKey(ACTIVITY_LAUNCH_FROM_NOTIF))
				{
					GCMAppStartNotif = new GcmNotifData( );
					// getInt yields 0 and getString null when the badge or data extra is missing;
					// GcmTimeAlarm always sends badge 0.
					GCMAppStartNotif.Badge = extras.getInt(GCM_NOTIF_BADGE);
					GCMAppStartNotif.Data = extras.getString(GCM_NOTIF_DATA);
					
				}
			}
		}
		
		// Bind the GcmIntentService to this class
		if (SConnection == null)
		{
			SConnection = new ServiceConnection( )
			{
				// The cast to LocalBinder only holds for a service running in this process.
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					// Retrieve the service from the binder
					mGCMService = ((GcmIntentService.LocalBinder) service).getService( );

					// Register the GCM implementation to the service
					mGCMService.registerNotificationReceiver(mActivity);
				}

				// Called only when the service's process is lost, not on unbindService, so
				// onDestroy unregisters the receiver itself.
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					// Disconnect the GameActivity class from the service
					mGCMService.unregisterNotificationReceiver( );
				}
			};
			
			// The started intent has no extras, so onHandleIntent posts nothing for it;
			// BIND_AUTO_CREATE creates the service if the start has not done so yet.
			mActivity.startService(new Intent(mActivity, GcmIntentService.class));
			mActivity.bindService(new Intent(mActivity, GcmIntentService.class), SConnection, Context.BIND_AUTO_CREATE);


		}
		
		// Bound to the Looper of the thread running this constructor; Register and UnRegister post
		// their work to it.
		handler = new Handler( );
		// mPrefs is static and shared by every instance; the other accessors reload it if it is
		// null.
		mPrefs = mActivity.getApplicationContext().getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns notification data if the app was launched from a notification
	 * 
	 * @return The notification data
	 */
	public GcmNotifData GetLaunchNotificationData( )
	{
		// Null unless the launching intent carried ACTIVITY_LAUNCH_FROM_NOTIF.
		return GCMAppStartNotif;
	}

	/**
	 * Removes the app notifications from the alert bar
	 * 
	 */
	public void RemoveNotificationsFromBar( )
	{
		// Get an instance to the notification manager
		NotificationManager nMgr = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancel all notifications from the application
		nMgr.cancelAll( );
	}

	/**
	 * Checks whether a GCM registration id is stored
	 * 
	 * @return True if the app is registered
	 */
	public boolean IsRegistered( )
	{
		if (mPrefs == null)
			mPrefs = mActivity.getApplicationContext().getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
		
		// Only checks that an id exists. Unlike getGCMRegistrationId it ignores the stored app
		// version, so this can be true while Register still requests a new id.
		if (mPrefs.contains(GCM_PROPERTY_REG_ID) == true)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Schedule a Local notification to be triggered in the future
	 * 
	 * @param message The local push notification message
	 * @param delaySeconds The amount of time to wait before sending the message (in seconds)
	 */
	public void ScheduleLocalNotification(String message, int delaySeconds)
	{
		Calendar calendar = Calendar.getInstance( );
		calendar.setTimeInMillis(System.currentTimeMillis( ));
		// A zero or negative delay gives a time already passed, which AlarmManager fires at once.
		calendar.add(Calendar.SECOND, delaySeconds);

		AlarmManager alarmManager = (AlarmManager)mActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		
		// Wrap around once the maximum is reached
		LocalNotificationID ++;
		// IDs run 1..49 then 0, because the counter is incremented before use: 49 becomes 50 and
		// wraps to 0. The counter is not saved, so a new instance starts again at 1.
		if (LocalNotificationID >= LOCAL_NOTIFICATION_ID_MAX)
			LocalNotificationID = 0;
		
		// Create a pending intent to be called by the PushNotification
		Intent intent = new Intent(mActivity, GcmTimeAlarm.class);
		intent.putExtra("push_message", message);
		intent.putExtra("push_ID", LocalNotificationID);
        // Intent extras do not make PendingIntents distinct, so the request code separates the 50
        // slots. Reusing a slot replaces its extras and its pending alarm, so a 51st schedule
        // overwrites an earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, LocalNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
 
	}
	/**
	 * Cancels all scheduled local notifications
	 *
	 */
	public void CancelAllScheduledLocalNotifications()
	{
		AlarmManager alarmManager = (AlarmManager)mActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);


        // Create a pending intent matching the scheduled ones
        Intent intent = new Intent(mActivity, GcmTimeAlarm.class);
        // The intent has no extras but still matches, because extras are ignored when matching;
        // request codes 0..49 cover every slot ScheduleLocalNotification can use.
        for (int i=0; i < LOCAL_NOTIFICATION_ID_MAX; i++)
        {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
        }
     
	}
	/**
	 * Registers the app with GCM
	 * 
	 */
	public void Register( )
	{
		// A cached id for the current app version is reported synchronously; otherwise
		// registration runs in the background and the result arrives later.
		final GameActivity context = mActivity;

		// If there isn't a GCM Instance create one
		if (mGCM == null)
			mGCM = GoogleCloudMessaging.getInstance(context);

		// Retrieve a previously saved GCM registration id
		String RegId = getGCMRegistrationId(context);

		// If there isn't an id, request Google to assign one
		if (RegId.length( ) == 0)
		{
			// Run the thread
			handler.post(new Runnable( )
			{
				// register blocks on the network, so it runs in doInBackground rather than on the
				// handler's thread.
				@Override
				public void run( )
				{
					// Use an async task to manage the threading
					new AsyncTask<Void, Void, String>()
					{
						@Override
						protected String doInBackground(Void... params)
						{
							// Get the native sender ID that was sent from java code
							String senderID = context.OnNativeGCMGetSenderId( );
							
							// Registration is skipped when the native side returns "NO_SENDER_ID".
							if (senderID.equals("NO_SENDER_ID") == false)
							{
								// Register with GCM
								String Id = "";
								try
								{
									// Any exception leaves Id empty and falls through to the
									// failure report.
									Id = mGCM.register(senderID);
								}
								catch (Exception ex)
								{
									GameActivity.Log.debug("GCM Register Exception: " + ex.getMessage( ));
								}
								
								// The id is stored before the game is told, so a later Register
								// finds it cached. OnNativeGCMRegistered runs on the background
								// thread here.
								if (Id.equals("") == false)
								{
									// Save the id
									storeGCMRegistrationId(context, Id);
	
									// Send the registration id back to the game
									mActivity.OnNativeGCMRegistered(true, Id);
									GameActivity.Log.debug("GCM Register Sucess" + Id);
									return "";
								}
								else
								{
									GameActivity.Log.debug("GCM Register failed" + Id);
								}
								
							}
							// Reached both when no sender id is set and when registration failed;
							// both report false with an empty id.
							GameActivity.Log.debug("GCM Register failed NO_SENDER_ID ");
							
							mActivity.OnNativeGCMRegistered(false, "");
							return "";
						}
					}.execute(null, null, null);
				}
			});
		}
		else
		{
			// Called on the caller's thread, unlike the asynchronous path.
			context.OnNativeGCMRegistered(true, RegId);
		}
	}

	/**
	 * Terminates the app from use with GCM
	 * 
	 */
	public void UnRegister( )
	{
		// Run the thread
		handler.post(new Runnable( )
		{
			@Override
			public void run( )
			{
				// Create an instance of the activity
				final GameActivity context = mActivity;
	
				if (mGCM == null)
					mGCM = GoogleCloudMessaging.getInstance(context);
	
				// Get the current GCM registration id
				getGCMRegistrationId(context);
	
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						// An IOException is ignored and the stored id is removed anyway, so the
						// next Register requests a new one.
						try
						{
							// Send an unregister request to Google
							mGCM.unregister( );
						}
						catch (IOException e)
						{
						}
	
						// Clear the saved registration id
						removeGCMRegistrationId( );
	
						return null;
					}
				}.execute(null, null, null);
			}
		});
	}
	
	/**
	 * Check if the app was launched from a push notification
	 * 
	 * @return True if the app was launched from a notification
	 */
	public boolean WasAppLaunchedByNotification( )
	{
		return GCMAppStartNotif != null;
	}

	/**
	 * Stores the registration id the app.  The app returns the new registration id when it is
	 * created. The id must be stored in the app's shared preferences.
	 *
	 * @param context application's context.
	 * @param regId registration id
	 */
	private void storeGCMRegistrationId(Context context, String regId)
	{
		if (mPrefs == null)
			mPrefs = mActivity.getApplicationContext().getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
		
		// The version code is stored with the id so getGCMRegistrationId can reject it after an
		// app update. commit writes synchronously; this runs on a background thread.
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = mPrefs.edit( );
		editor.putString(GCM_PROPERTY_REG_ID, regId);
		editor.putInt(GCM_PROPERTY_APP_VERSION, appVersion);
		editor.commit( );
	}

	/**
	 * Removes both keys, after which IsRegistered returns false.
	 */
	private void removeGCMRegistrationId()
	{
		if (mPrefs == null)
			mPrefs = mActivity.getApplicationContext().getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = mPrefs.edit( );
		editor.remove(GCM_PROPERTY_REG_ID);
		editor.remove(GCM_PROPERTY_APP_VERSION);
		editor.commit( );
	}
	
	/**
	 * Gets the current registration id for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration id, or empty.  The result is not guaranteed to be valid because of app updates and OS changes
	 */
	private String getGCMRegistrationId(Context context)
	{
		if (mPrefs == null)
			mPrefs = mActivity.getApplicationContext().getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);

		String RegId = mPrefs.getString(GCM_PROPERTY_REG_ID, "");
		if (RegId.length( ) == 0)
		{
			return "";
		}
		
		// Check if app was updated, if so it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = mPrefs.getInt(GCM_PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// A stale id is reported as empty but stays in the preferences until
		// storeGCMRegistrationId overwrites it.
		if (registeredVersion != currentVersion)
		{
			return "";
		}
		return RegId;
	}
	
	/**
	 * Obtains the current version of the game.
	 * @return the current version code
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			// Looks up this app's own package; the checked exception is rethrown unchecked.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// This should never be thrown
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	synchronized public void onDestroy()
	{
		// SConnection is not cleared, so a second call tries to unbind again; the
		// IllegalArgumentException from an unbound connection is only logged.
		if (SConnection != null)
		{
			if (mGCMService != null)
				mGCMService.unregisterNotificationReceiver( );
			try 
			{
				mActivity.unbindService(SConnection);
			} 
			catch (IllegalArgumentException exp) 
			{
				GameActivity.Log.debug("GCM Unbind Exception: " + exp.getMessage( ));
			}

		}
	}

	
}
