package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google Play services' PlusShare, which no registry here serves: its Builder makes
 * the Google+ share Intent from the type, text and content URL it is given.
 */
public class PlusShare
{
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	public static class Builder
	{
		private final Intent _intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

		public Builder(Activity activity)
		{
		}

		public Builder setType(String type)
		{
			_intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text)
		{
			_intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri url)
		{
			_intent.putExtra(EXTRA_CONTENT_URL, url);
			return this;
		}

		public Intent getIntent()
		{
			return _intent;
		}
	}
}
