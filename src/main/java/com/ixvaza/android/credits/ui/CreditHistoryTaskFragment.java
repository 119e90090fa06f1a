package com.ixvaza.android.credits.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;

/**
 * Headless fragment whose task is to get credit application
 * history associated with the user's account.
 */
public class CreditHistoryTaskFragment extends Fragment
{
   /** Tag labeling messages emitted by this class. */
   protected static final String TAG = CreditHistoryTaskFragment.class.getSimpleName();

   private Callbacks callbacks;          /** To callback activity with status of async operation. */
   private Context   appContext;         /** Application context. */
   private FetchTask fetchTask;          /** To perform command in the background. */
   private boolean   taskFinished;       /** Whether or not task finished. */


   /**
    * Callbacks for the calling activity to implement in order to receive notification
    * from this asynchronous fragment.
    *
    * Requests are made asynchronous in order to keep them from blocking the UI thread.
    *
    * Notifications are skipped while no activity is attached to the fragment.
    */
   public static interface Callbacks
   {
      /**
       * Emitted when request via fragment is initiated.
       */
      void onFetchStarted();

      /**
       * Emitted when request via fragment is fulfilled (meaning it either
       * succeeded or failed).
       *
       * @param tag tag of the task fragment
       * @param queryResult query result information, including outcome plus data if query successful
       */
      void onFetchFinished(String tag, DalWebQuery.QueryResult queryResult);

      /**
       * Emitted when request via task has been cancelled.
       */
      void onFetchCancelled();
   }

   /**
    * Creates new instance of the task fragment, setting its arguments.
    *
    * @param type indicates which type of credit to retrieve
    * @param from start of range, may be null
    * @param to end of range, may be null
    * @param max number of items to retrieve
    *
    * @return instance of fragment according to given parameters
    */
   public static CreditHistoryTaskFragment newInstance(String type, String from, String to, int max)
   {
      CreditHistoryTaskFragment frag = new CreditHistoryTaskFragment();

      Bundle args = new Bundle();
      args.putString("type", type);
      args.putString("from", from);
      args.putString("to", to);
      // Stored under "count", which onCreate reads back as max.
      args.putInt("count", max);

      frag.setArguments(args);

      return frag;
   }

   /**
    * @return whether task has finished
    */
   public boolean isTaskFinished()
   {
      return this.taskFinished;
   }

   /**
    * Called when the fragment is attached to its activity.
    */
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);

      try
      {
         // The hosting activity must implement Callbacks; any other activity fails here with a
         // descriptive ClassCastException.
         this.callbacks = (Callbacks) activity;
         // Only the application context is kept for the background work, so the task holds no
         // reference to the activity.
         this.appContext = activity.getApplicationContext();
      }
      catch (ClassCastException cce)
      {
         throw new ClassCastException(activity.toString()+" must implement CreditHistoryTaskFragment.Callbacks");
      }

   }

   /**
    * Starts task to get list of credit application history as part credit history
    * associated with the user's account.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Retain fragment across configuration changes
      setRetainInstance(true);

      // Pull out input arguments
      String type = getArguments().getString("type");
      String from = getArguments().getString("from");
      String to   = getArguments().getString("to");
      int    max  = getArguments().getInt("count");

      // Create and execute the async task
      this.fetchTask = new FetchTask(type, from, to, max);
      // The fetch starts once, when the fragment is created; setRetainInstance keeps this instance
      // across configuration changes, so onCreate is not re-run and the request is not repeated.
      this.fetchTask.execute();
   }

   /**
    * Called when the fragment is detached from its activity.
    */
   @Override
   public void onDetach()
   {
      // Release reference to callbacks
      this.callbacks = null;

      super.onDetach();
   }


   /*----------*/
   /* Task */
   /*----------*/

   /**
    * Inner class defining an asynchronous operation to be occur in the background.
    * A call to retrieve the list of credit application history associated with the user's account.
    */
   private class FetchTask extends AsyncTask<Void, Void, DalWebQuery.QueryResult>
   {
      private String type;
      private String from;
      private String to;
      private int    count;

      public FetchTask(String type, String from, String to, int count)
      {
         this.type  = type;
         this.from  = from;
         this.to    = to;
         this.count = count;
      }

      @Override
      protected DalWebQuery.QueryResult doInBackground(Void... args)
      {
         DalWebQuery.QueryResult queryResult = null;

         DalSessionManager sessionMgr = DalSessionManager.getInstance(appContext);
         DalAccount account = sessionMgr.getAccount();

         if (account != null)
         {
            // Left null when no account is signed in, so onFetchFinished can receive a null
            // result.
            queryResult = DalWebQuery.getCreditHistory(account.getCustomerPassword(), account.getPassword(), this.type, this.from, this.to, this.count);
         }

         return queryResult;
      }

      @Override
      protected void onPostExecute(DalWebQuery.QueryResult queryResult)
      {
         // Set before notifying so a host reacting to the callback sees the task as finished and
         // may start a new one.
         taskFinished = true;
         // The activity may be detached mid-rotation; the result is then dropped rather than
         // delivered to a stale host.
         if (callbacks != null)
         {
            callbacks.onFetchFinished(getTag(), queryResult);
         }
      }

      @Override
      protected void onCancelled()
      {
         // Cancellation also counts as finished, letting a later fetch replace this task.
         taskFinished = true;
         if (callbacks != null)
         {
            callbacks.onFetchCancelled();
         }
      }

      @Override
      protected void onPreExecute()
      {
         if (callbacks != null)
         {
            callbacks.onFetchStarted();
         }
      }
   }
}
