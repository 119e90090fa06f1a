/*
 * Displays a web page in a WebView: the url extra when present, otherwise a built-in default.
 * WebsiteViewClient shows one progress dialog from page start until the page finishes or fails,
 * and reports a load error through onCallFailed. The back key walks the WebView history before it
 * leaves the activity.
 */
package com.ixvaza.android.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;

@SuppressWarnings("deprecation")
public class WebsiteActivity extends CallbackActivity {

    private static final String TAG = WebsiteActivity.class.getSimpleName();

    private WebView webView;
    /**
     * Shared by the client's callbacks; non-null while a dialog created in onPageStarted has not
     * been dismissed by onPageFinished or onReceivedError.
     */
    private ProgressDialog progressDialog;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.website_activity);

        webView = (WebView) findViewById(R.id.websiteWebView);
        WebViewClient webViewClient = new WebsiteViewClient();
        webView.setWebViewClient(webViewClient);

        // JavaScript is enabled, which is why onCreate suppresses the SetJavaScriptEnabled lint
        // warning.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Default used when the intent has no extras or no url extra.
        String url = "https://www.voice-provider.example";

        Bundle activityBundle = getIntent().getExtras();
        if (activityBundle != null) {
            String urlToLoad = activityBundle.getString("url");
            if (urlToLoad != null) {
                url = urlToLoad;
            }
        }

        webView.loadUrl(url);
    }

    private class WebsiteViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (DalApplication.DEBUG) {
                String tag = TAG;
                String message = Thread.currentThread()+" onPageFinished() - url: "+url;
            }

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (DalApplication.DEBUG) {
                String tag = TAG;
                String message = Thread.currentThread()+" onPageStarted() - url: "+url;
            }

            // Created only when none exists, so redirects that start several pages in a row share
            // one dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(WebsiteActivity.this);
                progressDialog.setMessage(getString(R.string.page_load_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);

                progressDialog.show();
            }

            super.onPageStarted(view, url, favicon);
        }

        /**
         * This four-argument callback is the deprecated variant, covered by the class-level
         * deprecation suppression. It dismisses the dialog like onPageFinished, then reports the
         * failure through onCallFailed with the page-load message.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {

            if (DalApplication.DEBUG) {
                String tag = TAG;
                String message = Thread.currentThread()+" onReceivedError() - failingUrl: "+failingUrl;
            }

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            onCallFailed(R.string.page_load_error_msg);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first; with nothing to go back to, the default
        // handling applies, which finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
