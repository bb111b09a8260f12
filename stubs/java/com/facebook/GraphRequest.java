/*
 * Stand-in for the Facebook SDK's Graph request (see FacebookSdk): it answers "me" with the token's
 * user id and name, any other path with an error, and a missing or expired token with an error.
 * The answer arrives on the main thread, as the service's would.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private Bundle parameters;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public void setParameters(Bundle parameters)
	{
		this.parameters = parameters;
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onCompleted(execute());
			}
		});
	}

	private GraphResponse execute()
	{
		if (accessToken == null || accessToken.isExpired())
		{
			return new GraphResponse(null, new FacebookRequestError("Error validating access token"));
		}
		if (httpMethod != HttpMethod.GET || !graphPath.replaceFirst("^/", "").equals("me"))
		{
			return new GraphResponse(null, new FacebookRequestError("Unknown path components: " + graphPath));
		}
		try
		{
			JSONObject me = new JSONObject();
			me.put("id", accessToken.getUserId());
			me.put("name", accessToken.userName);
			return new GraphResponse(me, null);
		}
		catch (JSONException e)
		{
			return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
		}
	}
}
