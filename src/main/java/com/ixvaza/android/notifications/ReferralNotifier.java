/*
 * Builds and posts the referral-complete notification and cancels it on request. Each posted
 * notification uses the same id, NotificationHelper.referralId, with the referrer name as the tag,
 * or "unknown" when the name is empty. A second completion for the same referrer therefore
 * replaces the first, while different referrers get separate entries. Tapping opens
 * ReferralsActivity on top of a synthesized back stack.
 */
package com.ixvaza.android.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.ixvaza.android.R;
import com.ixvaza.android.referrals.ui.ReferralsActivity;

/**
 * Posts and cancels the referral notification; every referral shares referralId and is told apart
 * by tag.
 */
public class ReferralNotifier {

  /**
   * Cancels a pending referral notification.
   *
   * @param context The context to create the {@link NotificationManager} from.
   */
  public static void cancelReferralNotification( Context context, String tag ) {
    // The tag must match the one used when posting, so a notification shown for an empty referrer
    // name is cancelled with "unknown".
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
    notificationManager.cancel( tag, NotificationHelper.referralId );
  }

  /**
   * addParentStack adds the parent chain declared for ReferralsActivity, so Back from the opened
   * screen goes up through those parents. Request code 0 with FLAG_UPDATE_CURRENT reuses one
   * PendingIntent across calls.
   */
  private static PendingIntent createReferralPendingIntent( Context context ) {

    Intent contentIntent = new Intent( context, ReferralsActivity.class );
    contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addParentStack(ReferralsActivity.class);
    stackBuilder.addNextIntent(contentIntent);

    return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Shows the referral-complete notification.
   *
   * @param context The context to use.
   * @param referrerName The name of the source contact.
   * @param referrals The referral count shown in the message.
   * @param bonus The bonus shown in the message when positive.
   */
  public static void showReferralCompleteNotification(Context context,
                                             String referrerName,
                                             int referrals,
                                             int bonus) {
    NotificationCompat.Builder builder;
    if(NotificationChannels.supportsChannels()) {
      String channelId = NotificationChannels.generalChannelId;
      builder = new NotificationCompat.Builder(context, channelId);
    }else {
      builder = new NotificationCompat.Builder(context);
    }
    builder.setContentTitle(context.getString(R.string.notify_referral_complete_title));
    String message;
    // An empty or null name uses text1 with only the count, for example count 3. A name such as
    // "Ana" uses text2 with "Ana" and 3.
    if( TextUtils.isEmpty(referrerName) ){
      message = String.format(context.getString(R.string.notify_referral_complete_text1), referrals);
    }else{
      message = String.format(context.getString(R.string.notify_referral_complete_text2), referrerName, referrals);
    }
    // A bonus of 0 or less adds nothing. A bonus of 5 appends a space and text3 formatted with 5.
    if( bonus > 0 ){
      message = message + " " + String.format(context.getString(R.string.notify_referral_complete_text3), bonus);
    }
    builder.setContentText(message);
    builder.setSmallIcon(R.drawable.ic_stat_notify_chat);
    builder.setAutoCancel(true);
    builder.setWhen(java.lang.System.currentTimeMillis());
    builder.setShowWhen(true);
    builder.setTicker(message);
    builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(message);
    builder.setStyle(bigTextStyle);
    NotificationHelper.applyAlertDefaults(builder, false, context, R.color.dal_dark_accent);
    // The value 1 equals NotificationCompat.PRIORITY_HIGH.
    builder.setPriority(1);
    if( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ) {
      // Previous PendingIntent is canceled on KitKat
      final PendingIntent previousIntent = createReferralPendingIntent(context);
      if (previousIntent != null)
        previousIntent.cancel();
    }
    // The content intent is built after the KitKat cancel above, so the notification holds a live
    // PendingIntent.
    builder.setContentIntent(createReferralPendingIntent(context));
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
    // The tag decides which earlier referral notification this one replaces; see the overview.
    notificationManager.notify(TextUtils.isEmpty(referrerName)? "unknown" : referrerName,
                      NotificationHelper.referralId, builder.build() );
  }

}
