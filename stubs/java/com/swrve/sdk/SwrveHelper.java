/*
 * Stand-in for the Swrve SDK's helper (see SwrveSDK).
 */
package com.swrve.sdk;

public final class SwrveHelper
{
	private SwrveHelper()
	{
	}

	public static boolean isNullOrEmpty(String text)
	{
		return text == null || text.length() == 0;
	}
}
