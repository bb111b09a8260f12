/*
 * Builds an Android notification for an incoming Swrve GCM push, returning null when the bundle
 * has no text. createNotification merges three sources: plain bundle fields (text, title, summary,
 * group, sound), defaults from the app's manifest metadata, and a JSON rich-push payload under
 * "_sw" that can supply a title and an image URL. It downloads that image, then picks the title,
 * the big picture and the small icon through fixed fallback orders. Errors while reading metadata
 * or the rich push are logged under the "UE4" tag and leave the earlier defaults in place, so a
 * notification is still produced.
 */
package com.talbedor.metalfist;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.swrve.sdk.SwrveHelper;
import com.swrve.sdk.gcm.SwrveGcmIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Plugs into the Swrve GCM service by overriding its notification factory; the bundle and content
 * intent come from the superclass.
 */
public class BigNotificationSwrveGcmIntentService extends SwrveGcmIntentService
{
    // Keys to find custom push settings in the metadata
    private static final String SWRVE_PUSH_ICON_METADATA = "SWRVE_PUSH_ICON";
    private static final String SWRVE_PUSH_ICON_LARGE_METADATA = "SWRVE_PUSH_ICON_LARGE";
    private static final String SWRVE_PUSH_ICON_MATERIAL_METADATA = "SWRVE_PUSH_ICON_MATERIAL";
    private static final String SWRVE_PUSH_ACCENT_COLOR_METADATA = "SWRVE_PUSH_ACCENT_COLOR";
    private static final String SWRVE_PUSH_TITLE_METADATA = "SWRVE_PUSH_TITLE";
    private static final String SWRVE_PUSH_ACTIVITY_METADATA = "SWRVE_PUSH_ACTIVITY";

    /**
     * Creates and returns a Notification object, or null when the push has no text.
     */
    @Override
    public Notification createNotification(Bundle msg, PendingIntent contentIntent)
    {
    	String msgText = msg.getString("text");
		
		// A value of -1 and null mean "not configured". The metadata block may throw part way
		// through, so whatever it has not reached keeps these values and the later branches fall
		// back on them.
		int iconId = -1;
		int iconMaterialId = -1;
		Integer accentColor = null;
		Bitmap icon = null;
		Bitmap largeIconBitmap = null;
		String pushTitleManifest = null;		

		if (!SwrveHelper.isNullOrEmpty(msgText)) {
			
			// retrieve push JSON
			String msgTitle = msg.getString("title");
			// A missing title becomes "" so the checks further down can fill it from the rich push
			// or the manifest.
			if (SwrveHelper.isNullOrEmpty(msgTitle)) {
				msgTitle = "";
			}

			String msgSummary = msg.getString("summary");
			if (SwrveHelper.isNullOrEmpty(msgSummary)) {
				// An empty summary is turned into null so the big-picture summary falls back to
				// the message text.
				msgSummary = null;
			}

			String msgGroup = msg.getString("group");
			if (SwrveHelper.isNullOrEmpty(msgGroup)) {
				// Pushes that name no group share this fixed group key.
				msgGroup = "group_key_emails";
			}
						
			Log.d("UE4", "==============> GCM BigNotificationSwrveGcmIntentService"
                          + "  msgTitle : " + msgTitle
                          + " msg"
                          + "  " + msg);
				
			Log.d("UE4", "==============> GCM BigNotificationSwrveGcmIntentService"
                          + "  contentIntent: " + contentIntent);
			

                    try {
			// Retrieve default features provided in the AndroidManifest.xml metadata
			Context context = getApplicationContext();

			PackageManager pm = context.getPackageManager();
			// getApplicationInfo can throw NameNotFoundException, which the catch below absorbs.
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle customization = ai.metaData;

			if (customization == null) {
                            // Throwing here skips every metadata read. The catch logs it, and the
                            // notification is then built with the app label unset and iconId -1,
                            // which ends in R.drawable.icon.
                            throw new RuntimeException("No SWRVE metadata specified in AndroidManifest.xml");
                        }

                        // Get a large icon if available
                        int resourceLargeIconId = customization.getInt(SWRVE_PUSH_ICON_LARGE_METADATA, -1);						
                        // getInt returns -1 when the key is absent, so a negative id means no
                        // resource was configured.
                        if (resourceLargeIconId < 0) {
                            Log.d("UE4", "==============> GCM BigNotificationSwrveGcmIntentService No SWRVE_PUSH_ICON_LARGE specified. We recommend setting a large image for your notifications");
                        } else {
                            largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), resourceLargeIconId);
                        }

                        // Set default small icon.
			// If no custom icon is provided, we default to the app icon
			iconId = customization.getInt(SWRVE_PUSH_ICON_METADATA, -1);
			if (iconId < 0) {
                            iconId = ai.icon;
                        }
						
                        // Retrieve special small icon to display on Lollipop and up
			iconMaterialId = customization.getInt(SWRVE_PUSH_ICON_MATERIAL_METADATA, -1);
			if (iconMaterialId < 0) {
                            Log.d("UE4", "==============> GCM BigNotificationSwrveGcmIntentService No SWRVE_PUSH_ICON_MATERIAL specified. We recommend setting a special material icon for Android L+");
                        }

                        // Retrieve the accent color to display on Lollipop
			int colorId = customization.getInt(SWRVE_PUSH_ACCENT_COLOR_METADATA, -1);
			if (colorId < 0) {
                            Log.d("UE4", "==============> GCM BigNotificationSwrveGcmIntentService No SWRVE_PUSH_ACCENT_COLOR specified. We recommend setting an accent color for your notifications");
			} else {
                            // Resolves the color resource id to an ARGB int. Its being non-null
                            // later enables the Material icon branch.
                            accentColor = ContextCompat.getColor(context, colorId);
                        }
						
			// Start get title from manifest
			pushTitleManifest = customization.getString(SWRVE_PUSH_TITLE_METADATA);
			if (SwrveHelper.isNullOrEmpty(pushTitleManifest)) {
				// Retrieve the name provided in the AndroidManifest.xml
				CharSequence labelSeq = ai.loadLabel(pm);
				if(labelSeq != null) {
                            pushTitleManifest = labelSeq.toString();
                        }
										
			}
                    } catch (Exception ex) {
                        Log.d("UE4", "==============> GCM BigNotificationSwrveGcmIntentService  Error creating push notification from metadata " + ex);
                    }
					
