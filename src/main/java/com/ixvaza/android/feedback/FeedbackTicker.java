package com.ixvaza.android.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvaza.android.DalApplication;

public class FeedbackTicker
{
	/**
	 * Reads of this field are not shown here; preference state is read from the stored key
	 * instead.
	 */
	public static boolean enabled;
	private static long lastUpdateTime;

	public static void setPromptingEnabled( Context context, boolean enabled )
	{
		// Save a boolean indicating if feedback prompting is allowed & enabled. True means yes, allowed
		// & enabled.

		SharedPreferences preferences = context.getSharedPreferences( "dal_prefs", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean( "feedback_prompting_pref_key", enabled );
		editor.apply();

		// Debug text only; it is not logged.
		if ( DalApplication.DEBUG )
		{
			String debugMessage = "Feedback prompting " + ( enabled ? "enabled." : "disabled." );
		}
	}

	public static boolean shouldShowRateDialog( Context context )
	{
		// Is it time to again ask the user to rate the app or submit feedback?

		SharedPreferences preferences = context.getSharedPreferences( "dal_prefs", Context.MODE_PRIVATE );
		// Prompting defaults to enabled when the key has never been written.
		boolean promptingEnabled = preferences.getBoolean( "feedback_prompting_pref_key", true );
		if ( DalApplication.DEBUG )
		{
			String debugMessage = "isFeedbackPromptDue() Feedback prompting enabled: " + promptingEnabled;
		}
		if ( !promptingEnabled )
			return false;

		int feedbackTicker = preferences.getInt( "feedback_ticker_pref_key", 0 );

		if ( DalApplication.DEBUG )
		{
			String debugMessage = "isFeedbackPromptDue() Feedback ticker: " + feedbackTicker;
		}

		// Return a boolean indicating if the ticker count reached or exceeded 50.
		return feedbackTicker >= 50;
	}

	public static void resetTicker( Context context )
	{
		//Show a 10 count.
		setTicker( context, 10 );
	}

	public static void setTicker( Context context, int value )
	{
		// Record the ticker count in shared preferences.

		SharedPreferences preferences = context.getSharedPreferences( "dal_prefs", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt( "feedback_ticker_pref_key", value );
		editor.apply();

		if ( DalApplication.DEBUG )
		{
			String debugMessage = "updateTicker() Feedback ticker reset to " + value;
		}
	}

	public static void armFeedbackPrompt( Context context )
	{
		// Enable prompting and set the ticker one short of the prompt threshold.
		setPromptingEnabled( context, true );
		// With the ticker at 49, the next increment reaches 50 and makes the prompt due.
		setTicker( context, 49 );
		// Clearing the timestamp lets the very next incrementTicker call count instead of being
		// throttled.
		lastUpdateTime = 0;
	}

	public static void incrementTicker( Context context )
	{
		// Do not update the ticker if it was updated within the last 5 minutes.
		long timeSinceLastUpdateRequestMs = System.currentTimeMillis() - lastUpdateTime;
		// 5 minutes is 300000 ms. The timestamp is in memory only, so a process restart allows an
		// immediate increment.
		long delayMs = 1000 * 60 * 5;
		if ( timeSinceLastUpdateRequestMs < delayMs )
		{
			if ( DalApplication.DEBUG )
			{
				String debugMessage = "updateTicker() Cancelling ticker update request. Last update completed " + timeSinceLastUpdateRequestMs + " ms ago.";
			}
			return;
		}

		long updateTimeMs = System.currentTimeMillis();

//		Check to see if user feedback prompting is enabled, and if it is, increment the ticker by 1.

		SharedPreferences preferences = context.getSharedPreferences( "dal_prefs", Context.MODE_PRIVATE );
		// The ticker does not advance while prompting is disabled, and the timestamp is not
		// updated then either, so no throttling applies.
		final boolean enabled = preferences.getBoolean( "feedback_prompting_pref_key", true );
		if ( enabled )
		{
			int feedbackTicker = preferences.getInt( "feedback_ticker_pref_key", 0 );

			SharedPreferences.Editor editor = preferences.edit();
			++feedbackTicker;
			editor.putInt( "feedback_ticker_pref_key", feedbackTicker );
			editor.apply();

			// Record the time of completion of the last incrementation of the ticker.
			lastUpdateTime = updateTimeMs;

			if ( DalApplication.DEBUG )
			{
				String debugMessage = "updateTicker() Feedback ticker incremented to " + feedbackTicker;
			}
		}

		if ( DalApplication.DEBUG )
		{
			String debugMessage = "updateTicker() Feedback prompting enabled: " + enabled;
		}

		if ( DalApplication.DEBUG )
		{
			String debugMessage = "updateTicker() Time: " + ( System.currentTimeMillis() - updateTimeMs ) + "ms";
		}
	}

}
