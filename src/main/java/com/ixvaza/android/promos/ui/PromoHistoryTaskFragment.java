/*
 * Loads promo credit history in the background from a retained headless fragment and reports to
 * the hosting activity through PromoHistoryTaskCallbacks. newInstance puts the from and to bounds
 * and the row count into the arguments, and onCreate reads them and starts the AsyncTask.
 * Retention keeps the task alive across activity recreation. onAttach and onDetach bind and clear
 * the callbacks, so a result delivered while detached is dropped, while taskFinished still records
 * completion.
 */
package com.ixvaza.android.promos.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;

public class PromoHistoryTaskFragment extends Fragment {
  protected static final String TAG = PromoHistoryTaskFragment.class.getSimpleName();

  private Context appContext;
  private PromoHistoryTaskCallbacks callbacks;
  private HistoryTask historyTask;
  /**
   * Written on the main thread by onPostExecute or onCancelled, and read through isTaskFinished.
   */
  private boolean taskFinished;

  public static PromoHistoryTaskFragment newInstance( String from, String to, int count ) {
    PromoHistoryTaskFragment fragment = new PromoHistoryTaskFragment();
    Bundle arguments = new Bundle();
    arguments.putString( "from", from );
    arguments.putString( "to", to );
    arguments.putInt( "count", count );
    fragment.setArguments( arguments );
    return fragment;
  }

  public boolean isTaskFinished() {
    return taskFinished;
  }

  @Override
  public void onAttach( Activity activity ){
    super.onAttach( activity );
    try{
      callbacks = (PromoHistoryTaskCallbacks) activity;
      // The application context is used by the background task so it does not depend on the
      // attached activity.
      appContext = activity.getApplicationContext();
    }catch( ClassCastException castEx ){
      throw new ClassCastException( activity.toString() + " must implement PromoHistoryTaskFragment.Callbacks" );
    }
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setRetainInstance( true );
    Bundle arguments = getArguments();
    String from = arguments.getString( "from" );
    String to = arguments.getString( "to" );
    // A missing count falls back to 0. The two date strings are passed on as given, null included.
    int count = arguments.getInt( "count", 0 );
    historyTask = new HistoryTask( from, to, count );
    historyTask.execute();
  }

  @Override
  public void onDetach() {
    callbacks = null;
    super.onDetach();
  }

  /**
   * Define a callback interface to notify the UI subscribers about task progress.
   */
  public interface PromoHistoryTaskCallbacks {
    void	onHistoryLoadStarted();
    /**
     * The result is null when there was no account. The tag lets the receiver map this task to its
     * UI fragment.
     */
    void	onHistoryLoadFinished( String fragmentTag, DalWebQuery.QueryResult result );
    void	onHistoryLoadCancelled();
  }

  private class HistoryTask extends AsyncTask<Void, Void, DalWebQuery.QueryResult> {
    private String fromDate;
    private String toDate;
    private int count;

    public HistoryTask( String fromDate, String toDate, int count ){
      this.fromDate = fromDate;
      this.toDate = toDate;
      this.count = count;
    }

    @Override
    protected DalWebQuery.QueryResult doInBackground( Void... params ) {
      DalAccount account = DalSessionManager.getInstance( appContext ).getAccount();
      DalWebQuery.QueryResult result = null;
      // Without an account no query is made and the callback receives null.
      if( account != null ){
        result = DalWebQuery.getPromoHistory( account.getCustomerPassword(), account.getPassword(),
            fromDate, toDate, count );
      }
      return result;
    }

    @Override
    protected void onPostExecute( DalWebQuery.QueryResult r ) {
      taskFinished = true;
      if( callbacks != null )
        callbacks.onHistoryLoadFinished( getTag(), r );
    }

    @Override
    protected void onCancelled ( ) {
      taskFinished = true;
      if( callbacks != null )
        callbacks.onHistoryLoadCancelled();
    }

    @Override
    protected void onPreExecute (){
      if( callbacks != null )
        callbacks.onHistoryLoadStarted();
    }
  }

}
