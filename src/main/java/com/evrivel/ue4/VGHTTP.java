package com.evrivel.ue4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the game's HTTP requests by their index; each VGHttpRequestJava writes its result to the
 * entry under its own index.
 */
public class VGHTTP
{
	public static GameActivity gameActivity = null;

	/** Filled by the game and read by the requests' worker threads */
	public Map<Integer, VGHttpRequestJava> HttpRequestMap = new ConcurrentHashMap<Integer, VGHttpRequestJava>();

	public VGHTTP(GameActivity Activity)
	{
		gameActivity = Activity;
	}
}
