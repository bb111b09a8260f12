package com.evrivel.ue4;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class that interfaces between the game activity and Google's GCM
 * service.  Sending and receiving messages from and to GCM is managed here.
 * 
 */
public class GcmIntentService extends IntentService
{
	/** Binder to service class */
	private final IBinder mBinder = new LocalBinder( );

	/** Notification manager to set notifications on the android bar */
	private NotificationManager mNotificationManager;

	/** GameActivity to receive notifications */
	private GameActivity notificationReceiver;
	
	/** Game image ID */
	private static int GameIconId = 0;

	/**
	 * IntentService needs this no-argument constructor; the name labels its worker thread.
	 */
	public GcmIntentService( )
	{
		super("GcmIntentService");
	}
    
    /**
     * Interface class for the service
     * 
     */
    public class LocalBinder extends Binder
    {
    	// Returns the service to bind to
        public GcmIntentService getService( )
        {
            // Returns the instance itself, which only works for clients in the same process.
            return GcmIntentService.this;
        }
    }
	
    /**
     * Called when a client wishes to bind to the service
     * 
     * @param intent Comes from the client
     * @returns mBinder for the GcmIntentService
     */
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}	
    
    /**
     * Called to register the GameActivity to the service
     * 
     * @param GameActivity that wants to be registered to the service
     */
	public void registerNotificationReceiver(GameActivity mainActivity)
	{
		// One receiver is kept; a later registration replaces the earlier one.
		notificationReceiver = mainActivity;
	}
	
    /**
     * Called to unregister the GameActivity to the service
     */
	public void unregisterNotificationReceiver( )
	{
		notificationReceiver = null;
	}
	
    /**
     * Handler for recieved intents
     * 
     * @param intent Comes from the client
     */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time.
		Bundle extras = intent.getExtras( );
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		// The getMessageType( ) intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		
		// Empty or missing extras skip all handling, but the wake lock is still released below.
		if ((extras != null) && (!extras.isEmpty( ))) // has effect of unparcelling Bundle
		{
			/*
			 * Filter messages based on message type. Since it is likely that GCM will be extended in the future
			 * with new message types, just ignore any message types you're not interested in, or that you don't
			 * recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				sendNotification("{\"alert\":{\"body\":" + JSONObject.quote("Send error: " + extras.toString( )) + "}}");
			}
			else 
			{
				if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
				{
					sendNotification("{\"alert\":{\"body\":" + JSONObject.quote("Deleted messages on server: " + extras.toString( )) + "}}");
				// If it's a regular GCM message, do some work.
				}
				else 
				{
					if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
					{
						// Send the notification to the game activity
						sendNotification(extras.getString("notif"));
					}
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

    /**
     * Sets a parsed notification message
     * 
     * @param msg The message to send
     */
	private void sendNotification(String msg)
	{
		try
		{
			// Expects JSON such as {"alert":{"body":"Hi"},"badge":"3"}. A missing alert or body,
			// or a badge that is not an integer, throws to the outer catch and nothing is posted;
			// a missing badge gives 0.
			JSONObject notif = new JSONObject(msg);
			JSONObject alert = notif.getJSONObject("alert");
			int badge = 0;
			try
			{
				badge = Integer.parseInt(notif.getString("badge"));
			}
			catch (JSONException ex)
			{
			}
			
			String notification = alert.getString("body");
			
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// Read once, as the activity may unregister on the main thread meanwhile.
			GameActivity receiver = notificationReceiver;
	
			// Bring the activity to the front if it is already open
			Intent notifIntent = new Intent(this, GameActivity.class);
			notifIntent.putExtra(GcmImpl.ACTIVITY_LAUNCH_FROM_NOTIF, true);
			notifIntent.putExtra(GcmImpl.GCM_NOTIF_BADGE, badge);
			notifIntent.putExtra(GcmImpl.GCM_NOTIF_DATA, notification);
	
			// Keyed by the notification id, so each shown notification opens with its own data.
			PendingIntent contentIntent = PendingIntent.getActivity(this, badge, notifIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			
			// The icon id is looked up through the bound activity once and cached for the process;
			// with no receiver and no cached id, nothing is posted.
			if (GameIconId == 0 && receiver != null)
				GameIconId = receiver.getResources().getIdentifier("drawable/icon_notification", null, receiver.getPackageName());
			
			if (GameIconId == 0)
				GameActivity.Log.debug("Bad Game Icon ID!");
			else
			{
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(GameIconId)
				.setContentTitle(this.getApplicationInfo().loadLabel(this.getPackageManager()))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(notification))
				.setContentText(notification);
		
				// Set the content intent
				mBuilder.setContentIntent(contentIntent);
				
				// Send a message to the app if it is open
				if (receiver != null)
					receiver.OnGCMNotificationReceived(badge, notification);
		
				// Send the notification
				mNotificationManager.notify(badge, mBuilder.build( ));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
	}
}
