package com.ixvaza.android.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.model.DalAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Static helpers that keep the server-side FCM registration of the session's account in step with
 * the device token.
 */
public class FcmManager
{
	private static final String TAG = "b";

	//***********************************************************************************************
	// Cached account's FCM token retrieval and registration
	//***********************************************************************************************

	private static void sendTokenInBackground( final Context context, final String token )
	{
		// The application context is held by the worker thread so a short-lived activity passed in
		// is not kept alive by it.
		final Context appContext = context.getApplicationContext();

		// Use a thread to send the HTTP request to the server to register the account's FCM token.
		Thread thread = new Thread( new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread because storeTokenForAccount makes a blocking server
				// call.
				storeTokenForAccount( appContext, token );
			}
		} );
		thread.start();
	}

	// The user logged out or has been automatically logged out, therefore unregister the user's
	// old FCM token with the server.
	public static void clearStaleToken(final Context context )
	{
		DalAccount account = DalSessionManager.getInstance( context ).getAccount();
		// Nothing to unregister when there is no account or it has no stored token.
		if ( ( account != null )&&!TextUtils.isEmpty( account.getGcmRegId() ) )
		{
			final Context appContext = context.getApplicationContext();
			// The token is read now, on the caller's thread, so a later change to the account does
			// not alter what gets unregistered.
			final String token = account.getGcmRegId();
			Thread thread = new Thread( new Runnable() {
				@Override
				public void run()
				{
					if ( FcmRegistrar.unregisterDevice( token ) )
						DalSessionManager.getInstance( appContext ).updateCountryCode( null );
				}
			} );
			thread.start();
		}
	}

	/**
	 * Passing null makes handleToken fetch the current token from Firebase instead of using a
	 * supplied one.
	 */
	public static void refreshRegistration( Context context )
	{
		handleToken(context, null);
	}

	/**
	 * A logged-in account registers the token; an account without a user name but with a stored
	 * token has that token unregistered. A null token means fetch it first.
	 */
	static void handleToken( Context context, String token )
	{
		DalAccount account = DalSessionManager.getInstance( context ).getAccount();
		if ( account == null )
			// No account to register FCM token for.
			return;

		if ( account.hasUserName() )
			// The user is logged in. Register the FCM token for the user.
			if ( token == null )
				requestFcmToken( context );
			else
				updateServerRegistration( context, token );
		else
			if ( !TextUtils.isEmpty( account.getGcmRegId() ) )
				// The user logged out or has been automatically logged out.
				clearStaleToken( context );
	}

	// Asynchronously retrieve the current InstanceID token & register it with the server for the
	// current account.
	public static void requestTokenAsync( Context context )
	{
		// Use a thread to retrieve the FCM token and send it to the server to register.

		final Context appContext = context.getApplicationContext();
		Thread thread = new Thread( new Runnable() {
			@Override
			public void run() {
				requestFcmToken( appContext );
			}
		} );
		thread.start();
	}

	/**
	 * The Firebase request returns at once; registration happens in the completion listener,
	 * possibly after this method has returned.
	 */
	private static void requestFcmToken( Context context )
	{
		final long startTime = System.currentTimeMillis();

		// Asynchronously retrieve the current token & register it with the server for the current account.
		final Context appContext = context.getApplicationContext();
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener( new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete( Task<InstanceIdResult> task ) {
				// Debug text only; it is not logged.
				if ( DalApplication.DEBUG )
				{
					String debugMessage = "Get FCM token task completion time: " + ( System.currentTimeMillis() - startTime );
				}

				// On failure nothing is registered or saved; a later refresh has to retry.
				if ( !task.isSuccessful() )
				{
					Log.w( TAG, Thread.currentThread() + " getInstanceId() failed", task.getException() );
					return;
				}

				// Get new Instance ID token
				InstanceIdResult result = task.getResult();
				if ( result != null ) {
					String token = result.getToken();

					if ( DalApplication.DEBUG )
					{
						String debugMessage = Thread.currentThread() + " Unique application instance ID: " + result.getId();
					}
					if ( DalApplication.DEBUG )
					{
						String debugMessage = Thread.currentThread() + " Token: " + token;
					}

					// Registration is attempted before the token is cached locally; the two are
					// independent, so a failed server update still leaves the token saved.
					updateServerRegistration( appContext, token );
					saveTokenToPrefs( appContext, token );
				}
			}
		} );

		if ( DalApplication.DEBUG )
		{
			String debugMessage = "Get FCM token task set up time: " + ( System.currentTimeMillis() - startTime );
		}
	}

	/**
	 * Returns false when there is no account, so no registration is attempted without one. A null
	 * stored token counts as changed. The token argument must not be null.
	 */
	private static boolean isTokenChanged( Context context, String token )
	{
		// Check to see if the account's current token is different from the token reported to the
		// app server. If an FCM token has changed, the account's token should be updated with the
		// app server.
		DalAccount account = DalSessionManager.getInstance( context ).getAccount();
		if ( account != null )
		{
			String regId = account.getGcmRegId();
			if ( DalApplication.DEBUG )
			{
				String debugMessage = Thread.currentThread() + " Account's current FCM token registered with the app server: " + regId;
			}

			if ( !token.equals( regId ) )
				return true;
		}

		return false;
	}

	/**
	 * Both the new token and the account's previous one are sent so the server can replace the old
	 * registration.
	 */
	private static void storeTokenForAccount( Context context, String token )
	{
		DalAccount account = DalSessionManager.getInstance( context ).getAccount();
		if ( account != null )
		{
			// Update the account's FCM token on our servers.
			boolean success = FcmRegistrar.registerDevice( account.getCustomerPassword(), account.getPassword(), token, account.getGcmRegId() );
			if ( success )
				DalSessionManager.getInstance( context ).updateCountryCode( token );
		}
	}

	/**
	 * A null token is never written, and an unchanged one is not rewritten.
	 */
	static void saveTokenToPrefs( Context context, String token )
	{
		SharedPreferences prefs = context.getSharedPreferences( "dal_prefs", Context.MODE_PRIVATE );
		String savedToken = prefs.getString( "fcm_token", null );

		if ( ( token != null )&&!token.equals( savedToken ) )
		{
			if ( DalApplication.DEBUG )
			{
				String debugMessage = Thread.currentThread() + " Saving FCM token to dal_prefs";
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( "fcm_token", token );

			// Apply the edits asynchronously rather than blocking the UI.
			editor.apply();
		}
		else
			if ( DalApplication.DEBUG )
			{
				String debugMessage = Thread.currentThread() + " FCM token already saved to dal_prefs";
			}
	}

	/**
	 * The background send happens only when the token differs from the one the account last
	 * registered, avoiding repeat server calls.
	 */
	private static void updateServerRegistration( Context context, String token )
	{
		if ( isTokenChanged( context, token ) )
		{
			if ( DalApplication.DEBUG )
			{
				String debugMessage = Thread.currentThread() + " App server registration update required.";
			}

			sendTokenInBackground( context, token );
		}
		else
			if ( DalApplication.DEBUG )
			{
				String debugMessage = Thread.currentThread() + " App server registration update not required.";
			}
	}

	//***********************************************************************************************
	// FCM notification data retrieval and logging
	//***********************************************************************************************

	private static String describeNotification( RemoteMessage.Notification notification )
	{
		String s = "null";

		if ( notification != null )
		{
			s = "[" + "Title: " + notification.getTitle() + " | " + "Body: " + notification.getBody() + "]";
		}

		return s;
	}

	/**
	 * A null message gives just the header with no fields.
	 */
	public static String describeMessage( RemoteMessage remoteMessage )
	{
		StringBuilder s = new StringBuilder();

		s.append( "RemoteMessage: " );
		if ( remoteMessage != null )
		{
			s.append( "\n   Message ID:        " );
			s.append( remoteMessage.getMessageId() );
			s.append( "\n   From:              " );
			s.append( remoteMessage.getFrom() );
			s.append( "\n   To:                " );
			s.append( remoteMessage.getTo() );
			s.append( "\n   Message type:      " );
			s.append( remoteMessage.getMessageType() );
			s.append( "\n   Sent time:         " );
			s.append( remoteMessage.getSentTime() );
			s.append( "\n   Priority:          " );
			s.append( priorityName( remoteMessage.getPriority() ) );
			s.append( "\n   Original priority: " );
			s.append( priorityName( remoteMessage.getOriginalPriority() ) );
			s.append( "\n   Collapse key:      " );
			s.append( remoteMessage.getCollapseKey() );
			s.append( "\n   TTL:               " );
			s.append( remoteMessage.getTtl() );
			s.append( "\n   Notification:      " );
			s.append( describeNotification( remoteMessage.getNotification() ) );
			s.append( "\n   Payload data:      " );
			s.append( remoteMessage.getData() );
		}

		return s.toString();
	}

	/**
	 * A null message gives an empty string.
	 */
	public static String describeMessageCompact( RemoteMessage remoteMessage )
	{
		StringBuilder s = new StringBuilder();

		if ( remoteMessage != null )
		{
			s.append( "Message ID: " );
			s.append( remoteMessage.getMessageId() );
			s.append( "\nFrom: " );
			s.append( remoteMessage.getFrom() );
			s.append( "\nTo: " );
			s.append( remoteMessage.getTo() );
			s.append( "\nMessage type: " );
			s.append( remoteMessage.getMessageType() );
			s.append( "\nSent time: " );
			s.append( remoteMessage.getSentTime() );
			s.append( "\nPriority: " );
			s.append( priorityName( remoteMessage.getPriority() ) );
			s.append( "\nOriginal priority: " );
			s.append( priorityName( remoteMessage.getOriginalPriority() ) );
			s.append( "\nCollapse key: " );
			s.append( remoteMessage.getCollapseKey() );
			s.append( "\nTTL: " );
			s.append( remoteMessage.getTtl() );
			s.append( "\nNotification: " );
			s.append( describeNotification( remoteMessage.getNotification() ) );
			s.append( "\nPayload data: " );
			s.append( remoteMessage.getData() );
		}

		return s.toString();
	}

	/**
	 * Only 1 and 2 have names; 0 and any other value are reported as unknown, always with the raw
	 * number first.
	 */
	private static String priorityName( int priority )
	{
		switch ( priority )
		{
			case 0: return priority + " (unknown)";

			case 1: return priority + " (high)";

			case 2: return priority + " (normal)";

			default: return priority + " (unknown)";
		}
	}
}
