/*
 * Shows the user's credit balance and lets them earn more through two ad placements, a rewarded
 * video and an offer wall, from the Tapjoy SDK. onCreate binds the views, shows the balance,
 * connects the SDK and registers a receiver for account-update broadcasts. A successful connect
 * requests both placements, and their listener callbacks enable each button once content is ready.
 * Dismissing content reloads that placement, starts the update service and restarts a 10-second
 * timer that starts the service again. Balance changes arrive through the broadcast receiver,
 * which compares the new balance with displayedBalance to decide whether to show an earned-credits
 * toast.
 */
package com.ixvaza.android.credits.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.DalUpdateService;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.util.UiUtils;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

/**
 * Activity used to display relevant information for earning credits.
 */
public class EarnCreditsActivity extends CallbackActivity implements View.OnClickListener {
    /** Logging tag for this activity. */
    private static final String TAG = EarnCreditsActivity.class.getSimpleName();

    /**
     * Each call to loadRewardedVideo or loadOfferWall replaces these placements. Both stay null
     * until the first load after a successful connect, so onClick checks for null before asking
     * isContentReady().
     */
    private TJPlacement rewardedVideoPlacement;
    private TJPlacement offerWallPlacement;

    /**
     * onConfigurationChanged re-binds these buttons and status views after a small-screen layout
     * reload, so code must go through the fields each time rather than keeping its own view
     * references.
     */
    private Button rewardedVideoButton;
    private Button offerWallButton;

    private TextView rewardedVideoStatusView;
    private TextView offerWallStatusView;

    /**
     * Registered in onCreate for the account-updated action and unregistered in onDestroy; each
     * broadcast re-runs updateBalanceDisplay.
     */
    private BroadcastReceiver accountReceiver;

    /**
     * Created in onCreate but started only by the placement dismiss callbacks, so the delayed
     * update runs 10 seconds after the most recent dismissal.
     */
    private CountDownTimer refreshTimer;

    /**
     * Record of the amount of credits last displayed to the user.
     */
    private int displayedBalance = -1;

    /**
     * init TapJoy (rewards) related stuff
     */
    private void initTapjoy() {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " Using Tapjoy SDK version: " + Tapjoy.getVersion();
        }
        // Flags passed to Tapjoy.connect; SDK logging is switched off here, and the user ID flag
        // is added further down only when an account exists.
        Hashtable<String, String> connectFlags = new Hashtable<String, String>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");

        DalAccount account = DalSessionManager.getInstance(this).getAccount();
        // Without an account, both status views show the retrieval error and no connect is
        // attempted, so both buttons stay disabled as onCreate left them.
        if (account == null) {
            setStatusFromResource(rewardedVideoStatusView, R.string.rewarded_video_retrieval_error);
            setStatusFromResource(offerWallStatusView, R.string.offer_wall_retrieval_error);
            return;
        } else {
            // Disable the button until a video is available
            rewardedVideoButton.setEnabled(false);
            // These use the direct set variants rather than the posting ones because initTapjoy is
            // called from onCreate on the UI thread.
            setStatusFromResource(rewardedVideoStatusView, R.string.rewarded_video_retrieving);
            offerWallButton.setEnabled(false);
            setStatusFromResource(offerWallStatusView, R.string.offer_wall_retrieving);

            // The same account value is passed as the user ID in the connect flags and again to
            // Tapjoy.setUserID below.
            connectFlags.put("TJC_OPTION_USER_ID", account.getCustomerPassword());
            Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    if (DalApplication.DEBUG) {
                        String message = Thread.currentThread() + " Tapjoy connect call successful.";
                    }
                    // Runs only after a successful connect, so the isConnected() guards in both
                    // load methods pass on this path.
                    registerVideoListener();
                    loadRewardedVideo();
                    loadOfferWall();
                }

