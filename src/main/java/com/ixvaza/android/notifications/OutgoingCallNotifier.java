/*
 * Shows an ongoing outgoing-call notification by promoting DalService to the foreground, and later
 * takes it out of the foreground. Both public entry points check the calling thread and, when it
 * is not the main thread, post the work to the main looper. postOutgoingCallNotification builds
 * the notification and sets notificationPending, and releaseOutgoingCall uses that flag to decide
 * whether there is anything to remove. The remote party is also written to the shared
 * NotificationHelper.remoteParty field.
 */
package com.ixvaza.android.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.ui.ActiveCallActivity;

public class OutgoingCallNotifier {
  /**
   * True from a successful promotion until the next release, so dismissing when nothing was shown
   * does nothing, and repeated dismissals remove the foreground state once.
   */
  private static boolean notificationPending;

  static void showOutgoingCallNotification( final Context context, final String remoteParty ){
    postOutgoingCallNotification(context, remoteParty);
  };

  public static void dismissOutgoingCall( final Context context ){
    if( Looper.getMainLooper().getThread() == Thread.currentThread() ){
      releaseOutgoingCall(context);
    }else{
      // Caller thread is not the UI thread: post to the main thread.
      new Handler(Looper.getMainLooper()).post(new Runnable(){
        @Override
        public void run(){
          releaseOutgoingCall(context);
        }
      });
    }
  }

  /**
   * Runs on the main thread when reached through dismissOutgoingCall. It clears the flag only
   * after the foreground state has been removed.
   */
  private static void releaseOutgoingCall( Context context ){
    if( notificationPending ) {
      DalService.removeFromForeground(true);
      notificationPending = false;
    }
  }

  /**
   * Request code 0 plus FLAG_CANCEL_CURRENT means each call cancels any matching earlier
   * PendingIntent and creates a new one, so the "remote_party" extra always carries the latest
   * value. SINGLE_TOP with CLEAR_TOP reuses an existing ActiveCallActivity instead of stacking
   * another copy.
   */
  private static PendingIntent createActiveCallIntent(Context context, String remoteParty) {
    Intent intent = new Intent(context, ActiveCallActivity.class);
    intent.putExtra("remote_party", remoteParty);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void showOutgoingCall( final Context context, final String remoteParty ){
    if( Looper.getMainLooper().getThread() == Thread.currentThread() ){
      postOutgoingCallNotification(context, remoteParty);
    }else{
      // Caller thread is not the UI thread: post to the main thread.
      new Handler(Looper.getMainLooper()).post(new Runnable(){
        @Override
        public void run(){
          // Delegates to the same builder path as the main-thread branch, only deferred to the
          // main looper.
          showOutgoingCallNotification(context, remoteParty);
        }
      });
    }
  };

  private static void postOutgoingCallNotification( final Context context, final String remoteParty ){
    // Stored before the notification is built, so other code reading NotificationHelper sees the
    // party of the most recent call.
    NotificationHelper.remoteParty = remoteParty;
    NotificationCompat.Builder builder;
    String message = context.getString(R.string.notify_outgoing_ixvaza_call);
    if(NotificationChannels.supportsChannels()) {
      String channelId = NotificationChannels.verifyCallInfoChannel(context);
      builder = new NotificationCompat.Builder(context, channelId);
    }else{
      builder = new NotificationCompat.Builder(context);
    }
    builder.setContentTitle(remoteParty);
    builder.setContentText(message);
    builder.setSmallIcon(R.drawable.ic_stat_notify_outgoing_call);
    // Ongoing and not auto-cancelled, so tapping or swiping does not remove it; it stays until
    // dismissOutgoingCall releases the foreground state.
    builder.setAutoCancel(false);
    builder.setOngoing(true);
    builder.setWhen(java.lang.System.currentTimeMillis());
    builder.setShowWhen(true);
    builder.setTicker(remoteParty + "\n" + message);
    builder.setCategory(NotificationCompat.CATEGORY_STATUS);
    if( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ) {
      // Previous PendingIntent is canceled on KitKat
      final PendingIntent previousIntent = createActiveCallIntent(context, remoteParty);
      if( previousIntent != null )
        previousIntent.cancel();
    }
    // Built after the KitKat cancel above, so the notification always gets a fresh, uncancelled
    // PendingIntent.
    PendingIntent pendingIntent = createActiveCallIntent(context, remoteParty);
    builder.setContentIntent(pendingIntent);
    // Uses NotificationHelper.messageId as the notification id. The flag is set only after this
    // call returns.
    DalService.promoteToForeground( NotificationHelper.messageId, builder.build() );
    notificationPending = true;
  }
}
