/*
 * Posts the local notifications that alarms scheduled by GcmImpl deliver as broadcasts. onReceive
 * reads the message and id from the intent and builds a notification with an icon, an optional
 * custom sound and a content intent that reopens GameActivity with the message, then posts it
 * under that id. On Android 8 and above the builder gets a channel found or created by
 * getNotificationChannelId. On Android 7 and above, createStackedNotification then adds a summary
 * once two or more notifications of the same group are showing. The resolved icon id is cached in
 * a static field shared by every receiver instance.
 */
package com.evrivel.ue4;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GcmTimeAlarm extends BroadcastReceiver
{

  /** Game image ID */
  private static int GameIconId = 0;

  /**
   * Nothing is posted when the intent has no message or no icon resource resolves, and any
   * exception inside is only printed.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    try
    {
      String message = intent.getStringExtra("push_message");
      // The id serves as both the notification id and the content intent's request code. GcmImpl
      // cycles it through 0 to 49, so an alarm that reuses an id replaces the notification still
      // showing under it.
      int push_ID = intent.getIntExtra("push_ID", 0);
      // Optional group name, which falls back to group_game_info below and also tags the summary
      // notification.
      String group_name = intent.getStringExtra("push_group_name");
      if (message != null)
      {
        // Local notifications always report a badge of 0 to the activity.
        int badge = 0;
        
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  
        // Bring the activity to the front if it is already open
        Intent notifIntent = new Intent(context, GameActivity.class);
        // These are the extras GcmImpl's constructor reads, so launching the app from this
        // notification makes the message its launch notification data.
        notifIntent.putExtra(GcmImpl.ACTIVITY_LAUNCH_FROM_NOTIF, true);
        notifIntent.putExtra(GcmImpl.GCM_NOTIF_BADGE, badge);
        notifIntent.putExtra(GcmImpl.GCM_NOTIF_DATA, message);
  
        // Keyed by the notification id, so each shown notification opens with its own message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, push_ID, notifIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Resolved once per process: icon_notification is tried first, then the app icon, and a
        // zero after both means neither drawable exists.
        if (GameIconId == 0)
          GameIconId = context.getResources().getIdentifier("drawable/icon_notification", null, context.getPackageName());
        
        if (GameIconId == 0)
          GameIconId = context.getResources().getIdentifier("drawable/icon", null, context.getPackageName());
        
        if (GameIconId == 0)
          GameActivity.Log.debug("GCM Bad Game Icon ID!");
        else
        {
          if (group_name == null)
            group_name = "group_game_info";
        
          // The builder comes from getNotificationCompatBuilder so the notification lands in a
          // channel on Android 8 and above. The group name is what createStackedNotification later
          // matches.
          NotificationCompat.Builder mBuilder = getNotificationCompatBuilder(context, intent)
          .setSmallIcon(GameIconId)
          .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
          .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
          .setGroup(group_name)
          .setContentText(message);
            
          // Zero when res/raw has no notificationsound, in which case the platform default sound
          // is added after the build instead.
          int gameSoundId = context.getResources().getIdentifier("raw/notificationsound", null, context.getPackageName());
          // Custom sound only on API 11 and above
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
          { 
            if (gameSoundId != 0)
            {
              Log.i("MY", "==============> Notification sound OK "+gameSoundId );
              //add new sound to builder
              //file res/raw/notificationsound, filename lowercase
              mBuilder.setSound(Uri.parse("android.resource://" +context.getPackageName() + "/" + gameSoundId), AudioManager.STREAM_RING);
            }
          }
            
          // Set the content intent
          mBuilder.setContentIntent(contentIntent);
          // Flags and defaults are set on the built Notification: auto-cancel removes it when
          // tapped, and vibration is always requested.
          final Notification notification = mBuilder.build();
          notification.flags |= Notification.FLAG_AUTO_CANCEL;
          notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
          
          //add default sound
          if (gameSoundId == 0)
            notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
              
          // Posted before stacking so the new notification is already among the active ones
          // counted by createStackedNotification.
          mNotificationManager.notify(push_ID, notification);
          
          createStackedNotification(context, intent, group_name);
        }
      }
    }
    catch (Exception e)
    {
      // An exception here stops the remaining steps; the broadcast still completes normally.
      e.printStackTrace( );
    }
  }

  /**
   * create notification compat builder. Only for Android 8 and upper we set the notification channel id
   * Android 7 and below will use the default channel from notification builder.
   * 
   * @return 
   */
  private NotificationCompat.Builder getNotificationCompatBuilder(Context context, Intent intent)
  {
    // Create a channel (for api 26+) and set the channel ID.
    String channelId = null;

    // Below Android 8 the channel id stays null, since channels do not exist there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      channelId = getNotificationChannelId(context, intent);
    }

    return new NotificationCompat.Builder(context, channelId);
  }
  /**
   * Create the NotificationChannel, but only on API 26+ because
   * the NotificationChannel class is new and not in the support library
   * 
   * @return
   */
  private String getNotificationChannelId(Context context, Intent intent) 
  {
    String channelId = null;

    // Returns the requested channel id, creating the channel the first time it is missing so later
    // calls find it among the existing channels. Returns null below Android 8.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      List<NotificationChannel> listChannels = mNotificationManager.getNotificationChannels();
      // The channel can be chosen per alarm through this extra, otherwise game_channel is used.
      String requestedChannelId = intent.getStringExtra("push_channel_name");
      if (requestedChannelId == null)
        requestedChannelId = "game_channel";
      
      // Channels match by id only, so an existing channel keeps whatever name and importance it
      // was created with.
      for (NotificationChannel channel : listChannels)
      {
        if (channel.getId().equals(requestedChannelId))
          channelId = channel.getId();
      }
      
      Log.i("MY", "==============> NotificationChannel found channel: " + channelId);
      if(channelId == null)
      {
        Log.i("MY", "==============> NotificationChannel Create new channel");
        // Create a channel.
        CharSequence name = "Game notification";
        String description = "Local Game notification";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Every channel created here gets the same visible name, description and default
        // importance, whatever id was requested.
        NotificationChannel mChannel = new NotificationChannel(requestedChannelId, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);
        mNotificationManager.createNotificationChannel(mChannel);
        channelId = requestedChannelId;
      }
    }

    return channelId;
  }

  private void createStackedNotification(Context context, Intent intent, String group_name) 
  {
    // Group summaries are built only on Android 7 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      Log.i("MY", "==============> Notification CreateStackedNotification ");
      int SUMMARY_ID = 0;

      ArrayList<StatusBarNotification> listGroupNotification = new ArrayList<StatusBarNotification>();

      NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      StatusBarNotification[] statusBarNotifications = notifyManager.getActiveNotifications();

      //copy group notification list
      for (int i = 0; i < statusBarNotifications.length; i++)
      {
        StatusBarNotification currentNotification = statusBarNotifications[i];
        // Keeps this package's active notifications whose group key ends in g: plus the group
        // name; for example group_game_info matches a key ending in g:group_game_info.
        if ( ( currentNotification.getGroupKey().contains(context.getPackageName())) && 
            ( currentNotification.getGroupKey().endsWith("g:"+group_name)))
          listGroupNotification.add(currentNotification);
      }

      // A single grouped notification gets no summary; with two or more, one summary lists their
      // titles.
      if (listGroupNotification.size() >= 2)
      {
        Log.i("MY", "==============> Notification CreateStackedNotification Group " + listGroupNotification.size());
        String contextText = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // Summary notification listing the titles of the grouped notifications
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (StatusBarNotification sbnGroupNotification : listGroupNotification)
        {
          // Notifications without a title add no line to the summary.
          String groupTitle = (String ) sbnGroupNotification.getNotification().extras.get(Notification.EXTRA_TITLE);
          if (groupTitle != null)
            inboxStyle.addLine(groupTitle);
        }
        inboxStyle.setSummaryText(contextText);


        // The summary shares the channel and group of the notifications it summarizes, uses the
        // cached icon, and is removed when tapped.
        NotificationCompat.Builder mSummaryBuilder = getNotificationCompatBuilder(context, intent)
        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
        .setStyle(inboxStyle)
        .setGroup(group_name)
        .setGroupSummary(true) //setup summary
        .setAutoCancel(true)
        .setSmallIcon(GameIconId);        

        // The group's tag and fixed id 0 make each new summary replace the previous one, and
        // leave notifications posted with id 0 and no tag alone.
        notifyManager.notify(group_name, SUMMARY_ID, mSummaryBuilder.build());
      }
    }
  }


}
