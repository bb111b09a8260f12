/*
 * Stand-in for the Facebook SDK's game request dialog (see FacebookSdk): starts the game request
 * screen for a result and hands its answer to the registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog
{
	public static final int GAME_REQUEST_CODE = 64213;

	/**
	 * Empty in this stub, unlike the Facebook SDK's result, which gives the request's id and its
	 * recipients.
	 */
	public static final class Result
	{
	}

	private final Activity activity;

	public GameRequestDialog(Activity activity)
	{
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback)
	{
		((CallbackManager.Impl) callbackManager).registerCallback(GAME_REQUEST_CODE, new CallbackManager.ResultCallback()
		{
			@Override
			public void onActivityResult(int resultCode, Intent data)
			{
				if (data != null && data.hasExtra("error"))
				{
					callback.onError(new FacebookException(data.getStringExtra("error")));
				}
				else if (resultCode == Activity.RESULT_OK)
				{
					callback.onSuccess(new Result());
				}
				else
				{
					callback.onCancel();
				}
			}
		});
	}

	public void show(GameRequestContent content)
	{
		Intent intent = new Intent(FacebookSdk.GAME_REQUEST_ACTION);
		intent.putExtra("message", content.getMessage());
		intent.putExtra("title", content.getTitle());
		if (content.getRecipients() != null)
		{
			intent.putExtra("to", content.getRecipients().toArray(new String[0]));
		}
		if (content.getFilters() != null)
		{
			intent.putExtra("filters", content.getFilters().name());
		}
		activity.startActivityForResult(intent, GAME_REQUEST_CODE);
	}
}
