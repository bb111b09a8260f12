/*
 * Stand-in for the Facebook SDK's Graph error (see GraphRequest).
 */
package com.facebook;

public final class FacebookRequestError
{
	private final String errorMessage;

	FacebookRequestError(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getErrorUserMessage()
	{
		return errorMessage;
	}

	public String getErrorRecoveryMessage()
	{
		return null;
	}
}
