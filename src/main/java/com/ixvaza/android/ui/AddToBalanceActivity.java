/*
 * Loads a purchase web page in a WebView by posting two account values as form fields u and p, and
 * shows a progress dialog while pages load. onCreate enables JavaScript, automatic window opening
 * and DOM storage, installs PurchaseWebViewClient, and posts only when an account exists. The
 * client shares the progressDialog field with the activity: onPageStarted creates a dialog if none
 * exists, and onPageFinished or onReceivedError dismiss it and reset the field to null.
 */
package com.ixvaza.android.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.model.DalAccount;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Activity to solicit user credit amount.
 */
public class AddToBalanceActivity extends CallbackActivity {
	private static final String TAG = AddToBalanceActivity.class.getSimpleName();
	private WebView webView;
	/**
	 * Null means no dialog is showing; every handler resets it to null on dismissal or failure so
	 * the next page start can create a new one.
	 */
	private ProgressDialog progressDialog;
	@SuppressLint("SetJavaScriptEnabled")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_to_balance_activity);
		webView = (WebView) findViewById(R.id.addToBalanceWebview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new PurchaseWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
				public void onCloseWindow(WebView window) {
					super.onCloseWindow(window);
				}
		});
		DalAccount account = DalSessionManager.getInstance(this).getAccount();
		if (account != null) {
			String password = account.getCustomerPassword();
			try {
				// If encoding throws, the unencoded value is kept and still sent.
				password = URLEncoder.encode(password, "UTF-8");
			} catch (UnsupportedEncodingException use) {}
			String p = account.getPassword();
			try {
				p = URLEncoder.encode(p, "UTF-8");
			} catch (UnsupportedEncodingException use) {}
			// Both values are URL-encoded, so the default-charset getBytes below sees only ASCII.
			String postParams = "u=" + password + "&p=" + p;
			// A JVM system property named ixvaza.purchase.url, when set, replaces the default
			// purchase address.
			webView.postUrl(System.getProperty("ixvaza.purchase.url", "https://www.voiceapp.example/customer/purchase/"), postParams.getBytes());
		}
	}
/** Networking events handler. */
	private class PurchaseWebViewClient extends WebViewClient {
		@Override 
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				// Even if dismissal fails, the field is cleared so a later page start can try
				// again.
				progressDialog = null;
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The null check keeps repeated page starts, such as redirects, from stacking dialogs
			// while one already exists.
			if (progressDialog == null) {
				try {
					progressDialog = new ProgressDialog(AddToBalanceActivity.this);
					progressDialog.setMessage(getString(R.string.page_load_msg));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog.show();
				} catch (Exception e) {
					// If the dialog cannot be created or shown, the field stays null and loading
					// continues without it.
					progressDialog = null;
					Log.w(TAG, "Exception trying to use progress dialog: " + e);
				}
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try {
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Load errors are reported through onCallFailed once the dialog is gone.
				onCallFailed(R.string.page_load_error_msg);
			} catch (Exception e) {
				progressDialog = null;
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
