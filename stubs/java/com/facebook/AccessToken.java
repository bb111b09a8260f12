/*
 * Stand-in for the Facebook SDK's access token (see FacebookSdk): the signed-in user's token,
 * made from the login screen's answer.
 */
package com.facebook;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken
{
	private static final long DEFAULT_LIFE_SECONDS = 60L * 24 * 60 * 60;

	private static AccessToken currentAccessToken;

	private final String token;
	private final String userId;
	final String userName;
	private final Set<String> permissions;
	private final Date expires;

	private AccessToken(String token, String userId, String userName, Set<String> permissions, Date expires)
	{
		this.token = token;
		this.userId = userId;
		this.userName = userName;
		this.permissions = permissions;
		this.expires = expires;
	}

	/**
	 * Reads the token from the login screen's answer (the extras named in FacebookSdk).
	 */
	public static AccessToken fromResult(Intent data)
	{
		String[] granted = data.getStringArrayExtra("permissions");
		Set<String> permissions = new HashSet<String>(granted != null ? Arrays.asList(granted) : Collections.<String>emptyList());
		long lifeSeconds = data.getLongExtra("expires_in", DEFAULT_LIFE_SECONDS);
		Date expires = new Date(System.currentTimeMillis() + lifeSeconds * 1000);
		return new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"), data.getStringExtra("user_name"), permissions, expires);
	}

	public static synchronized AccessToken getCurrentAccessToken()
	{
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken)
	{
		currentAccessToken = accessToken;
	}

	/**
	 * Renews the life of the current token while it is still valid.
	 */
	public static synchronized void refreshCurrentAccessTokenAsync()
	{
		AccessToken current = currentAccessToken;
		if (current != null && !current.isExpired())
		{
			currentAccessToken = new AccessToken(current.token, current.userId, current.userName, current.permissions,
				new Date(System.currentTimeMillis() + DEFAULT_LIFE_SECONDS * 1000));
		}
	}

	public boolean isExpired()
	{
		return !new Date().before(expires);
	}

	public String getToken()
	{
		return token;
	}

	public String getUserId()
	{
		return userId;
	}

	public Set<String> getPermissions()
	{
		return Collections.unmodifiableSet(permissions);
	}
}
