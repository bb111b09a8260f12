/*
 * Stand-in for Tapjoy's TJVideoListener (see Tapjoy).
 */
package com.tapjoy;

public interface TJVideoListener
{
	void onVideoStart();
	void onVideoError(int statusCode);
	void onVideoComplete();
}
