/*
 * Stand-in for the Swrve SDK's resources listener (see SwrveSDK).
 */
package com.swrve.sdk;

public interface SwrveResourcesListener
{
	void onResourcesUpdated();
}
