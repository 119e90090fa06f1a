package com.ixvaza.android.fcm;

import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;

/**
 * Registers and unregisters the device's push token with the app server (device_register /
 * device_unregister). Both make a blocking server call, so they run off the main thread.
 */
public class FcmRegistrar {

	/**
	 * Registers the token for the account; the old token, if any, is sent so the server can
	 * replace that registration. True when the server accepted it.
	 */
	public static boolean registerDevice( String authName, String authToken, String token, String oldToken )
	{
		QueryResult result = DalWebQuery.registerDevice( authName, authToken, token, oldToken );
		// Any other outcome, including a server error or a null response, gives false.
		return WebQueryResponse.SUCCESS.equals( result.response );
	}

	/**
	 * Unregisters the token. True when the server accepted it.
	 */
	public static boolean unregisterDevice( String token )
	{
		QueryResult result = DalWebQuery.unregisterDevice( token );
		// As with registration, only SUCCESS gives true.
		return WebQueryResponse.SUCCESS.equals( result.response );
	}
}
