/*
 * Shows a title-less dialog with four choices about rating the app, and records the choice in the
 * shared-preference state that FeedbackTicker keeps. Rating or contacting turns prompting off
 * before opening the store or a browser. "Later" and cancelling both reset the ticker to 10, so
 * the prompt returns only after it climbs back to 50. "No" turns prompting off. Each click
 * dismisses the dialog first, then acts only if the fragment still has an activity.
 */
package com.ixvaza.android.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;

public class RateAppDialogFragment extends DialogFragment implements View.OnClickListener
{
	private static final String TAG = RateAppDialogFragment.class.getSimpleName();

	/**
	 * Prompting is disabled before the launch, so it stays off even when no browser can take the
	 * intent and only the toast is shown.
	 */
	private void openContactPage( Activity activity )
	{
		FeedbackTicker.setPromptingEnabled( activity, false );

		Uri uri = Uri.parse( "https://www.app-vendor.example/help/contact-us/" );
		Intent intent = new Intent( Intent.ACTION_VIEW, uri );

		// Start another activity with the intent - New task flag constant is only required when
		// calling from a non-activity.
		try
		{
			startActivity( intent );
		}
		catch ( Exception e )
		{
			Toast.makeText( activity, R.string.unable_to_launch_browser, Toast.LENGTH_SHORT ).show();
		}
	}

	// Call openAppStore only if the activity is not null.
	private void openAppStore( Activity activity )
	{
		FeedbackTicker.setPromptingEnabled( activity, false );

		String nativeStoreUriString = "market://details?id=" + activity.getPackageName();
		// Debug text only; it is not logged.
		if ( DalApplication.DEBUG )
		{
			String debugMessage = "marketUriString: " + nativeStoreUriString;
		}

		// The market scheme opens the installed store app. If no app handles it,
		// ActivityNotFoundException sends the user to the same listing on the Play Store website
		// instead.
		try
		{
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( nativeStoreUriString ) );
			startActivity(intent);
		}
		catch ( android.content.ActivityNotFoundException e )
		{
			String webUriString = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
			if ( DalApplication.DEBUG )
			{
				String debugMessage = "webUriString: " + webUriString;
			}

			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( webUriString ) );
			startActivity(intent);
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Theme 0 keeps the default theme for the no-title style.
		setStyle( STYLE_NO_TITLE, 0 );
	}

	@Override
	public void onCancel( DialogInterface dialog )
	{
		super.onCancel( dialog );
		if ( DalApplication.DEBUG )
		{
			String debugMessage = "onCancel() called " + getActivity();
		}

		// The dialog was cancelled, so ask again later.
		if ( getActivity() != null )
			FeedbackTicker.resetTicker( getActivity() );
	}

	@Override
	public void onClick( View view )
	{
		// Dismiss this dialog.
		dismiss();

		Activity activity = getActivity();
		if ( activity == null )
			return;

		// Handle the click.
		switch ( view.getId() )
		{
			// Setting the ticker to 10 keeps shouldShowRateDialog false until incrementTicker has
			// added 40 more.
			case R.id.laterButton:
				FeedbackTicker.resetTicker( activity );
				break;
			case R.id.noButton:
				FeedbackTicker.setPromptingEnabled( activity, false );
				break;
			case R.id.rateAppButton:
				openAppStore( activity );
				break;
			case R.id.feedbackButton:
				openContactPage( activity );
				break;
		}
	}

	@Override
	public void onDismiss( DialogInterface dialog )
	{
		super.onDismiss( dialog );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.rate_app_dialog_fragment, container, false );

		// getDialog() returns null when the fragment is not shown as a dialog. The empty catch
		// lets the view still be built in that case.
		try
		{
			Dialog dialog = getDialog();
			dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		}
		catch ( Exception e )
		{
		}

		// All four buttons share this fragment's onClick, which tells them apart by view ID.
		Button rateAppButton = view.findViewById( R.id.rateAppButton );
		rateAppButton.setOnClickListener( this );
		Button contactButton = view.findViewById( R.id.feedbackButton );
		contactButton.setOnClickListener( this );
		Button laterButton = view.findViewById( R.id.laterButton );
		laterButton.setOnClickListener( this );
		Button noButton = view.findViewById( R.id.noButton );
		noButton.setOnClickListener( this );

		return view;
	}
}
