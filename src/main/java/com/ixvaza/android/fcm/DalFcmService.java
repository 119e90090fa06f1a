package com.ixvaza.android.fcm;

import android.content.Intent;
import android.text.TextUtils;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.notifications.ReferralNotifier;
import com.ixvaza.android.sip.DalService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the app server's push messages. A push carries a "poke" ("call" for an incoming call,
 * "msg" for chat) that is handed to DalService, which registers SIP or reconnects the chat to
 * receive what is waiting; a group chat push also names its room, which is then synced first.
 * A "referral" poke tells of a completed referral (referrer_name, referrals, bonus) and is shown
 * as the referral notification.
 */
public class DalFcmService extends FirebaseMessagingService {

	/**
	 * The room id of the last group chat push; ChatRoomManager retrieves this room's messages
	 * first and clears it.
	 */
	public static volatile String lastGroupRoomId;

	@Override
	public void onMessageReceived( RemoteMessage remoteMessage )
	{
		if ( DalApplication.DEBUG )
		{
			String debugMessage = FcmManager.describeMessage( remoteMessage );
		}

		Map<String, String> data = remoteMessage.getData();
		String poke = data.get( "poke" );
		// A push without a poke is ignored.
		if ( TextUtils.isEmpty( poke ) )
			return;

		// A referral poke is handled entirely here and never reaches DalService.
		if ( poke.equals( "referral" ) )
		{
			ReferralNotifier.showReferralCompleteNotification( this, data.get( "referrer_name" ),
					intValue( data.get( "referrals" ) ), intValue( data.get( "bonus" ) ) );
			return;
		}

		String roomId = data.get( "room_id" );
		// Set before the service starts so it can see the room. A later push without a room keeps
		// the earlier id until ChatRoomManager clears it.
		if ( !TextUtils.isEmpty( roomId ) )
			lastGroupRoomId = roomId;

		Intent intent = new Intent( this, DalService.class );
		intent.putExtra( "incoming_poke", poke );
		ServiceLauncher.startServiceSafely( this, intent );
	}

	/** A number of the push's data; absent or malformed reads as 0. */
	private static int intValue( String value )
	{
		try
		{
			return Integer.parseInt( value );
		}
		catch ( NumberFormatException e )
		{
			return 0;
		}
	}

	@Override
	public void onNewToken( String token )
	{
		// The token is stored first, so it is kept even if handling it fails.
		FcmManager.saveTokenToPrefs( this, token );
		FcmManager.handleToken( this, token );
	}
}