                @Override
                public void onConnectFailure() {
                    if (DalApplication.DEBUG) {
                        String message = Thread.currentThread() + " Tapjoy connect call failed.";
                    }
                    // The posting variant is used here, as in every SDK callback in this class, so
                    // the status view is changed on the UI thread.
                    postStatusFromResource(rewardedVideoStatusView, R.string.rewarded_video_retrieval_error);
                    postStatusFromResource(offerWallStatusView, R.string.offer_wall_retrieval_error);
                }
            });
            // This setUserID call should always be used,
            // or else the Tapjoy SDK will create a new user for each session.
            Tapjoy.setUserID(account.getCustomerPassword());
        }
    }

    /**
     * Finds the balance view by ID on every call, so it still works after onConfigurationChanged
     * reloads the layout. The stored status is divided by 100.0 before formatting; for example,
     * 250 is formatted from 2.5.
     */
    private void updateBalanceDisplay() {
        TextView balanceView = (TextView) findViewById(R.id.balanceTextView);
        DalAccount account = DalSessionManager.getInstance(this).getAccount();
        if (account == null) {
            balanceView.setVisibility(View.GONE);
        } else {
            balanceView.setVisibility(View.VISIBLE);
            balanceView.setText(DalAccount.amountFormat.format(account.getCustomerStatus() / 100.0));
            // A toast appears only when a balance has already been recorded (not the -1 sentinel)
            // and the new one is larger. For example, displayed 150 and new 250 give earned 100,
            // which is formatted from 1.0. The singular message is used only when the formatted
            // text is exactly "1".
            if (displayedBalance > -1 && account.getCustomerStatus() > displayedBalance) {
                int earnedCredits = account.getCustomerStatus() - displayedBalance;
                String settledCredits = DalAccount.amountFormat.format(earnedCredits / 100.0);
                String earnMessage = "1".equals(settledCredits) ?
                        getString(R.string.earned_one_credit) :
                            String.format(getString(R.string.earned_credit), settledCredits);
                showToast(earnMessage, Toast.LENGTH_LONG);
            }
            // The value is recorded even when the balance went down, so the next increase is
            // measured from the latest shown amount.
            displayedBalance = account.getCustomerStatus();
        }
    }

    private void loadOfferWall() {
        // If the SDK is not connected, the method only shows the error status and returns, leaving
        // the old placement in place.
        if (!Tapjoy.isConnected()) {
            postStatusFromResource(offerWallStatusView, R.string.offer_wall_retrieval_error);
            return;
        }
        postStatusFromResource(offerWallStatusView, R.string.offer_wall_retrieving);
        offerWallPlacement = Tapjoy.getPlacement("Offer Wall", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Offer Wall " + placement + " onRequestSuccess(), content available: " +
                            placement.isContentAvailable();
                }
                // A successful request with no content leaves the button disabled and shows the
                // not-available text instead.
                if (! placement.isContentAvailable()) {
                    postStatusText(offerWallStatusView, getString(R.string.offer_wall_not_available));
                }
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError tjError) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Offer Wall " + placement + " onRequestFailure()";
                }
                postStatusText(offerWallStatusView, getString(R.string.offer_wall_retrieval_error));
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Offer Wall " + placement + " onContentReady()";
                }
                // This is the only place the offer wall button is re-enabled after onCreate or
                // onClick disables it. The empty status text hides the status view.
                setButtonEnabled(offerWallButton, Boolean.TRUE);
                postStatusText(offerWallStatusView, "");
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Offer Wall " + placement + " onContentShow()";
                }
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Offer Wall " + placement + " onContentDismiss()";
                }
                // we need to retrieve the next content when we dismiss the content
                loadOfferWall();
                // After a dismissal, the update service starts at once, and the timer restart
                // causes a second start when its 10 seconds run out.
                Intent updateIntent = new Intent(EarnCreditsActivity.this, DalUpdateService.class);
                updateIntent.putExtra("exclude_call_history", true);
                updateIntent.putExtra("exclude_owned_sticker_list", true);
                ServiceLauncher.startServiceSafely(EarnCreditsActivity.this, updateIntent);
                // Refresh countdown
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.start();
                }
            }

            @Override
            public void onClick(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Rewarded Video " + placement + " onClick()";
                }
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest tjActionRequest, String s, int i) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Offer Wall " + placement + " onRewardRequest()";
                }
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest tjActionRequest, String s) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Offer Wall " + placement + " onPurchaseRequest()";
                }
            }
        });

        // Starts the asynchronous request; the result comes back through the listener callbacks
        // above.
        offerWallPlacement.requestContent();
    }

    private void loadRewardedVideo() {
        // Follows the same flow as loadOfferWall, except that the not-available status comes from
        // a resource ID here rather than preformatted text.
        if (!Tapjoy.isConnected()) {
            postStatusFromResource(rewardedVideoStatusView, R.string.rewarded_video_retrieval_error);
            return;
        }
        postStatusFromResource(rewardedVideoStatusView, R.string.rewarded_video_retrieving);
        rewardedVideoPlacement = Tapjoy.getPlacement("Rewarded Video", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Rewarded Video " + placement + " onRequestSuccess(), content available: " +
                            placement.isContentAvailable();
                }
                if (! placement.isContentAvailable()) {
                    postStatusFromResource(rewardedVideoStatusView, R.string.rewarded_video_not_available);
                }
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError tjError) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Rewarded Video " + placement + " onRequestFailure()";
                }
                postStatusFromResource(rewardedVideoStatusView, R.string.rewarded_video_retrieval_error);
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Rewarded Video " + placement + " onContentReady()";
                }
                // enable the watch button when the video is available
                setButtonEnabled(rewardedVideoButton, Boolean.TRUE);
                postStatusText(rewardedVideoStatusView, "");
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Rewarded Video " + placement + " onContentShow()";
                }
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Rewarded Video " + placement + " onContentDismiss()";
                }
                // we need to retrieve the next video when we dismiss the content
                loadRewardedVideo();
                // Same update request and timer restart as after an offer wall dismissal.
                Intent updateIntent = new Intent(EarnCreditsActivity.this, DalUpdateService.class);
                updateIntent.putExtra("exclude_call_history", true);
                updateIntent.putExtra("exclude_owned_sticker_list", true);
                ServiceLauncher.startServiceSafely(EarnCreditsActivity.this, updateIntent);
                // Refresh countdown
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.start();
                }
            }

            @Override
            public void onClick(TJPlacement placement) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Rewarded Video " + placement + " onClick()";
                }
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest tjActionRequest, String s, int i) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Rewarded Video " + placement + " onRewardRequest()";
                }
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest tjActionRequest, String s) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Rewarded Video " + placement + " onPurchaseRequest()";
                }
            }
        });

        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " Rewarded Video " + rewardedVideoPlacement + " created.";
        }

        // The request's outcome comes back through the listener above, which enables the button or
        // sets an error status.
        rewardedVideoPlacement.requestContent();
    }

    /**
     * Convenience method for setting a button's state on the UI thread.
     */
    private void setButtonEnabled(final Button button, final Boolean enabled) {
        // Posted to the UI thread so SDK callbacks can call this from any thread. The Boolean is
        // unboxed inside the runnable, so it must be non-null.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(enabled);
            }
        });
    }

    private void registerVideoListener() {
        // Called once per successful connect. The video events only build debug text; they change
        // no UI state.
        Tapjoy.setVideoListener(new TJVideoListener() {
            @Override
            public void onVideoStart() {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Video has started.";
                }
            }

            @Override
            public void onVideoError(int statusCode) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " There was an error with the video. statusCode: " + statusCode;
                }
            }

            @Override
            public void onVideoComplete() {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Video has completed.";
                }
            }
        });
    }

    private void loadPiggyIcon() {
        // Tints the piggy bank drawable with the main dark color. onConfigurationChanged calls
        // this again because a reloaded layout creates a new ImageView.
        int tintColor = ContextCompat.getColor(this, R.color.dal_dark_main);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_piggy_bank);
        drawable = UiUtils.tint(drawable, tintColor);
        ImageView piggyIcon = (ImageView) findViewById(R.id.pigImageView);
        piggyIcon.setImageDrawable(drawable);
    }

    private void showToast(final String message, final int duration) {
        // The toast must be called from the UI thread
        // since it can manipulate UI widgets.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context appContext = EarnCreditsActivity.this.getApplicationContext();
                Toast toast = Toast.makeText(appContext, message, duration);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Convenience method that retrieves a status text from the resource id and applies it.
     * @param statusView The text view displaying the status.
     * @param statusTextId The resource id of the status text.
     */
    private void setStatusFromResource(TextView statusView, final int statusTextId) {
        // Applies the text directly, so it must be called on the UI thread; postStatusFromResource
        // is the variant for other threads.
        applyStatusText(statusView, getString(statusTextId));
    }

    /**
     * Formatting method for status text views.
     * @param statusView The text view displaying the status.
     * @param statusText The status text to set as the text.
     */
    private void applyStatusText(TextView statusView, CharSequence statusText) {
        // Null or empty text sets the view to GONE, so it takes no layout space. Any other text
        // makes it visible.
        if (TextUtils.isEmpty(statusText)) {
            // Clear the status text
            statusView.setVisibility(View.GONE);
            statusView.setText("");
        } else {
            // Apply the status text
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(statusText);
        }
    }

    /**
     * Convenience method for posting status updates to the UI thread
     * by retrieving a status text from the resource id.
     * @param statusView The text view displaying the status.
     * @param statusTextId The resource id of the status text.
     */
    private void postStatusFromResource(TextView statusView, final int statusTextId) {
        // Resolves the string on the calling thread, then posts the update through postStatusText.
        postStatusText(statusView, getString(statusTextId));
    }

    /**
     * Convenience method for posting status updates to the UI thread.
     * @param statusText The status text to set as the text.
     */
    private void postStatusText(final TextView statusView, final String statusText) {
        // The runnable captures the view reference passed in, so a post queued before a layout
        // reload updates the old view.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyStatusText(statusView, statusText);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // When content is ready, the button is disabled before showing it so it cannot be pressed
        // twice. onContentReady enables it again after the reload that dismissal triggers.
        // Otherwise a toast is shown and a new request is made.
        if (view.getId() == R.id.rewardedVideoWatchButton) {
            if (rewardedVideoPlacement != null && rewardedVideoPlacement.isContentReady()) {
                rewardedVideoButton.setEnabled(false);
                rewardedVideoPlacement.showContent();
            } else {
                showToast(getString(R.string.rewarded_video_not_available), Toast.LENGTH_SHORT);
                loadRewardedVideo();
            }
        } else if (view.getId() == R.id.offerWallLaunchButton) {
            if (offerWallPlacement != null && offerWallPlacement.isContentReady()) {
                offerWallButton.setEnabled(false);
                offerWallPlacement.showContent();
            } else {
                showToast(getString(R.string.offer_wall_not_available), Toast.LENGTH_SHORT);
                loadOfferWall();
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DalApplication.DEBUG) {
            String message = "onConfigurationChanged() => New Config: " + newConfig;
        }
        // Only a change to the small screen-size class reloads the layout; any other configuration
        // change keeps the current views.
        if ((newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL) {
            // Small screen: reload the layout and carry over the current button and status state.
            setContentView(R.layout.earn_credits_activity);
            // The old view's state must be read before the field is reassigned to the new view, or
            // the enabled flag and status text would be lost.
            boolean enabled = rewardedVideoButton.isEnabled();
            rewardedVideoButton = (Button) findViewById(R.id.rewardedVideoWatchButton);
            rewardedVideoButton.setOnClickListener(this);
            rewardedVideoButton.setEnabled(enabled);
            CharSequence statusText = rewardedVideoStatusView.getText();
            rewardedVideoStatusView = (TextView) findViewById(R.id.rewardedVideoStatusTextView);
            applyStatusText(rewardedVideoStatusView, statusText);

            enabled = offerWallButton.isEnabled();
            offerWallButton = (Button) findViewById(R.id.offerWallLaunchButton);
            offerWallButton.setOnClickListener(this);
            offerWallButton.setEnabled(enabled);
            statusText = offerWallStatusView.getText();
            offerWallStatusView = (TextView) findViewById(R.id.offerWallStatusTextView);
            applyStatusText(offerWallStatusView, statusText);

            // The new layout brings a fresh icon and balance view, so both are filled again. The
            // stored displayedBalance prevents a duplicate toast.
            loadPiggyIcon();
            updateBalanceDisplay();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.earn_credits_activity);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(R.string.earn_dii_coins);

        rewardedVideoButton = (Button) findViewById(R.id.rewardedVideoWatchButton);
        rewardedVideoButton.setOnClickListener(this);
        // Both buttons start disabled until a placement reports content ready.
        rewardedVideoButton.setEnabled(false);
        rewardedVideoStatusView = (TextView) findViewById(R.id.rewardedVideoStatusTextView);
        applyStatusText(rewardedVideoStatusView, "");

        offerWallButton = (Button) findViewById(R.id.offerWallLaunchButton);
        offerWallButton.setOnClickListener(this);
        offerWallButton.setEnabled(false);
        offerWallStatusView = (TextView) findViewById(R.id.offerWallStatusTextView);
        applyStatusText(offerWallStatusView, "");

        loadPiggyIcon();
        // Restoring the saved balance lets a post-recreation update toast for credits earned while
        // the activity was being rebuilt. A fresh start uses -1, so the first display never
        // toasts.
        displayedBalance = (savedInstanceState == null) ? -1 : savedInstanceState.getInt("displayedBalance", -1);
        updateBalanceDisplay();

        // Must come after the views are bound, because initTapjoy sets their enabled state and
        // status text.
        initTapjoy();

        accountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " intent action: " + intent.getAction();
                }
                updateBalanceDisplay();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvaza.android.ACTION_ACCOUNT_UPDATED");
        registerReceiver(accountReceiver, filter);

        // Counts down 10 seconds with 1-second ticks; ticks only build debug text, and finishing
        // starts the update service.
        refreshTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onFinish() {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Timer finished";
                }
                Intent updateIntent = new Intent(EarnCreditsActivity.this, DalUpdateService.class);
                updateIntent.putExtra("exclude_call_history", true);
                updateIntent.putExtra("exclude_owned_sticker_list", true);
                ServiceLauncher.startServiceSafely(EarnCreditsActivity.this, updateIntent);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Seconds remaining until timer finishes: " + millisUntilFinished / 1000;
                }
            }
        };

        // Only a fresh launch requests an update; recreating from saved state skips it.
        if (savedInstanceState == null) {
            // The first time landing on this page, refresh the balance.
            Intent updateIntent = new Intent(this, DalUpdateService.class);
            updateIntent.putExtra("exclude_call_history", true);
            updateIntent.putExtra("exclude_owned_sticker_list", true);
            ServiceLauncher.startServiceSafely(this, updateIntent);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that ended before the receiver was registered.
        if (accountReceiver != null) {
            unregisterReceiver(accountReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        if (DalApplication.DEBUG) {
            String message = "onSaveInstanceState() mDisplayedBalance: " + displayedBalance;
        }
        // Read back in onCreate under the same key, with -1 as the default.
        savedInstance.putInt("displayedBalance", displayedBalance);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity is about to become visible.
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        // The activity is no longer visible.
        Tapjoy.onActivityStop(this);
        super.onStop();
    }
}
