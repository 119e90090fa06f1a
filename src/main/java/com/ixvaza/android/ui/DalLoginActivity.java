/*
 * Login screen that checks the network and both fields, then logs out any current session and
 * starts an asynchronous login through DalSessionManager. The callback closes the progress dialog
 * and routes on the result code. On success it starts the update service, opens the main or a
 * caller id screen based on the account, finishes, and broadcasts a logged-in action. On failure
 * it shows a non-cancelable error dialog. Static prefill fields let other code hand in
 * credentials, which onStart copies into the fields once and then clears.
 */
package com.ixvaza.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.DalUpdateService;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.callerid.ui.CallerIdAddActivity;
import com.ixvaza.android.callerid.ui.CallerIdConfirmActivity;
import com.ixvaza.android.fcm.FcmManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.util.UiUtils;

public class DalLoginActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Package-visible and static. onStart reads each value once and resets it to null, so it fills
	 * the field only on the next start.
	 */
	static String prefillEmail = null;
	static String prefillPassword = null;

	private EditText emailEditText;
	private EditText passwordEditText;


	private void attemptLogin() {

		// The same manager is reused later in the callback to reopen the keyboard after rejected
		// credentials.
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

		// The network is checked before the fields, so when offline, empty fields are never
		// reported.
		if (!NetworkStateMonitor.isNetworkAvailable(this)) {
			showErrorDialog(R.string.no_network_available_msg);
			return;
		}

		// Both values are trimmed, so whitespace-only input counts as missing, and spaces around
		// the password are dropped before it is sent.
		final String email = emailEditText.getText().toString().trim();
		if (email.equals("")) {
			showShortToast(R.string.email_missing_msg);
			emailEditText.requestFocus();
			imm.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);
			return;
		}
		final String password = passwordEditText.getText().toString().trim();
		if (password.equals("")) {
			showShortToast(R.string.password_missing_msg);
			passwordEditText.requestFocus();
			imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
			return;
		}
		// Only the response callback dismisses this dialog.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.logging_in_progress_msg), true);		
		final DalSessionManager.ResponseCallback callback = new DalSessionManager.ResponseCallback() {
			@Override
			public void onResponse(DalWebQuery.QueryResult result) {

				// The dialog is dismissed only when UiUtils reports that the activity is neither
				// null nor destroyed, and only if it is still showing.
				if (!UiUtils.isNullOrDestroyed(DalLoginActivity.this, "DalLoginActivity") && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// When isCreditLow returns false, the version dialog is shown and the result is
				// ignored, even on SUCCESS.
				if (!DalSessionManager.getInstance(DalLoginActivity.this).isCreditLow()) {
					showErrorDialog(R.string.version_not_supported_msg);
					return;
				}

				switch (result.response) {
					case SUCCESS: {

						// Start the update service, excluding the customer login
						Intent intent = new Intent(DalLoginActivity.this, DalUpdateService.class);
						intent.putExtra("exclude_customer_login", true);
						ServiceLauncher.startServiceSafely(DalLoginActivity.this, intent);

						// Check if user has set a username. If YES go into main activity
						// Otherwise go to confirm or add caller id activity
						DalAccount account = DalSessionManager.getInstance(DalLoginActivity.this).getAccount();
						// With a null account, no screen is started, but the activity still
						// finishes and sends the broadcast.
						if (account != null) {
							if (account.hasUserName()) {
								Intent mainActivity = new Intent(DalLoginActivity.this, DalMainActivity.class);
								startActivity(mainActivity);
							} else {
								if (account.hasSecondaryKey()) {
									Intent confirmCallerIdActivity = new Intent(DalLoginActivity.this, CallerIdConfirmActivity.class);
									confirmCallerIdActivity.putExtra("started_from_login", true);
									startActivity(confirmCallerIdActivity);
								} else {
									Intent addCallerIdActivity = new Intent(DalLoginActivity.this, CallerIdAddActivity.class);
									addCallerIdActivity.putExtra("started_from_login", true);
									startActivity(addCallerIdActivity);
								}
							}
						}

						// Finishing after startActivity removes the login screen from the back
						// stack beneath the next screen.
						finish();

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixvaza.android.ACTION_LOGGED_IN");
						sendBroadcast(broadcastIntent);
						break;
					}

					case SE_eCustNotFound:
					case SE_eCustAuthorizationFailed: {
						showErrorDialog(R.string.cust_invalid_credentials);
						// Reopens the keyboard on the focused field so the credentials can be
						// corrected.
						imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
						break;
					}

					case SE_eCustDisabled: {
						showErrorDialog(R.string.cust_disabled_account);
						break;
					}

					case SE_UNKNOWN: {
						showErrorDialog(R.string.cust_login_unknown_se);
						break;
					}

					case INVALID_RESPONSE:
					case UNEXPECTED_ERROR:
					case NETWORK_ERROR:
					case UNEXPECTED_RESPONSE: {
						showErrorDialog(R.string.network_general_error_msg);
						break;
					}

					case NETWORK_TIMEOUT_ERROR: {
						showErrorDialog(R.string.network_timeout_msg);
						break;
					}

					// Covers any response value not listed above.
					default: {
						showErrorDialog(R.string.cust_login_general_error);
						break;
					}

				}

			}
		};
			
		// Logging out first means the new login starts from no session.
		DalSessionManager sessionManager = DalSessionManager.getInstance(this);
		sessionManager.logout();
		sessionManager.asyncLogin(email, password, null, DalAccount.Type.DAL_AUTH,  callback);

	}
	

	private void showErrorDialog(final int messageResId) {
		
		// isDestroyed exists only from API 17; older versions fall back to isFinishing. Either
		// way, no dialog is shown once the activity is going away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (DalLoginActivity.this.isDestroyed()) return;
		} else {
			if (DalLoginActivity.this.isFinishing()) return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(DalLoginActivity.this, R.style.AlertDialogCustom);
		builder.setMessage(messageResId);
		builder.setCancelable(false);
		// Only the version message changes the button label to update. Only that message opens the
		// store listing and finishes the activity on click.
		builder.setPositiveButton(messageResId == R.string.version_not_supported_msg ? R.string.update : R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (messageResId == R.string.version_not_supported_msg) {
					openPlayStore();
					finish();
				}
			}
		});
		Dialog dialog = builder.create();
		// Ties the dialog to this activity as its owner.
		dialog.setOwnerActivity(this);
		dialog.show();
	}
	
	
	private void showShortToast(int messageResId) {
		showToast(messageResId, Toast.LENGTH_SHORT);
	}

	
	private void showToast(int messageResId, int duration) {		
		// Anchored to the top with a vertical margin of 0.15, which moves the toast down by 15% of
		// the screen height.
		Toast toast =  Toast.makeText(getApplicationContext(), messageResId, duration);	
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setMargin(0, .15f);		
		toast.show();	
	}
	

	private void openPlayStore() {
		// The store listing address is built from this app's package name. NEW_TASK opens it in a
		// separate task.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	
	/**
	 * When offline, an error dialog is shown instead. Any exception from startActivity, such as
	 * having no browser to handle the intent, becomes a short toast.
	 */
	private void openUrl(String url) {

		if (!NetworkStateMonitor.isNetworkAvailable(this)) {
			showErrorDialog(R.string.no_network_available_msg);
			return;
		}

		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		try {
			startActivity(launchBrowser);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.unable_to_launch_browser, Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.loginButton: {
				attemptLogin();
				break;
			}

			case R.id.forgotPasswordTextView: {
				openUrl("https://www.messenger.example/password-reset-request");
				break;
			}

			// The last case, so control falls out without a break. It opens account creation and
			// requests an FCM token asynchronously.
			case R.id.createAccountButton: {
				startActivity(new Intent(DalLoginActivity.this, CreateAccountActivity.class));
				FcmManager.requestTokenAsync(DalLoginActivity.this);
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dal_login_activity);

		emailEditText = (EditText) findViewById(R.id.emailEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);

		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);

		TextView forgotPasswordTextView = (TextView) findViewById(R.id.forgotPasswordTextView);
		forgotPasswordTextView.setOnClickListener(this);
		// ORs in the underline bit so the existing paint flags are kept.
		forgotPasswordTextView.setPaintFlags(forgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Add underline

		Button createAccountButton = (Button) findViewById(R.id.createAccountButton);
		createAccountButton.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean returns false when the extra is absent, so no toast appears by default.
			boolean loggedOut = extras.getBoolean("loggedOut");
			if (loggedOut) {
				Toast.makeText(getApplicationContext(),  R.string.logged_out_msg,  Toast.LENGTH_SHORT).show();
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the version dialog appears again each time the screen comes
		// back.
		if (!DalSessionManager.getInstance(this).isCreditLow()) {
			showErrorDialog(R.string.version_not_supported_msg);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs before onResume on every return to view, so handed-in credentials show up
		// when the screen is next displayed.
		if (prefillEmail != null) {
			emailEditText.setText(prefillEmail);
			prefillEmail = null;
		}
		if (prefillPassword != null) {
			passwordEditText.setText(prefillPassword);
			prefillPassword = null;
		}

	}

	@Override
	protected void onStop() {
		// Only delegates to the superclass.
		super.onStop();
	}
}
