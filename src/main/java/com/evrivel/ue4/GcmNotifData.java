package com.evrivel.ue4;

/**
 * Stores information about the push notification
 * 
 */
class GcmNotifData
{
	/** The notification data */
	public String Data;
	
	/** The notification badge count */
	public int Badge;
}
