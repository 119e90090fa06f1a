/*
 * A started service that fetches the signed-in account's call history on a background thread and
 * broadcasts it within this app. onStartCommand reads an optional delay from the intent and hands
 * it to asyncCallHistory. The worker thread waits, retries the fetch on network errors, and
 * broadcasts the data on success. It stops the service at the end of its run.
 */
package com.ixvaza.android.calllogs;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;

import java.io.Serializable;

public class CallHistoryService extends Service {

  public static final String logTag = CallHistoryService.class.getSimpleName();


  /**
   * With no account the worker neither waits nor fetches and goes straight to stopping the
   * service; a delay of zero or less skips the sleep.
   */
  private void asyncCallHistory(int delayMS){
    Thread worker = new Thread(new Runnable(){
      public void run(){
        if (DalApplication.DEBUG) {
          String message = Thread.currentThread() + " Worker thread's run() in asyncCallHistory()";
        }

        if (DalApplication.DEBUG) {
          String message = "delay: " + delayMS;
        }

        DalSessionManager sessionManager = DalSessionManager.getInstance(CallHistoryService.this);
        DalAccount account = sessionManager.getAccount();

        if (account != null) {
          if (delayMS > 0) {
            try { Thread.sleep(delayMS); } catch(InterruptedException ex) {/*ignore*/}
          }

          int attempt = 0;

          // retry up to three times while the network fails
          DalWebQuery.QueryResult queryResult = new DalWebQuery.QueryResult();
          // Seeding the result with NETWORK_ERROR forces at least one fetch. The loop then ends on
          // any other response or after three tries, since attempt values 0, 1 and 2 pass the
          // attempt+1<=3 test and 3 does not.
          queryResult.response = DalWebQuery.WebQueryResponse.NETWORK_ERROR;
          while (attempt+1<=3 && queryResult != null && queryResult.response.equals(DalWebQuery.WebQueryResponse.NETWORK_ERROR)) {
            queryResult = sessionManager.fetchCallHistory(account);
            attempt++;
          }

          // If all three tries ended in network errors, nothing is broadcast.
          if (queryResult.response.equals(DalWebQuery.WebQueryResponse.SUCCESS)) {
            Intent callHistoryActivityIntent = new Intent();
            callHistoryActivityIntent.setAction("com.ixvaza.android.ACTION_CALL_HISTORY_UPDATED");
            // Setting the package limits delivery to receivers inside this app.
            callHistoryActivityIntent.setPackage(getPackageName());
            callHistoryActivityIntent.putExtra("call_history", (Serializable)queryResult.data);
            sendBroadcast(callHistoryActivityIntent);
          }

        }

        CallHistoryService.this.stopSelf();
      }
    });
    worker.start();
  }

  @Override
  public void onCreate(){
    if (DalApplication.DEBUG) {
      String message = Thread.currentThread() + " onCreate()";
    }
    super.onCreate();
  }

  @Override
  public void onDestroy(){
    if (DalApplication.DEBUG) {
      String message = Thread.currentThread() + " onDestroy()";
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (DalApplication.DEBUG) {
      String message = Thread.currentThread() + " onStartCommand()";
    }
    Bundle args = intent.getExtras();
    // Missing extras and a missing "delay_time" key both give 0, since Bundle.getInt returns 0 for
    // an absent key, so the fetch starts at once.
    int delay_time = (args == null ? 0 : args.getInt("delay_time"));
    asyncCallHistory(delay_time);
    // START_NOT_STICKY tells the system not to recreate the service for this start if its process
    // is killed before the work ends.
    return Service.START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
