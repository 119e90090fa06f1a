package com.ixvaza.android.callback.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.callback.CallbackCallData;
import com.ixvaza.android.callback.CallbackStateManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.EventLogger;

/**
 * Headless task fragment that asks the server for a callback call. It can be cancelled while
 * running, and in that case it hangs up any call the server has already created.
 */
public class CallbackCallTaskFragment extends Fragment {
	// Context
	private Context context;
	
	// Whether cancelling was requested while the task was running
	private boolean cancelRequested;
	
	// The call task to execute in the background
	private CallTask callTask;
	private boolean finished;
	
	// Callback interface
	public interface Callbacks {
		public void onCallbackTaskStarted();
		public void onCallbackTaskCancelled();
		public void onCallbackTaskResult(String callbackUuid, QueryResult result);
		public void onCallbackTaskEnded();
	}
	
	// The activity which implements the callback interface
	private Callbacks callbacks;
	
	/**
	 * The call data is stored as a Parcelable under "callData". It must not be null, because onCreate
	 * reads its number.
	 */
	public static CallbackCallTaskFragment newInstance(CallbackCallData callData) {
		CallbackCallTaskFragment fragment = new CallbackCallTaskFragment();
		
		Bundle args = new Bundle();
		args.putParcelable("callData", callData);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Does nothing before onCreate has created the task. If the request has already returned, the
	 * background code sees the flag and terminates the new call.
	 */
	public void cancelTask() {
		if (callTask != null) {
			callTask.cancel(true);
			cancelRequested = true;
		}
	}
	
	/**
	 * Becomes true once onPostExecute or onCancelled has run.
	 */
	public boolean isFinished() {
		return finished;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (DalApplication.DEBUG) {}
		try {
			callbacks = (Callbacks) activity;
			context = activity.getApplicationContext();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CallbackCallTaskFragment.Callbacks");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DalApplication.DEBUG) {}
		// Retained, so the request keeps running when the activity is recreated.
		setRetainInstance(true);
		
		Bundle args = getArguments();
		CallbackCallData callData = args.getParcelable("callData");
		
		// The call data is saved before the task starts so the callback state is already there
		// when the UI reads it.
		CallbackStateManager.saveCallbackData(context, false, callData);
		
		// Execute the background task
		callTask = new CallTask(callData.remoteNumber);
		callTask.execute();
	}
	
	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
		if (DalApplication.DEBUG) {}
	}
	
	private class CallTask extends AsyncTask<Void, Void, QueryResult> {
		private String uuid;
		
		public CallTask(String uuid) {
			this.uuid = uuid;
		}
		
		@Override
		protected QueryResult doInBackground(Void... params) {
			DalSessionManager sessionManager = DalSessionManager.getInstance(context);
			DalAccount account = sessionManager.getAccount();
			QueryResult result = null;
			
			if (account != null) {
				String email = account.getCustomerPassword();
				String basicHash = account.getPassword();
				// result is dereferenced below without a null check, so requestCallback must never
				// return null here.
				result = DalWebQuery.requestCallback(email, basicHash, uuid);
				
				// Track call analytics
				EventLogger.logAnalyticsEvent(context, 
						context.getString(R.string.fa_event_call),  
						context.getString(R.string.fa_param_call_type),
						"callback-internet");
				
				// Cancelling was requested in the meantime...
				if (WebQueryResponse.SUCCESS.equals(result.response) && cancelRequested) {
					// Terminate call
					String newCallUuid = (String) result.data;
					// The server answered with the uuid of the new call in result.data. This uuid
					// is used, not the one in the request, to hang up the call the user no longer
					// wants.
					DalWebQuery.terminateCall(email, basicHash, newCallUuid);
				}
			}

			return result;
		}
		
		@Override
		protected void onPreExecute() {
			if (callbacks != null) callbacks.onCallbackTaskStarted();
		}
		
		@Override
		protected void onPostExecute(QueryResult result) {
			finished = true;
			
			// Await the call on success, else stop the callback state manager (no further updates)
			if (result != null && WebQueryResponse.SUCCESS.equals(result.response)) {
				// data holds the new call's uuid, the same value the background code terminates
				// after a cancel.
				String newUuid = (String) result.data; 
				CallbackStateManager.startAwaitingCall(context, newUuid);
			} else {
				CallbackStateManager.stopCallbackUpdates(context);
			}
			
			if (callbacks != null) callbacks.onCallbackTaskResult(getTag(), result);
		}
		
		@Override
		protected void onCancelled() {
			finished = true;
			
			// Stop the callback state manager (no further updates)
			CallbackStateManager.stopCallbackUpdates(context);
			
			if (callbacks != null) callbacks.onCallbackTaskCancelled();
		}
	}
}
