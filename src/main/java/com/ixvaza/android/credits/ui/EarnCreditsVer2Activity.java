/*
 * Shows the user's credit balance and offers two ways to earn more: a Tapjoy offer wall and a
 * Google Mobile Ads rewarded video. onCreate builds the views, shows the balance, connects Tapjoy
 * (which on success requests the "Offer Wall" placement) and starts loading a rewarded video. Each
 * source has a button that stays disabled until its content reports ready, and a status text view
 * that shows progress or errors. Balance refreshes come from runs of DalUpdateService, started on
 * first creation, when the offer wall is dismissed, and again when a ten-second timer finishes.
 * Each ACTION_ACCOUNT_UPDATED broadcast calls updateBalance, which shows a toast for any rise over
 * mDisplayedBalance.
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
import com.ixvaza.android.util.AdHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Displays earnings.
 */
public class EarnCreditsVer2Activity extends CallbackActivity implements View.OnClickListener,
								  RewardedVideoAdListener {

    private static final String TAG = EarnCreditsVer2Activity.class.getSimpleName();

    private Button mRewardedVideoWatchButton;
    /**
     * Created in initRewardedVideo only when an account exists; otherwise it stays null, which is
     * why onClick and the lifecycle methods check it before use.
     */
    private RewardedVideoAd mRewardedVideoAd;
    private TextView mRewardedVideoStatusTextView;
    private Button mOfferWallLaunchButton;
    private TextView mOfferWallStatusTextView;
    /**
     * Replaced by every requestOfferWall call and null until Tapjoy has connected and created a
     * placement; onClick checks it for null and readiness before showing content.
     */
    private TJPlacement mOfferWallPlacement;

    /**
     * Registered in onCreate for the account-updated action and unregistered in onDestroy; each
     * broadcast it receives refreshes the balance view.
     */
    private BroadcastReceiver mAccountReceiver;
    /**
     * Built in onCreate but not started there; only offer wall dismissal starts it, so a second
     * account update follows ten seconds after the immediate one.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Balance last shown, in hundredths of a credit; -1 means nothing has been shown yet, so
     * updateBalance skips the earned toast. It is kept across recreation through
     * onSaveInstanceState.
     */
    private int mDisplayedBalance = -1;

    /**
     * Connects to Tapjoy and requests the offer wall placement.
     */
    private void connectTapjoy() {

        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " Using Tapjoy SDK version: " + Tapjoy.getVersion();
        }

        // Without an account there is no user ID to connect with, so the error status is shown and
        // the method returns before the connect call; the launch button keeps the disabled state
        // set in onCreate.
        DalSessionManager sessionManager = DalSessionManager.getInstance(this);
        final DalAccount account = sessionManager.getAccount();
        if (account == null) {
            setStatusResource(mOfferWallStatusTextView, R.string.offer_wall_retrieval_error);
            return;
        }

        // Stays disabled until the placement listener's onContentReady re-enables it.
        mOfferWallLaunchButton.setEnabled(false);
        setStatusResource(mOfferWallStatusTextView, R.string.offer_wall_retrieving);

        // Connect options turn SDK logging off and pass the account's getCustomerPassword value as
        // the Tapjoy user ID; setUserID below sets the same value again.
        Hashtable<String, String> connectFlags = new Hashtable<>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");
        connectFlags.put("TJC_OPTION_USER_ID", account.getCustomerPassword());

        // Connects asynchronously. On success it installs the video listener and requests the
        // offer wall. On failure it posts the error through runOnUiThread, because these callbacks
        // update views only through the post helpers.
        Tapjoy.connect(getApplicationContext(), "TAPJOY_SDK_KEY_PLACEHOLDER", connectFlags,
                new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Tapjoy connect call successful.";
                        }
                        setTapjoyVideoListener();
                        requestOfferWall();
                    }

                    @Override
                    public void onConnectFailure() {
                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Tapjoy connect call failed.";
                        }
                        postStatusResource(mOfferWallStatusTextView, R.string.offer_wall_retrieval_error);
                    }
                }
        );

        // Runs right after the connect call is issued, without waiting for either connect
        // callback.
        Tapjoy.setUserID(account.getCustomerPassword());
    }

    /**
     * Displays the current account balance in credits and plays
     * a toast message showing how much money was earned.
     */
    private void updateBalance() {

        // Looked up on every call rather than cached, so it also finds the new view after
        // onConfigurationChanged inflates the layout again.
        TextView balanceTextView = (TextView) findViewById(R.id.balanceTextView);

        DalSessionManager sessionManager = DalSessionManager.getInstance(this);
        DalAccount account = sessionManager.getAccount();

        // With no account the balance view is hidden, and mDisplayedBalance is left unchanged so a
        // later call can still compare against it.
        if (account == null) {
            balanceTextView.setVisibility(View.GONE);
        } else {
            balanceTextView.setVisibility(View.VISIBLE);
            // getCustomerStatus holds hundredths of a credit; for example 1250 becomes 12.5 before
            // DalAccount.CREDIT_FORMAT formats it.
            String formattedBalance = DalAccount.CREDIT_FORMAT
                    .format(((double) account.getCustomerStatus()) / 100);

            balanceTextView.setText(formattedBalance);

            // Display toast showing how much money earned.
            if (mDisplayedBalance > -1) {
                // Only increases produce a toast; equal or lower balances just update the view.
                // Example: shown 1000, now 1150, so earned is 150, formatted from 1.5.
                if (account.getCustomerStatus() > mDisplayedBalance) {
                    int earned = account.getCustomerStatus() - mDisplayedBalance;
                    String earnedStr = DalAccount.CREDIT_FORMAT.format(((double) earned) / 100);

                    String msg;
                    // The singular message is chosen by comparing the formatted text to "1", so an
                    // increase of 100 hundredths gives earned_one_credit; other amounts go through
                    // the earned_credit format string.
                    if ("1".equals(earnedStr)) {
                        msg = getString(R.string.earned_one_credit);
                    } else {
                        msg = String.format(getString(R.string.earned_credit), earnedStr);
                    }

                    showToast(msg, Toast.LENGTH_LONG);
                }
            }

            // Recorded after the toast check, so the next broadcast compares against this value;
            // the first call with -1 only records it.
            mDisplayedBalance = account.getCustomerStatus();
        }
    }

    private void requestOfferWall() {

        // Guards callers such as onContentDismiss and onClick, which can run while Tapjoy is not
        // connected; the error is posted because callers may be Tapjoy callbacks.
        if (!Tapjoy.isConnected()) {
            postStatusResource(mOfferWallStatusTextView, R.string.offer_wall_retrieval_error);
            return;
        }

        postStatusResource(mOfferWallStatusTextView, R.string.offer_wall_retrieving);

        // Every call creates a new placement and overwrites mOfferWallPlacement, so only the
        // latest placement's listener reaches onClick's readiness check.
        mOfferWallPlacement = Tapjoy.getPlacement("Offer Wall",
                new TJPlacementListener() {
                    @Override
                    public void onRequestSuccess(TJPlacement placement) {

                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Offer Wall " + placement
                                            + " onRequestSuccess(), content available: "
                                            + placement.isContentAvailable();
                        }
                        // A successful request with no content shows the not-available status, and
                        // the launch button stays disabled because onContentReady is not called.
                        if (!placement.isContentAvailable()) {
                            postStatus(mOfferWallStatusTextView,
                                    getString(R.string.offer_wall_not_available));
                        }
                    }

                    @Override
                    public void onRequestFailure(TJPlacement placement, TJError error) {
                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Offer Wall " + placement
                                            + " onRequestFailure()";
                        }
                        postStatus(mOfferWallStatusTextView,
                                getString(R.string.offer_wall_retrieval_error));
                    }

                    @Override
                    public void onContentReady(TJPlacement placement) {
                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Offer Wall " + placement
                                            + " onContentReady()";
                        }
                        // The only place the launch button is re-enabled; it goes through
                        // setButtonEnabled so the change runs on the UI thread.
                        setButtonEnabled(mOfferWallLaunchButton, true);
                        postStatus(mOfferWallStatusTextView, "");
                    }

                    @Override
                    public void onContentShow(TJPlacement placement) {
                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Offer Wall " + placement
                                            + " onContentShow()";
                        }
                    }

                    @Override
                    public void onContentDismiss(TJPlacement placement) {
                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Offer Wall " + placement
                                            + " onContentDismiss()";
                        }

                        // Load the next offer wall content.
                        requestOfferWall();

                        // After the offer wall closes, an account update starts at once. The timer
                        // then restarts so that a second update follows ten seconds later.
                        Intent updateIntent = new Intent(EarnCreditsVer2Activity.this,
                                DalUpdateService.class);
                        updateIntent.putExtra("exclude_call_history", true);
                        updateIntent.putExtra("exclude_owned_sticker_list", true);
                        ServiceLauncher.startServiceSafely(EarnCreditsVer2Activity.this, updateIntent);
                        // Calling cancel before start makes the countdown begin again from the
                        // full ten seconds if a previous one is still running.
                        if (mCountDownTimer != null) {
                            mCountDownTimer.cancel();
                            mCountDownTimer.start();
                        }
                    }

                    @Override
                    public void onPurchaseRequest(TJPlacement placement,
                                                  TJActionRequest request, String productId) {
                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Offer Wall " + placement
                                            + " onPurchaseRequest()";
                        }
                    }

                    @Override
                    public void onRewardRequest(TJPlacement placement, TJActionRequest request,
                                                String itemId, int quantity) {
                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Offer Wall " + placement
                                            + " onRewardRequest()";
                        }
                    }

                    @Override
                    public void onClick(TJPlacement placement) {
                        if (DalApplication.DEBUG) {
                            String message = Thread.currentThread() + " Rewarded Video " + placement
                                            + " onClick()";
                        }
                    }
                }
        );

        // Post a placement request to check for content availability.
        mOfferWallPlacement.requestContent();
    }

    /**
     * Called from initRewardedVideo, from onRewardedVideoAdClosed, and from onClick when no ad is
     * loaded. The outcome arrives at this activity's onRewardedVideoAdLoaded or
     * onRewardedVideoAdFailedToLoad.
     */
    private void loadRewardedVideo() {
        setStatusResource(mRewardedVideoStatusTextView, R.string.rewarded_video_retrieving);
        AdRequest adRequest = AdHelper.createAdRequest(this);
        String adUnitId = getString(R.string.ad_unit_id_r1_prod);
        mRewardedVideoAd.loadAd(adUnitId, adRequest);
    }

    /**
     * Posts the change through runOnUiThread so Tapjoy callbacks can toggle the button from
     * whatever thread they run on.
     */
    private void setButtonEnabled(final Button button, final Boolean enabled) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(enabled);
                    }
                }
        );
    }

    /**
     * Installed after a successful connect; each callback only builds a debug message when DEBUG
     * is set and does not touch the UI.
     */
    private void setTapjoyVideoListener() {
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
                    String message = Thread.currentThread() + " There was an error with the video. "
                                    + "statusCode: " + statusCode;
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

    /**
     * Tints the piggy bank drawable with dal_dark_main. It runs again after onConfigurationChanged
     * inflates the layout, because the new ImageView starts untinted.
     */
    private void updatePiggyBankIcon() {
        int iconTint = ContextCompat.getColor(this, R.color.dal_dark_main);
        Drawable pigDrawable = ContextCompat.getDrawable(this, R.drawable.ic_piggy_bank);
        pigDrawable = UiUtils.tint(pigDrawable, iconTint);
        ImageView imageView = (ImageView) findViewById(R.id.pigImageView);
        imageView.setImageDrawable(pigDrawable);
    }

    /**
     * Without an account it shows the error and returns, leaving mRewardedVideoAd null, so the
     * lifecycle methods skip it and onClick treats the video as not loaded.
     */
    private void initRewardedVideo() {
        DalSessionManager sessionManager = DalSessionManager.getInstance(this);
        final DalAccount account = sessionManager.getAccount();
        if (account == null) {
            setStatusResource(mRewardedVideoStatusTextView, R.string.rewarded_video_retrieval_error);
            return;
        }

        mRewardedVideoWatchButton.setEnabled(false);
        setStatusResource(mRewardedVideoStatusTextView, R.string.rewarded_video_retrieving);

        // The activity registers itself as listener, so the RewardedVideoAdListener overrides
        // below receive the load, close and reward events of this instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setUserId(account.getCustomerPassword());
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedVideo();
    }

    /**
     * Posted through runOnUiThread so SDK callbacks and the broadcast receiver can call it; the
     * toast is centred on the screen.
     */
    private void showToast(final String msg, final int duration) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
        );
    }

    /**
     * Applies directly, so callers must already be on the UI thread; callbacks use
     * postStatusResource instead.
     */
    private void setStatusResource(TextView statusTextView, int statusResId) {
        applyStatus(statusTextView, getString(statusResId));
    }

    /**
     * An empty or null status both clears and hides the view, so passing "" is how callers hide a
     * section's status line.
     */
    private void applyStatus(TextView statusTextView, CharSequence status) {
        if (TextUtils.isEmpty(status)) {
            statusTextView.setVisibility(View.GONE);
            statusTextView.setText("");
        } else {
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setText(status);
        }
    }

    /**
     * Resolves the string at once and then applies it on the UI thread through postStatus.
     */
    private void postStatusResource(TextView statusTextView, int statusResId) {
        postStatus(statusTextView, getString(statusResId));
    }

    private void postStatus(final TextView statusTextView, final String status) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        applyStatus(statusTextView, status);
                    }
                }
        );
    }

    @Override
    public void onClick(View view) {
        // The watch button disables itself while the ad shows. It is enabled again only when
        // onRewardedVideoAdClosed reloads and onRewardedVideoAdLoaded fires.
        if (view.getId() == R.id.rewardedVideoWatchButton) {

            if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {

                mRewardedVideoWatchButton.setEnabled(false);

                mRewardedVideoAd.show();

            } else {
                // An ad that is missing or not yet loaded produces a short toast and a new load
                // request instead of showing anything.
                showToast(getString(R.string.rewarded_video_not_available), Toast.LENGTH_SHORT);
                loadRewardedVideo();
            }
        } else if (view.getId() == R.id.offerWallLaunchButton) {

            // Whenever a placement is constructed, we will have to verify that there
            // is content available to show prior to attempting beginning the process
            // of retrieving that content. The following onClick() demonstrates this.
            // Having the TJPlacement object allows for easier handling of associating
            // callback listeners with a particular ad unit; something which could become
            // more troublesome when multiple ad units are requested consecutively.
            if (mOfferWallPlacement != null && mOfferWallPlacement.isContentReady()) {
                // Disabled while the wall is open. The dismiss callback requests new content, and
                // that request's onContentReady enables the button again.
                mOfferWallLaunchButton.setEnabled(false);
                mOfferWallPlacement.showContent();
            } else {
                // If the placement is missing or not ready, the user sees a short toast and a
                // fresh placement request is issued, so a later tap may succeed.
                showToast(getString(R.string.offer_wall_not_available), Toast.LENGTH_SHORT);
                requestOfferWall();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DalApplication.DEBUG) {
            String message = "onConfigurationChanged() => New Config: " + newConfig;
        }

        // Only a small screen layout makes this method inflate the layout again; every other
        // configuration change keeps the current views.
        if ((newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            // Save existing state.
            setContentView(R.layout.earn_credits_activity);
            // Each button's enabled state and each status text are read from the old view before
            // its field is rebound. The new views come with layout defaults, so reversing this
            // order would lose the state.
            boolean enabled = mRewardedVideoWatchButton.isEnabled();
            mRewardedVideoWatchButton = (Button) findViewById(R.id.rewardedVideoWatchButton);
            mRewardedVideoWatchButton.setOnClickListener(this);
            mRewardedVideoWatchButton.setEnabled(enabled);
            CharSequence status = mRewardedVideoStatusTextView.getText();
            mRewardedVideoStatusTextView =
                    (TextView) findViewById(R.id.rewardedVideoStatusTextView);
            applyStatus(mRewardedVideoStatusTextView, status);
            enabled = mOfferWallLaunchButton.isEnabled();
            mOfferWallLaunchButton = (Button) findViewById(R.id.offerWallLaunchButton);
            mOfferWallLaunchButton.setOnClickListener(this);
            mOfferWallLaunchButton.setEnabled(enabled);
            status = mOfferWallStatusTextView.getText();
            mOfferWallStatusTextView = (TextView) findViewById(R.id.offerWallStatusTextView);
            applyStatus(mOfferWallStatusTextView, status);
            updatePiggyBankIcon();
            // mDisplayedBalance is unchanged here, so a toast appears only if the balance actually
            // changed while the layout was rebuilt.
            updateBalance();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.earn_credits_activity);

        // Set up Action Bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.earn_dii_coins);

        // Construct the rewarded video status section.
        mRewardedVideoWatchButton = (Button) findViewById(R.id.rewardedVideoWatchButton);
        mRewardedVideoWatchButton.setOnClickListener(this);
        // Both buttons start disabled until their content is ready, and both status lines start
        // hidden through applyStatus with "".
        mRewardedVideoWatchButton.setEnabled(false);
        mRewardedVideoStatusTextView = (TextView) findViewById(R.id.rewardedVideoStatusTextView);
        applyStatus(mRewardedVideoStatusTextView, "");

        // Construct the offer wall status section.
        mOfferWallLaunchButton = (Button) findViewById(R.id.offerWallLaunchButton);
        mOfferWallLaunchButton.setOnClickListener(this);
        mOfferWallLaunchButton.setEnabled(false);
        mOfferWallStatusTextView = (TextView) findViewById(R.id.offerWallStatusTextView);
        applyStatus(mOfferWallStatusTextView, "");

        updatePiggyBankIcon();

        // Get displayed balance if it exists in saved state.
        // Capture balance and display Tapjoy offer wall.
        mDisplayedBalance = savedInstanceState != null
                ? savedInstanceState.getInt("displayedBalance", -1) : -1;
        // With a balance restored from saved state, this first call shows a toast for any credits
        // that arrived while the activity was being recreated.
        updateBalance();
        // Connecting Tapjoy and initialising the rewarded video each show their own retrieving or
        // error status; both need mDisplayedBalance's views already bound above.
        connectTapjoy();
        initRewardedVideo();
        mAccountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " intent action: " + intent.getAction();
                }
                updateBalance();
            }
        };

        IntentFilter accountFilter = new IntentFilter();
        accountFilter.addAction("com.ixvaza.android.ACTION_ACCOUNT_UPDATED");
        // Registered after the first updateBalance; later account changes reach the view only
        // through this receiver.
        registerReceiver(mAccountReceiver, accountFilter);

        // The timer runs ten seconds with one-second ticks. Ticks only build debug text, and
        // onFinish asks DalUpdateService for another account update with the same extras.
        mCountDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Seconds remaining until timer finishes: "
                            + millisUntilFinished/1000;
                }
            }

            @Override
            public void onFinish() {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Timer finished";
                }

                Intent updateIntent = new Intent(EarnCreditsVer2Activity.this,
                        DalUpdateService.class);
                updateIntent.putExtra("exclude_call_history", true);
                updateIntent.putExtra("exclude_owned_sticker_list", true);
                ServiceLauncher.startServiceSafely(EarnCreditsVer2Activity.this, updateIntent);
            }
        };

        // Only the first creation requests an account update; after recreation the restored
        // balance is shown and later broadcasts refresh it.
        if (savedInstanceState == null) {
            // Initial request to update account.
            Intent serviceIntent = new Intent(this, DalUpdateService.class);
            serviceIntent.putExtra("exclude_call_history", true);
            serviceIntent.putExtra("exclude_owned_sticker_list", true);
            ServiceLauncher.startServiceSafely(this, serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {

        // Shutdown the broadcast receiver.
        if (mAccountReceiver != null) {
            // Pairs with registerReceiver in onCreate; the null check covers the receiver field
            // not yet being set.
            unregisterReceiver(mAccountReceiver);
        }

        if (mRewardedVideoAd != null) {
            // Releases the ad object created in initRewardedVideo; it is skipped when no account
            // existed.
            mRewardedVideoAd.destroy(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mRewardedVideoAd != null) {
            // Pause and resume are forwarded to the rewarded video ad whenever one was created.
            mRewardedVideoAd.pause(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(this);
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " RewardedVideoAdListener - onRewarded()"
                    + " rewardItem: " + rewardItem.getAmount() + " " + rewardItem.getType();
        }

        // The reward amount is read as hundredths of a credit; for example, 250 is formatted from
        // 2.5. This only announces the reward, because the balance view changes only when an
        // account broadcast triggers updateBalance.
        if (rewardItem.getAmount() > 0) {
            String rewardStr = DalAccount.CREDIT_FORMAT.format(rewardItem.getAmount() / 100d);
            String msg;
            // As in updateBalance, the formatted text "1" selects the singular message; a zero or
            // negative amount shows no toast at all.
            if ("1".equals(rewardStr)) {
                msg = getString(R.string.will_earn_one_credit);
            } else {
                msg = String.format(getString(R.string.will_earn_credit), rewardStr);
            }

            showToast(msg, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " RewardedVideoAdListener - onRewardedVideoAdClosed()";
        }

        // Starts loading the next ad right away; the watch button stays disabled until
        // onRewardedVideoAdLoaded.
        loadRewardedVideo();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " RewardedVideoAdListener - onRewardedVideoAdFailedToLoad()"
                    + " error code: "+ errorCode;
        }
        // A no-fill error shows the not-available status; every other error code shows the
        // retrieval error. The button stays disabled in both cases.
        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            setStatusResource(mRewardedVideoStatusTextView, R.string.rewarded_video_not_available);
        } else {
            setStatusResource(mRewardedVideoStatusTextView, R.string.rewarded_video_retrieval_error);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " RewardedVideoAdListener - onRewardedVideoAdLeftApplication()";
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " RewardedVideoAdListener - onRewardedVideoAdLoaded()";
        }
        // Enabling the button and hiding the status are the only effects of a successful load.
        mRewardedVideoWatchButton.setEnabled(true);
        applyStatus(mRewardedVideoStatusTextView, "");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " RewardedVideoAdListener - onRewardedVideoAdOpened()";
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " RewardedVideoAdListener - onRewardedVideoCompleted()";
        }
    }

    @Override
    public void onRewardedVideoStarted() {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " RewardedVideoAdListener - onRewardedVideoStarted()";
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the last shown balance so that updateBalance after recreation can detect credits
        // earned in the meantime.
        super.onSaveInstanceState(outState);
        if (DalApplication.DEBUG) {
            String message = "onSaveInstanceState() mDisplayedBalance: " + mDisplayedBalance;
        }

        // Save displayed balance to detect earned credits after recreation.
        outState.putInt("displayedBalance", mDisplayedBalance);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tapjoy session refcount controlled by activity in onStart() and onStop()
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Stopping Tapjoy before super.onStop mirrors onStart, which calls Tapjoy.onActivityStart
        // after super.onStart.
        Tapjoy.onActivityStop(this);
        super.onStop();
    }
}
