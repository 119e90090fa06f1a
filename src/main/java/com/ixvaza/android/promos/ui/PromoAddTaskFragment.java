/*
 * Redeems a promo code in the background from a headless fragment and reports the outcome to the
 * hosting activity through PromoAddTaskCallbacks. newInstance stores the code in the arguments,
 * and onCreate starts the AsyncTask. The fragment is retained, so it survives activity recreation
 * while the task keeps running. onAttach binds the callbacks to the current activity and onDetach
 * clears them, so a result that arrives while no activity is attached is dropped. taskFinished
 * still records that the task completed.
 */
package com.ixvaza.android.promos.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCustomer;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.util.EventLogger;

public class PromoAddTaskFragment  extends Fragment {
  protected static final String TAG = PromoAddTaskFragment.class.getSimpleName();

  private AddPromoTask addPromoTask;
  private Context appContext;
  private PromoAddTaskCallbacks callbacks;
  /**
   * Set on the main thread by onPostExecute or onCancelled. The activity reads it to tell a
   * running task from a finished one after it is recreated.
   */
  private boolean taskFinished;

  public static PromoAddTaskFragment newInstance( String promoCode ) {
    PromoAddTaskFragment fragment = new PromoAddTaskFragment();
    Bundle arguments = new Bundle();
    arguments.putString( "promoCode", promoCode );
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
      callbacks = (PromoAddTaskCallbacks) activity;
      // Stores the application context so the background work still has a context while no
      // activity is attached.
      appContext = activity.getApplicationContext();
    }catch( ClassCastException castEx ){
      // Rethrows with a message naming the activity that lacks the required interface.
      throw new ClassCastException( activity.toString() + " must implement PromoAddTaskFragment.Callbacks" );
    }
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    // Together with starting the task here, retention makes the task start once per fragment
    // rather than once per activity instance.
    setRetainInstance( true );
    Bundle arguments = getArguments();
    // Expects arguments created by newInstance; a fragment built any other way has no arguments
    // here.
    String promoCode = arguments.getString( "promoCode" );
    addPromoTask = new AddPromoTask( promoCode );
    addPromoTask.execute();
  }

  @Override
  public void onDetach() {
    callbacks = null;
    super.onDetach();
  }


  public interface PromoAddTaskCallbacks {
    /**
     * This method will be invoked when the asynchronous work that adds the promo code
     * is about to start.
     */
    void	onPromoTaskStarted();
    /**
     * This method will be invoked when the asynchronous work that adds the promo code
     * is finished.
     */
    void	onPromoTaskFinished( String fragmentTag, DalWebQuery.QueryResult r );
    /**
     * This method will be invoked when the asynchronous work that adds the promo code
     * is cancelled.
     */
    void	onPromoTaskCancelled();
  }


  private class AddPromoTask extends AsyncTask<Void, Void, DalWebQuery.QueryResult> {
    private String promoCode;

    public AddPromoTask( String promoCode ){
      this.promoCode = promoCode;
    }

    @Override
    protected DalWebQuery.QueryResult doInBackground( Void... params ) {
      // With no account the result stays null, and onPromoTaskFinished receives null.
      DalAccount account = DalSessionManager.getInstance( appContext ).
        getAccount();
      DalWebQuery.QueryResult result = null;
      if( account != null ){
        result = DalWebQuery.addPromo( account.getCustomerPassword(), account.getPassword(), promoCode );
        // On success the data is a Pair whose first element is the updated customer. It is saved
        // to the session when present, and the redemption is logged with the code as a parameter.
        if( DalWebQuery.WebQueryResponse.SUCCESS.equals( result.response ) ){
          DalCustomer customer = ((Pair<DalCustomer, DalStickerSet>) result.data).first;
          if( customer != null )
            DalSessionManager.getInstance(appContext).updateCustomer(customer);
          EventLogger.logAnalyticsEvent(appContext, appContext.getString(R.string.fa_event_promotion_redeemed),
              appContext.getString(R.string.fa_param_promotion_code), promoCode);
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute( DalWebQuery.QueryResult r ) {
      // Set before the callback, so a host that checks isTaskFinished during the callback sees
      // true.
      taskFinished = true;
      if( callbacks != null )
        callbacks.onPromoTaskFinished( getTag(), r );
    }

    @Override
    protected void onCancelled ( ) {
      taskFinished = true;
      if( callbacks != null )
        callbacks.onPromoTaskCancelled();
    }

    @Override
    protected void onPreExecute (){
      if( callbacks != null )
        callbacks.onPromoTaskStarted();
    }
  }

}
