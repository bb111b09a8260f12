/*
 * Stand-in for the Swrve SDK's custom button listener (see SwrveSDK).
 */
package com.swrve.sdk.messaging;

public interface SwrveCustomButtonListener
{
	void onAction(String customAction);
}
