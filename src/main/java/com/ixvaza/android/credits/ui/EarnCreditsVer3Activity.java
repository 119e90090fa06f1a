/*
 * Shows the account balance and offers two ways to earn credits: a Google rewarded video ad and a
 * Tapjoy offer wall. Each button stays disabled until its content has loaded, is disabled again
 * while the content is shown, and is re-enabled by the next load that starts when the content
 * closes. After a reward or an offer wall visit, the activity starts DalUpdateService right away
 * and again through a 10-second timer. The account broadcast then calls updateBalance, which
 * compares the new balance with displayedBalance and shows a toast for any gain. displayedBalance
 * is saved across recreation, so a gain is still reported once the new balance arrives.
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
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.text.DecimalFormat;
import java.util.Hashtable;

public class EarnCreditsVer3Activity extends CallbackActivity implements View.OnClickListener {

    private static final String TAG = EarnCreditsVer3Activity.class.getSimpleName();

    /**
     * Registered in onCreate and unregistered in onDestroy; each account-updated broadcast
     * refreshes the balance view.
     */
    private BroadcastReceiver accountReceiver;
    /**
     * Replaced by each requestOfferWall call; onClick shows it only when its content is ready.
     */
    private TJPlacement offerWallPlacement;
    private Button rewardedVideoButton;
    private Button offerWallButton;
    private TextView rewardedVideoStatusView;
    private TextView offerWallStatusView;
    /**
     * Last balance shown, in hundredths; -1 means nothing has been shown yet, which suppresses the
     * earned-credit toast.
     */
    private int displayedBalance = -1;
    /**
     * One-shot 10-second timer, restarted after a rewarded ad closes with a reward or the offer
     * wall is dismissed, to request a second account refresh later.
     */
    private CountDownTimer refreshTimer;
    /**
     * Recreated by every loadRewardedAd call, so onClick always checks the most recent load.
     */
    private RewardedAd rewardedAd;
    private String adUnitId;
    /**
     * Built once in initRewardedVideo from the account; it stays null when there is no account.
     */
    private ServerSideVerificationOptions verificationOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.earn_credits_activity);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.earn_dii_coins);
        rewardedVideoButton = (Button) findViewById(R.id.rewardedVideoWatchButton);
        rewardedVideoButton.setOnClickListener(this);
        // Both buttons start disabled and are enabled only by the load callbacks below.
        rewardedVideoButton.setEnabled(false);
        rewardedVideoStatusView = (TextView) findViewById(R.id.rewardedVideoStatusTextView);
        setStatusText(rewardedVideoStatusView, "");
        offerWallButton = (Button) findViewById(R.id.offerWallLaunchButton);
        offerWallButton.setOnClickListener(this);
        offerWallButton.setEnabled(false);
        offerWallStatusView = (TextView) findViewById(R.id.offerWallStatusTextView);
        setStatusText(offerWallStatusView, "");
        updatePiggyBankIcon();
        // Restored before updateBalance runs, so a recreated activity compares against the
        // pre-recreation balance rather than treating the first update as a fresh display.
        displayedBalance = (savedInstanceState != null) ?
                savedInstanceState.getInt("displayedBalance", -1) : -1;
        updateBalance();
        // The views must be found first, because both init methods write their progress into the
        // status views.
        initTapjoy();
        initRewardedVideo();
        accountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " intent action: " + intent.getAction();
                }
                updateBalance();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvaza.android.ACTION_ACCOUNT_UPDATED");
        registerReceiver(accountReceiver, intentFilter);
        // Runs 10000 ms with 1000 ms ticks; the ticks only build debug text, and onFinish asks
        // DalUpdateService for an account refresh without call history or the owned sticker list.
        refreshTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() +
                            " Seconds remaining until timer finishes: " + (millisUntilFinished / 1000);
                }
            }

            @Override
            public void onFinish() {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Timer finished";
                }
                Intent serviceIntent = new Intent(EarnCreditsVer3Activity.this, DalUpdateService.class);
                serviceIntent.putExtra("exclude_call_history", true);
                serviceIntent.putExtra("exclude_owned_sticker_list", true);
                ServiceLauncher.startServiceSafely(EarnCreditsVer3Activity.this, serviceIntent);
            }
        };
        // Only the first creation triggers an immediate refresh; recreation relies on the saved
        // balance instead.
        if(savedInstanceState == null) {
            Intent serviceIntent = new Intent(EarnCreditsVer3Activity.this, DalUpdateService.class);
            serviceIntent.putExtra("exclude_call_history", true);
            serviceIntent.putExtra("exclude_owned_sticker_list", true);
            ServiceLauncher.startServiceSafely(EarnCreditsVer3Activity.this, serviceIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(DalApplication.DEBUG) {
            String message = "onConfigurationChanged() => New Config: " + newConfig;
        }
        // Only a small screen layout reloads the content view; the old button states and status
        // texts are read before each view is replaced, because setContentView discards the old
        // views.
        int screenSize = newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if(screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL ) {
            setContentView(R.layout.earn_credits_activity);
            boolean rewardedVideoEnabled = rewardedVideoButton.isEnabled();
            rewardedVideoButton = (Button) findViewById(R.id.rewardedVideoWatchButton);
            // The new button instances need the click listener attached again.
            rewardedVideoButton.setOnClickListener(this);
            rewardedVideoButton.setEnabled(rewardedVideoEnabled);
            CharSequence rewardedVideoStatus = rewardedVideoStatusView.getText();
            rewardedVideoStatusView = (TextView) findViewById(R.id.rewardedVideoStatusTextView);
            setStatusText(rewardedVideoStatusView, rewardedVideoStatus);
            boolean offerWallEnabled = offerWallButton.isEnabled();
            offerWallButton = (Button) findViewById(R.id.offerWallLaunchButton);
            offerWallButton.setOnClickListener(this);
            offerWallButton.setEnabled(offerWallEnabled);
            CharSequence offerWallStatus = offerWallStatusView.getText();
            offerWallStatusView = (TextView) findViewById(R.id.offerWallStatusTextView);
            setStatusText(offerWallStatusView, offerWallStatus);
            updatePiggyBankIcon();
            // The reloaded layout has new icon and balance views, so both are filled again.
            updateBalance();
        }
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate did not get as far as creating the receiver.
        if(accountReceiver != null) unregisterReceiver(accountReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tapjoy.onActivityStart and Tapjoy.onActivityStop are paired across onStart and onStop.
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        Tapjoy.onActivityStop(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.rewardedVideoWatchButton) {
            if(rewardedAd != null && rewardedAd.isLoaded()) {
                // Disabling before show prevents a second tap while the ad is open; the load
                // started when it closes enables the button again.
                rewardedVideoButton.setEnabled(false);
                rewardedAd.show(this, createRewardedAdCallback());
            } else {
                showToast(getString(R.string.rewarded_video_not_available), Toast.LENGTH_SHORT);
                // Starts a fresh load, whose callback enables the button when an ad arrives.
                loadRewardedAd();
            }
        } else if(v.getId() == R.id.offerWallLaunchButton) {
            if(offerWallPlacement != null && offerWallPlacement.isContentReady()) {
                // Re-enabled by onContentReady after the dismissal callback requests new content.
                offerWallButton.setEnabled(false);
                offerWallPlacement.showContent();
            } else {
                showToast(getString(R.string.offer_wall_not_available), Toast.LENGTH_SHORT);
                requestOfferWall();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(DalApplication.DEBUG) {
            String message = "onSaveInstanceState() mDisplayedBalance: " + displayedBalance;
        }
        // Saved so onCreate can restore it; the key must match the one read there.
        outState.putInt("displayedBalance", displayedBalance);
    }

    private void initTapjoy() {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " Using Tapjoy SDK version: " + Tapjoy.getVersion();
        }
        DalAccount dalAccount = DalSessionManager.getInstance(this).getAccount();
        // Without an account there is no user ID to send, so Tapjoy is not connected and the
        // button stays disabled.
        if(dalAccount == null) {
            setStatusResource(offerWallStatusView, R.string.offer_wall_retrieval_error);
        } else {
            offerWallButton.setEnabled(false);
            setStatusResource(offerWallStatusView, R.string.offer_wall_retrieving);

            Hashtable<String, Object> connectFlags = new Hashtable<>();
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");
            // The same account value identifies the user in the connect flags and through
            // setUserID after the connect call.
            connectFlags.put("TJC_OPTION_USER_ID", dalAccount.getCustomerPassword());

            Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    if (DalApplication.DEBUG) {
                        String message = Thread.currentThread() + " Tapjoy connect call successful.";
                    }
                    // The offer wall is requested only after a successful connect, because
                    // requestOfferWall checks Tapjoy.isConnected.
                    setTapjoyVideoListener();
                    requestOfferWall();
                }

                @Override
                public void onConnectFailure() {
                    if (DalApplication.DEBUG) {
                        String message = Thread.currentThread() + " Tapjoy connect call failed.";
                    }
                    // Posted through runOnUiThread, so the status updates correctly whichever
                    // thread delivers the callback.
                    postStatusResource(offerWallStatusView, R.string.offer_wall_retrieval_error);
                }
            });
            Tapjoy.setUserID(dalAccount.getCustomerPassword());
        }
    }

    private RewardedAdCallback createRewardedAdCallback() {
        // A new callback is created for each show, so pendingMessage belongs to that single
        // viewing and starts null each time.
        return new RewardedAdCallback() {

            private String pendingMessage = null;

            @Override
            public void onRewardedAdOpened() {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " RewardedAdCallback - onRewardedAdOpened()";
                }
            }

            @Override
            public void onRewardedAdClosed() {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " RewardedAdCallback - onRewardedAdClosed()";
                }
                // The next ad starts loading whether or not a reward was earned, which is what
                // re-enables the button.
                loadRewardedAd();
                // pendingMessage is set only by onUserEarnedReward, so closing an ad without a
                // reward skips the toast and the refresh.
                if(!TextUtils.isEmpty(pendingMessage)) {
                    showToast(pendingMessage, Toast.LENGTH_LONG);
                    Intent serviceIntent = new Intent(EarnCreditsVer3Activity.this, DalUpdateService.class);
                    serviceIntent.putExtra("exclude_call_history", true);
                    serviceIntent.putExtra("exclude_owned_sticker_list", true);
                    ServiceLauncher.startServiceSafely(EarnCreditsVer3Activity.this, serviceIntent);
                    if(refreshTimer != null) {
                        // Cancelling first makes start run the full 10 seconds again instead of
                        // ignoring an already running countdown.
                        refreshTimer.cancel();
                        refreshTimer.start();
                    }
                }
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() +
                            " RewardedAdCallback - onUserEarnedReward()" +
                            " rewardItem amount: " + rewardItem.getAmount() +
                            ", type: " + rewardItem.getType();
                }
                // Amounts are in hundredths: 50 formats from 0.5 and 100 from 1.0, and the
                // singular string is chosen only when the formatted text is exactly "1".
                if(rewardItem.getAmount() > 0) {
                    String credit = DalAccount.amountFormat.format((double) rewardItem.getAmount() / 100.0);
                    if("1".equals(credit)) {
                        pendingMessage = getString(R.string.will_earn_one_credit);
                    } else {
                        pendingMessage = String.format(getString(R.string.will_earn_credit), credit);
                    }
                }
            }

            @Override
            public void onRewardedAdFailedToShow(AdError adError) {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() +
                            " RewardedAdLoadCallback - onRewardedAdFailedToLoad() AdError: " + adError;
                }
                // Shown directly through setStatusResource, without posting to the UI thread.
                setStatusResource(rewardedVideoStatusView, R.string.rewarded_video_failed_to_show);
            }
        };
    }

    private void setTapjoyVideoListener() {
        // Every video callback only builds debug text; rewards are handled by the offer wall and
        // the rewarded ad callbacks.
        Tapjoy.setVideoListener(new TJVideoListener() {
            @Override
            public void onVideoStart() {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Video has started.";
                }
            }

            @Override
            public void onVideoComplete() {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " Video has completed.";
                }
            }

            @Override
            public void onVideoError(int i) {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() +
                            " There was an error with the video. statusCode: " + i;
                }
            }
        });
    }

    private void requestOfferWall() {
        // Without a connection a placement request cannot go through, so only the error status is
        // posted.
        if (!Tapjoy.isConnected()) {
            postStatusResource(offerWallStatusView, R.string.offer_wall_retrieval_error);
        } else {
            postStatusResource(offerWallStatusView, R.string.offer_wall_retrieving);

            // Each call replaces the stored placement; the listener below is tied to this
            // placement.
            offerWallPlacement = Tapjoy.getPlacement("Offer Wall", new TJPlacementListener() {
                @Override
                public void onRequestSuccess(TJPlacement placement) {
                    if(DalApplication.DEBUG) {
                        String message = Thread.currentThread() +
                                " Offer Wall " + placement + " onRequestSuccess(), "
                                + "content available: " + placement.isContentAvailable();
                    }
                    // A successful request with no content shows "not available", while
                    // onContentReady handles the case where content is present.
                    if(!placement.isContentAvailable()) {
                        postStatusText(offerWallStatusView, getString(R.string.offer_wall_not_available));
                    }
                }

                @Override
                public void onRequestFailure(TJPlacement placement, TJError error) {
                    if(DalApplication.DEBUG) {
                        String message = Thread.currentThread() +
                                " Offer Wall " + placement + " onRequestFailure()";
                    }
                    postStatusText(offerWallStatusView, getString(R.string.offer_wall_retrieval_error));
                }

                @Override
                public void onContentReady(TJPlacement placement) {
                    if(DalApplication.DEBUG) {
                        String message = Thread.currentThread() +
                                " Offer Wall " + placement + " onContentReady()";
                    }
                    // Posted to the UI thread like the status text, so the button and status
                    // change together.
                    setButtonEnabled(offerWallButton, true);
                    postStatusText(offerWallStatusView, "");
                }

                @Override
                public void onContentShow(TJPlacement placement) {
                    if(DalApplication.DEBUG) {
                        String message = Thread.currentThread() +
                                " Offer Wall " + placement + " onContentShow()";
                    }
                }

                @Override
                public void onContentDismiss(TJPlacement placement) {
                    if(DalApplication.DEBUG) {
                        String message = Thread.currentThread() +
                                " Offer Wall " + placement + " onContentDismiss()";
                    }
                    // Requests the next offer wall first, so the button comes back once new
                    // content is ready, then refreshes the account and restarts the 10-second
                    // timer.
                    requestOfferWall();
                    Intent serviceIntent = new Intent(EarnCreditsVer3Activity.this, DalUpdateService.class);
                    serviceIntent.putExtra("exclude_call_history", true);
                    serviceIntent.putExtra("exclude_owned_sticker_list", true);
                    ServiceLauncher.startServiceSafely(EarnCreditsVer3Activity.this, serviceIntent);
                    if(refreshTimer != null) {
                        refreshTimer.cancel();
                        refreshTimer.start();
                    }
                }

                @Override
                public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String s) {
                    if(DalApplication.DEBUG) {
                        String message = Thread.currentThread() +
                                " Offer Wall " + placement + " onPurchaseRequest()";
                    }
                }

                @Override
                public void onRewardRequest(TJPlacement placement, TJActionRequest request,
                                            String s, int i) {
                    if(DalApplication.DEBUG) {
                        String message = Thread.currentThread() +
                                " Offer Wall " + placement + " onRewardRequest()";
                    }
                }

                @Override
                public void onClick(TJPlacement placement) {
                    if(DalApplication.DEBUG) {
                        String message = Thread.currentThread() +
                                " Rewarded Video " + placement + " onClick()";
                    }
                }
            });
            // getPlacement only creates the placement; this call starts the request that drives
            // the callbacks above.
            offerWallPlacement.requestContent();
        }
    }

    private void setButtonEnabled(final Button button, final Boolean enabled) {
        // Lets the listener callbacks change the button from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(enabled);
            }
        });
    }

    private void updateBalance() {
        // Looked up on each call rather than cached, so it still finds the view after
        // onConfigurationChanged reloads the layout.
        TextView balanceView = (TextView) findViewById(R.id.balanceTextView);
        DalAccount dalAccount = DalSessionManager.getInstance(this).getAccount();
        if(dalAccount == null) {
            balanceView.setVisibility(View.GONE);
        } else {
            balanceView.setVisibility(View.VISIBLE);
            balanceView.setText(DalAccount.amountFormat.format((double) dalAccount.getCustomerStatus() / 100.0));
            // Example: if displayedBalance is 500 and the account now holds 750, the gain is 250,
            // which formats from 2.5 into the plural message; the first call, with -1, only shows
            // the balance.
            if(displayedBalance > -1 && dalAccount.getCustomerStatus() > displayedBalance) {
                int creditEarned = dalAccount.getCustomerStatus() - displayedBalance;
                String sCreditEarned = DalAccount.amountFormat.format((double) creditEarned / 100.0);
                String earnedMessage;
                if("1".equals(sCreditEarned)) {
                    earnedMessage = getString(R.string.earned_one_credit);
                } else {
                    earnedMessage = String.format(getString(R.string.earned_credit), sCreditEarned);
                }
                showToast(earnedMessage, Toast.LENGTH_LONG);
            }
            // Updated after the comparison, so each gain is reported once.
            displayedBalance = dalAccount.getCustomerStatus();
        }
    }

    private void initRewardedVideo() {
        rewardedVideoButton.setEnabled(false);
        // The ad unit is read even when there is no account, so adUnitId is set whenever
        // loadRewardedAd runs.
        adUnitId = getString(R.string.ad_unit_id_r1_prod);
        DalAccount dalAccount = DalSessionManager.getInstance(this).getAccount();
        if(dalAccount == null) {
            setStatusResource(rewardedVideoStatusView, R.string.rewarded_video_retrieval_error);
        } else {
            verificationOptions = new ServerSideVerificationOptions.Builder()
                    .setUserId(dalAccount.getCustomerPassword()).build();
            loadRewardedAd();
        }

    }

    private void loadRewardedAd() {
        setStatusResource(rewardedVideoStatusView, R.string.rewarded_video_retrieving);
        // A new RewardedAd is made for each load and carries the server-side verification user ID
        // built in initRewardedVideo.
        rewardedAd = new RewardedAd(this, adUnitId);
        rewardedAd.setServerSideVerificationOptions(verificationOptions);
        AdRequest adRequest = AdHelper.createAdRequest(this);
        rewardedAd.loadAd(adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " RewardedAdLoadCallback - onRewardedAdLoaded()";
                }
                // Enabling here is the only path that makes the watch button usable.
                rewardedVideoButton.setEnabled(true);
                setStatusText(rewardedVideoStatusView, "");
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() +
                            " RewardedAdLoadCallback - onRewardedAdFailedToLoad() LoadAdError: " + loadAdError;
                }
                // No fill means no ad was available, which is shown differently from other load
                // errors.
                if(loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    setStatusResource(rewardedVideoStatusView, R.string.rewarded_video_not_available);
                } else {
                    setStatusResource(rewardedVideoStatusView, R.string.rewarded_video_retrieval_error);
                }
            }
        });
    }

    private void showToast(final String message, final int length) {
        // Posted to the UI thread so the dialog-style, centered toast can be raised from SDK
        // callbacks; it uses the application context.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, length);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private void setStatusResource(TextView statusView, int statusId) {
        setStatusText(statusView, getString(statusId));
    }

    private void setStatusText(TextView statusView, CharSequence status) {
        // Null or empty text hides the view entirely (GONE), so an empty status takes no space in
        // the layout.
        if(TextUtils.isEmpty(status)) {
            statusView.setVisibility(View.GONE);
            statusView.setText("");
        } else {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(status);
        }
    }

    private void postStatusResource(final TextView statusView, final int statusId) {
        postStatusText(statusView, getString(statusId));
    }

    private void postStatusText(final TextView statusView, final String status) {
        // Lets the SDK callbacks update a status view from any thread by delegating to
        // setStatusText on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatusText(statusView, status);
            }
        });
    }

    private void updatePiggyBankIcon() {
        // The icon is tinted again on every call, because onConfigurationChanged reloads the image
        // view.
        int tint = ContextCompat.getColor(this, R.color.dal_dark_main);
        Drawable pigDrawable = UiUtils.tint(
                ContextCompat.getDrawable(this, R.drawable.ic_piggy_bank), tint);
        ((ImageView) findViewById(R.id.pigImageView)).setImageDrawable(pigDrawable);
    }
}
