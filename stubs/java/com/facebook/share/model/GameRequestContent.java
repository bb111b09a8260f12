/*
 * Stand-in for the Facebook SDK's game request (see FacebookSdk).
 */
package com.facebook.share.model;

import java.util.List;

/**
 * Unlike the SDK's class, this stub is not Parcelable, and its Builder sets only message, title,
 * recipients and filters.
 */
public final class GameRequestContent
{
	public enum Filters
	{
		APP_USERS,
		APP_NON_USERS
	}

	private final String message;
	private final String title;
	private final List<String> recipients;
	private final Filters filters;

	private GameRequestContent(Builder builder)
	{
		message = builder.message;
		title = builder.title;
		recipients = builder.recipients;
		filters = builder.filters;
	}

	public String getMessage()
	{
		return message;
	}

	public String getTitle()
	{
		return title;
	}

	public List<String> getRecipients()
	{
		return recipients;
	}

	public Filters getFilters()
	{
		return filters;
	}

	public static class Builder
	{
		private String message;
		private String title;
		private List<String> recipients;
		private Filters filters;

		public Builder setMessage(String message)
		{
			this.message = message;
			return this;
		}

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Builder setRecipients(List<String> recipients)
		{
			this.recipients = recipients;
			return this;
		}

		public Builder setFilters(Filters filters)
		{
			this.filters = filters;
			return this;
		}

		public GameRequestContent build()
		{
			return new GameRequestContent(this);
		}
	}
}
