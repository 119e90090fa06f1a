/*
 * Runs one call-termination request off the main thread inside a retained, headless fragment and
 * reports its progress to the hosting activity. onAttach stores the activity as the Callbacks
 * target and keeps its application context, which onCreate and the task then rely on. onCreate
 * reads the uuid from the arguments, marks the callback state as terminating and starts
 * TerminateTask. The task sends the request in the background, then on the main thread stops
 * callback updates and reports either the result or a cancellation.
 */
package com.ixvaza.android.callback.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.callback.CallbackStateManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.model.DalAccount;

public class CallTerminateTaskFragment extends Fragment {
	/**
	 * Application context taken in onAttach; it outlives the activity, so the retained task can
	 * keep using it after the activity is re-created.
	 */
	private Context context;
	
	// The terminate task to execute in the background
	private TerminateTask terminateTask;
	private boolean finished;
	
	// Callback interface
	public interface Callbacks {
		public void onTaskCancelled();
		public void onTaskStarted();
		public void onTaskResult(String uuid, QueryResult result);
	}
	
	// The activity which implements the callback interface
	private Callbacks callbacks;
	
	/**
	 * The uuid travels in the arguments bundle under "callUuid", so it is read again in onCreate instead
	 * of being passed to a constructor.
	 */
	public static CallTerminateTaskFragment newInstance(String uuid) {
		CallTerminateTaskFragment fragment = new CallTerminateTaskFragment();
		
		Bundle args = new Bundle();
		args.putString("callUuid", uuid);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (DalApplication.DEBUG) {}
		try {
			callbacks = (Callbacks) activity;
			context = activity.getApplicationContext();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CallTerminateTaskFragment.Callbacks");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DalApplication.DEBUG) {}
		// Retaining keeps this instance, and with it the single running task, across activity
		// re-creation; onCreate then runs once, while onAttach points callbacks at each new
		// activity.
		setRetainInstance(true);
		
		Bundle args = getArguments();
		String uuid = args.getString("callUuid");
		
		CallbackStateManager.markTerminating(context);
		
		// Execute the background task
		terminateTask = new TerminateTask(uuid);
		terminateTask.execute();
	}
	
	@Override
	public void onDetach() {
		// Cleared so the task's main-thread handlers, which null-check it, skip reporting while no
		// activity is attached.
		callbacks = null;
		super.onDetach();
		if (DalApplication.DEBUG) {}
	}
	
	private class TerminateTask extends AsyncTask<Void, Void, QueryResult> {
		private String uuid;
		
		public TerminateTask(String uuid) {
			this.uuid = uuid;
		}
		
		@Override
		protected QueryResult doInBackground(Void... params) {
			DalSessionManager sessionManager = DalSessionManager.getInstance(context);
			DalAccount account = sessionManager.getAccount();
			QueryResult result = null;
			
			// With no stored account no request is sent and the result stays null, which
			// onPostExecute still passes on.
			if (account != null) {
				String email = account.getCustomerPassword();
				String basicHash = account.getPassword();
				result = DalWebQuery.terminateCall(email, basicHash, uuid);
			}

			return result;
		}
		
		@Override
		protected void onPreExecute() {
			if (callbacks != null) callbacks.onTaskStarted();
		}
		
		@Override
		protected void onPostExecute(QueryResult result) {
			finished = true;
			
			// Stop the callback state manager (no further updates)
			CallbackStateManager.stopCallbackUpdates(context);

			// The first argument is this fragment's tag, not the uuid the task holds.
			if (callbacks != null) callbacks.onTaskResult(getTag(), result);
		}
		
		@Override
		protected void onCancelled() {
			finished = true;
			
			// Stop the callback state manager (no further updates)
			CallbackStateManager.stopCallbackUpdates(context);
			
			if (callbacks != null) callbacks.onTaskCancelled();
		}
	}
}