			// Start get info from Swrve Rich Push
			String imgUrlRichPush = null;
			String pushTitleRichPush = null;
			// A rich push without a title gives an empty title and may still carry an image.
			String swrveRichPush = msg.getString("_sw");
			if (!SwrveHelper.isNullOrEmpty(swrveRichPush)) {
				Log.d("UE4", "==============> GCM BigNotificationSwrveGcmIntentService Start get info form Swrve Rich Push ");
                                try {     
                                    // The JSONObject constructor throws on malformed JSON and does
                                    // not return null. The catch below logs that case, and the
                                    // title and image stay null.
                                    JSONObject swrveRichData = new JSONObject(swrveRichPush);
                                    if ( swrveRichData != null) {
                                        // optString yields "" when "title" is missing. The title
                                        // is stored before "media" is read, so a payload like
                                        // {"title":"Hi"} keeps "Hi" even though
                                        // getJSONObject("media") then throws.
                                        pushTitleRichPush = swrveRichData.optString("title");
                                        JSONObject swmedia = swrveRichData.getJSONObject("media");
                                        if ( swmedia != null ) {
                                            String typeMedia = swmedia.getString("type");
                                            // Only media of type "image" gives a URL. Other types
                                            // leave imgUrlRichPush null.
                                            if ( typeMedia.compareTo("image")==0 ) {
                                                imgUrlRichPush = swmedia.getString("url");
                                            }
                                        }      
                                    }
                                } catch (Exception ex) {
                                    Log.d("UE4", "==============> GCM BigNotificationSwrveGcmIntentService  Error creating push notification from Swrve Rich Push " + ex);
                                }
			}
										
			// Start get image from Swrve Rich Push
			if (imgUrlRichPush != null) {
				try {
                                    URL url = new URL(imgUrlRichPush);
                                    //Here we get the bitmap
                                    InputStream i = (InputStream) url.getContent();
                                    icon = BitmapFactory.decodeStream(i);
                                    i.close();
				} catch (IOException e) {			  
                                    Log.d("UE4", "==============> GCM BigNotificationSwrveGcmIntentService Read image error " + e);
				}
			}

                        // If a title was not provided in the push notification, we can choose from the following sources
			if ( SwrveHelper.isNullOrEmpty(msgTitle) && !SwrveHelper.isNullOrEmpty(pushTitleRichPush) ) {
				msgTitle = pushTitleRichPush;
			}
			if ( SwrveHelper.isNullOrEmpty(msgTitle) && !SwrveHelper.isNullOrEmpty(pushTitleManifest) ) {
				msgTitle = pushTitleManifest;
			}
						
			// Start Fill Notification 
			NotificationCompat.Builder mNotifyBuilder;

                        // Detect the current OS (Materia Design available from Lollipop or API 21)
			boolean newLook = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                        
                        // Create the notification content
			mNotifyBuilder = new NotificationCompat.Builder(this)
                            .setAutoCancel(true)
			    .setContentTitle(msgTitle)
			    .setContentText(msgText)				
                            .setContentIntent(contentIntent)
                            .setGroup(msgGroup);
            
			// Without a rich push picture, fall back to the large icon from the manifest
			if (icon == null && largeIconBitmap != null) {
				// The big-picture image is the rich-push download if present, otherwise the large
				// icon from the manifest. If neither exists, the plain layout is kept.
				icon = largeIconBitmap;
			}
            
			if(icon != null) {
                            // Start BigPictureStyle 
                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

                            // The expanded view shows the summary if the push had one, otherwise
                            // it repeats the text.
                            bigPictureStyle.setSummaryText(msgSummary != null ? msgSummary : msgText);
				                   
                            bigPictureStyle.bigPicture(icon);
                            mNotifyBuilder.setStyle(bigPictureStyle);
                            // End BigPictureStyle
			}

			// The Material icon is used only on API 21 or higher when both it and the accent color
			// were configured. Otherwise the manifest icon or app icon is used, and
			// R.drawable.icon only when iconId stayed -1.
			if(newLook && iconMaterialId >= 0 && accentColor != null) {
                            // If we'll display the Material icon, we set the accent color over it
                            mNotifyBuilder.setSmallIcon(iconMaterialId);
                            mNotifyBuilder.setColor(accentColor);
			} else if(iconId >= 0) {
                            mNotifyBuilder.setSmallIcon(iconId);
			} else {
                            mNotifyBuilder.setSmallIcon(R.drawable.icon);
			}
						// sound
			String sound = msg.getString("sound");
			if (!SwrveHelper.isNullOrEmpty(sound)) {
				
				Uri notificationSound;
				if (sound.equalsIgnoreCase("default")) {
					notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				} else {
					String packageName = getApplicationContext().getPackageName();
					notificationSound = Uri.parse("android.resource://" + packageName + "/raw/" + sound);
				}	
								
				mNotifyBuilder.setSound(notificationSound);
			}
						
			// Builds the notification from the builder with all the settings chosen above.
			return mNotifyBuilder.build();
		} else {
			// A null or empty text means no notification is built.
			return null;
		}

    }

}
