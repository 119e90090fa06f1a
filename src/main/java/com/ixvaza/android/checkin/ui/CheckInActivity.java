package com.ixvaza.android.checkin.ui;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.checkin.CheckInManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.CheckInResult;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalIncentive;
import com.ixvaza.android.notifications.CheckInNotificationManager;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.custom.IxvazaCheckbox;
import com.ixvaza.android.ui.custom.RingProgressDrawable;
import com.ixvaza.android.util.AdHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;
import java.util.List;

/**
 * Displays the details of the check-in and lets the user perform a check-in.
 * Manages reminders of the check-in.
 */
public class CheckInActivity extends CallbackActivity
    implements
    View.OnClickListener, CheckInTaskFragment.Callbacks, IxvazaCheckbox.OnCheckedChangeListener  {

    private static final String TAG = CheckInActivity.class.getSimpleName();

    private Group mainGroup;
    private Group errorGroup;
    private ProgressBar progressBar;

    private TextView checkInsThisMonthText;
    private TextView coinsEarnedText;
    private TextView consecutiveCheckInsText;
    private Button checkInButton;
    private ProgressBar checkInProgressBar;
    private CheckInMeterView meterView;
    private float meterCircleDiameter;
    private CheckInResult checkInData;

    private InterstitialAd interstitialAd;
    private boolean showAdUponLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.check_in_activity);

        // Add the "up" arrow to the action bar and set title
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.check_in);

        // Pixel sizes for the meter's borders, lines and label text are derived from these display
        // metrics.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        meterView = new CheckInMeterView(this);
        meterView.setBorderWidth(1.5f, displayMetrics);
        meterView.setBorderColor(ContextCompat.getColor(this, R.color.dal_dark_main));
        meterView.setBarWidthRatio(0.45f);
        meterView.setProgressColor(ContextCompat.getColor(this, R.color.dal_meter_gradient_start));
        meterView.setGradientStartColor(ContextCompat.getColor(this, R.color.dal_meter_gradient_end));
        meterView.setRemainderColor(ContextCompat.getColor(this, R.color.dal_light_main));
        meterView.setLineWidth(1f, displayMetrics);
        meterView.setLineColor(ContextCompat.getColor(this, R.color.dal_dark_main));

        // Landscape uses a smaller label size than portrait, since the meter has less vertical
        // room there.
        @SuppressWarnings("deprecation")
        final float labelTextSize =
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 13 : 11;
        meterView.setLabelTextSize(labelTextSize, displayMetrics);
        meterView.setLabelColor(ContextCompat.getColor(this, R.color.dal_dark_main));
        meterView.setLabelPadding(4.5f, displayMetrics);
        meterView.setLevel(0);
        // The oval width is recorded here so the layout listener below can match the check-in
        // button to the drawn circle.
        meterView.setBoundsChangeListener(new RingProgressDrawable.BoundsChangeListener() {
            @Override
            public void onBoundsChanged(Rect bounds, RectF ovalBounds) {
                meterCircleDiameter = ovalBounds.width();
            }
        });
        meterView.setAnimationEnabled(true);

        final ImageView meterImageView = findViewById(R.id.checkinMeterImageView);
        meterImageView.setImageDrawable(meterView);

        // This listener runs on every layout pass, so each step changes a size only when it
        // differs, which keeps requestLayout from looping.
        final ViewTreeObserver obs = findViewById(R.id.parentLayout).getViewTreeObserver();
        if (obs.isAlive()) {
            obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The check-in button should be as wide as the circle of the meter is.
                    // So one of the things we do here is making it so.
                    if ((int) meterCircleDiameter > checkInButton.getWidth()) {
                        checkInButton.getLayoutParams().width = (int) meterCircleDiameter;
                        checkInButton.requestLayout();
                    }

                    // We also want to adjust the height of the circle to be half of its width
                    // ...a horizontal half circle.
                    // So we do that here.
                    final int halfWidth = meterImageView.getWidth() / 2;
                    // A tolerance of one pixel absorbs odd widths. With a width of 301 the half is
                    // 150, and a height of 151 is accepted instead of forcing another layout.
                    if (Math.abs(meterImageView.getHeight() - halfWidth) > 1) {
                        meterImageView.getLayoutParams().height = halfWidth;
                        meterImageView.requestLayout();
                    }
                }
            });
        }

        //
        // CHECK-IN INFORMATION
        checkInsThisMonthText = findViewById(R.id.checkInsThisMonthTextView);
        checkInsThisMonthText.setText("0");
        coinsEarnedText = findViewById(R.id.coinsEarnedThisMonthTextView);
        coinsEarnedText.setText("0");
        consecutiveCheckInsText = findViewById(R.id.consecutiveCheckInsTextView);
        consecutiveCheckInsText.setText("0");

        //
        // CHECK-IN BUTTON
        checkInButton = findViewById(R.id.checkInButton);
        checkInButton.setOnClickListener(this);

        checkInProgressBar = findViewById(R.id.checkInButtonProgressBar);

        //
        // REMINDER
        // If reminder is checked create reminders for the server's reported time period of the next check-in
        // If unchecked, remove reminders
        final IxvazaCheckbox reminderCheckbox = findViewById(R.id.checkInReminder);
        final DalSessionManager sessionManager = DalSessionManager.getInstance(this);
        final DalAccount account = sessionManager.getAccount();
        // An empty password stands in when there is no account, so the reminder lookup and clear
        // calls never receive null.
        final String customerPassword = account == null || account.getCustomerPassword() == null
            ? ""
            : account.getCustomerPassword();
        final boolean hasReminderScheduled =
            account != null && CheckInManager.hasReminderScheduled(this, customerPassword);
        reminderCheckbox.setChecked(hasReminderScheduled);

        // The listener is attached after the initial state is set, so restoring the checkbox does
        // not create or clear reminders.
        reminderCheckbox.setOnCheckedChangeListener(this);

        //
        // PROGRESS BAR and ERROR VIEW
        mainGroup = findViewById(R.id.mainGroup);
        progressBar = findViewById(R.id.progressBar);
        errorGroup = findViewById(R.id.errorGroup);
        final Button retryButton = findViewById(R.id.retryButton);
        retryButton.setOnClickListener(this);

        // Restore the check-in data that was retained across a configuration change, if any.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a rotation the retained fragment still holds the last result, so the screen is
        // rebuilt without another request.
        final RetainedDataFragment retainedDataFragment =
            (RetainedDataFragment)fragmentManager.findFragmentByTag(RetainedDataFragment.RETAINED_DATA_FRAGMENT_TAG);
        if (retainedDataFragment != null) {
            checkInData = retainedDataFragment.checkInData;
        }

        if (checkInData == null) {
            retryCheckIn();
        }
        else {
            bindCheckInData(checkInData);
            CheckInTaskFragment taskFragment =
                (CheckInTaskFragment)fragmentManager.findFragmentByTag(CheckInTaskFragment.CHECK_IN_TASK_FRAGMENT_TAG);
            // A task fragment that is still running after a rotation keeps the button disabled
            // until its onTaskFinished arrives.
            if (taskFragment != null && !taskFragment.isFinished()) {
                // Can't request another check-in while current one is in progress.
                checkInButton.setEnabled(false);
                checkInProgressBar.setVisibility(View.VISIBLE);
            }
            else {
                checkInButton.setEnabled(true);
                checkInProgressBar.setVisibility(View.GONE);
            }
        }

        // Create the interstitial ad, that's going to be shown if the user requests check-in.
        loadInterstitialAd();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancel the earlier check-in reminder notification.
        CheckInNotificationManager.cancelCheckInReminder(this);
    }

    /**
     * Clears out the reference to the interstitial ad.
     */
    public void clearAd() {
        interstitialAd = null;
        showAdUponLoad = false;
    }

    @Override
    public void onCheckInTaskCancelled() {
        // Nothing to do when the check-in task is cancelled.
    }

    @Override
    public void onCheckInTaskStarted() {
        // Nothing to do when the check-in task starts.
    }

    /**
     * Handles a click to the "Check in now" button.<br>
     * Starts a task to call the back-end to pull down check-in information.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.checkInButton) {
            onCheckInClicked();
        }
        else if (view.getId() == R.id.retryButton) {
            retryCheckIn();

            // A failed load clears the ad, so a retry is also the point where a new load is
            // attempted.
            if (interstitialAd == null) {
                loadInterstitialAd();
            }
        }
    }

    /**
     * Checks in the account session.
     */
    private void onCheckInClicked() {
        if (!NetworkStateMonitor.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_network_available_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        showInterstitialAd();

        // The button is disabled only when a new task was actually started; if one is already
        // running, it keeps its current state.
        if (startCheckInTask(false)) {
            checkInButton.setEnabled(false);
            checkInProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the interstitial ad to the user.
     */
    public void showInterstitialAd() {
        if (interstitialAd == null) {
            showAdUponLoad = true;
            loadInterstitialAd();
        }
        else if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            clearAd();
        }
        else {
            showAdUponLoad = true;
        }
    }

    /**
     * Loads the interstitial ad.
     */
    private void loadInterstitialAd() {
        // The helper may return null, in which case no listener is set and nothing is loaded.
        interstitialAd = AdHelper.createInterstitialAd(this, getString(R.string.ad_unit_id_i2));
        if (interstitialAd != null) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Show the ad right away if the user already asked for it.
                    if (showAdUponLoad) {
                        interstitialAd.show();
                        clearAd();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    clearAd();
                }

                @Override
                public void onAdOpened() {
                    // Nothing to do when the ad is displayed.
                }

                @Override
                public void onAdLeftApplication() {
                    // Nothing to do when the user has left the app.
                }

                @Override
                public void onAdClosed() {
                    // Nothing to do when the interstitial ad is closed.
                }
            });

            final AdRequest interstitialRequest = AdHelper.createAdRequest(this);
            interstitialAd.loadAd(interstitialRequest);
        }
    }

    /**
     * Retry getting check-in information.
     */
    private void retryCheckIn() {
        // The main content is hidden while information is reloaded, so stale or empty values are
        // not shown during the request.
        mainGroup.setVisibility(View.GONE);
        checkInProgressBar.setVisibility(View.GONE);

        // Hide the error message and display the progress bar if there is a connection to the Internet
        if (!NetworkStateMonitor.isNetworkAvailable(this)) {
            progressBar.setVisibility(View.GONE);
            errorGroup.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.errorMsgTextView)).setText(R.string.no_connection_try_again);
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            errorGroup.setVisibility(View.GONE);
            // This is an info-only request. If a task is already running it is not started again,
            // and that task's result updates the screen.
            startCheckInTask(true);
        }
    }

    @Override
    public void onTaskFinished(String tag, DalWebQuery.QueryResult result, boolean infoOnly) {
        // Called when the task has finished doing its work.
        // The data is passed in the result variable.
        // The state of a task can be checked by doing result.response.equals(XXX).

        // Remove the fragment. The work is completed and it will not be needed again.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final CheckInTaskFragment taskFragment =
            (CheckInTaskFragment)fragmentManager.findFragmentByTag(CheckInTaskFragment.CHECK_IN_TASK_FRAGMENT_TAG);
        if (taskFragment != null) {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(taskFragment).commit();
        }

        progressBar.setVisibility(View.GONE);
        checkInProgressBar.setVisibility(View.GONE);

        if (result != null && result.response != null) {
            // On failure the button is re-enabled here, before the switch shows the error. On
            // success the button stays disabled.
            if (!DalWebQuery.WebQueryResponse.SUCCESS.equals(result.response)) {
                // Re-enable check-in so that the user can retry.
                checkInButton.setEnabled(true);
            }

            switch (result.response) {
                case SUCCESS:
                    // We have a success and can present the result from the call on the screen.
                    final CheckInResult checkInResult = (CheckInResult)result.data;
                    bindCheckInData(checkInResult);
                    // The result is stored before saveRetainedData, because that method copies
                    // this field into the retained fragment.
                    this.checkInData = checkInResult;
                    saveRetainedData();

                    // Info-only refreshes update the screen silently; only a real check-in tells
                    // the user the outcome.
                    if (!infoOnly) {
                        if (checkInResult.isSuccess()) {
                            Toast.makeText(this, getString(R.string.check_in_success), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Tell the user when the next check-in is possible.
                            onCallError(String.format(getString(R.string.check_in_already_checked_in), formatDateTime(checkInResult.getNextCheckIn())));
                        }
                    }
                    break;
                case INVALID_RESPONSE:
                case UNEXPECTED_ERROR:
                case NETWORK_ERROR:
                    // Something went wrong, and we don't have any data to present on the screen.
                    showError(getString(R.string.network_general_error_msg));
                    break;
                case NETWORK_TIMEOUT_ERROR:
                    // The call timed out.
                    showError(getString(R.string.network_timeout_msg));
                    break;
                case UNEXPECTED_RESPONSE:
                    // Something went wrong, and content is delivered as an error.
                    final String msg = DalWebQuery.getErrorMessage(this, result.data);
                    showError(msg);
                    break;
                case SE_UNKNOWN:
                    showError(getString(R.string.check_in_unknown_se));
                    break;
                default:
                    showError(getString(R.string.check_in_general_error));
                    break;
            }
        }
        else {
            // We are not sure if anything went wrong or not.
            showError(getString(R.string.check_in_general_error));
            checkInButton.setEnabled(true);
        }
    }

    /**
     * Handles when the reminder state is changed.
     *
     * @param checkBox the checkbox
     * @param isChecked the new "checked" state
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCheckedChanged(IxvazaCheckbox checkBox, boolean isChecked) {
        final DalSessionManager sessionManager = DalSessionManager.getInstance(this);
        final DalAccount account = sessionManager.getAccount();
        // The empty string stands in for a missing account or password, so clearReminder always
        // gets a non-null key.
        final String customerPassword = account == null || account.getCustomerPassword() == null
            ? ""
            : account.getCustomerPassword();

        if (isChecked) {
            // Set a reminder for the next check-in, based on the service's current last check-in.
            if (checkInData != null) {
                CheckInManager.setReminder(this, customerPassword, checkInData);
            }
        }
        else {
            // Remove the reminder.
            CheckInManager.clearReminder(this, customerPassword);
        }
    }

    /**
     * Starts the check-in task to fetch information.
     * @param infoOnly Set to true when the user is only requesting info
     * (and not actually doing a check-in).
     * @return True if the call was made. False if the call could not be made.
     */
    private boolean startCheckInTask(boolean infoOnly) {
        // Check if there is already work ongoing, and in that case don't start new work.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final CheckInTaskFragment existingTaskFragment =
            (CheckInTaskFragment)fragmentManager.findFragmentByTag(CheckInTaskFragment.CHECK_IN_TASK_FRAGMENT_TAG);

        // A finished fragment that is still attached can be replaced; only a running one blocks a
        // new request.
        if (existingTaskFragment != null && !existingTaskFragment.isFinished()) {
            return false;
        }

        // Start a task that performs the asynchronous work.
        CheckInTaskFragment taskFragment = CheckInTaskFragment.newInstance(infoOnly);
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(taskFragment, CheckInTaskFragment.CHECK_IN_TASK_FRAGMENT_TAG).commit();
        return true;
    }

    private String formatDateTime(long timestamp) {
        // The timestamp is in seconds and is converted to milliseconds for Date. For example, 1000
        // seconds becomes 1000000 ms.
        final Date date = new Date(timestamp * 1000);
        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
        final java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        return dateFormat.format(date) + ", " + timeFormat.format(date);
    }

    /**
     * Presents the {@code checkInData} to the user in the UI.
     * @param checkInData The data returned from the server's check-in end-point.
     * (Or from a previous sucessful response to such a call.)
     */
    private void bindCheckInData(CheckInResult checkInData) {
        mainGroup.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorGroup.setVisibility(View.GONE);

        // The incentive loop and the meter below both depend on this monthly count.
        int checkInsSoFar = checkInData.getMonthlyCheckIns();

        // The incentive object tells the rules for the next check-in level.
        int currentIncentiveLevel = 0;
        int totalTargetCheckIns = 0;
        int nextIncentiveReward = 0;

        // (The last element of the List is taken as the highest level.)
        final List<DalIncentive> incentiveList = checkInData.getCheckInIncentives();
        if (incentiveList != null) {
            if (incentiveList.size() > 0) {
                totalTargetCheckIns = incentiveList.get(incentiveList.size() - 1).getGoal();
            }

            // The first level whose goal is still above the count is chosen. If every goal is
            // reached, the last level stays selected. For example, with goals 5, 10, 20 and a
            // count of 12, the level is 20.
            for (DalIncentive incentive : incentiveList) {
                currentIncentiveLevel = incentive.getGoal();
                nextIncentiveReward = incentive.getCredit();
                if (checkInsSoFar < incentive.getGoal()) {
                    break;
                }
            }
        }

        // With an empty or missing list all three values stay 0, and the meter receives a max of
        // 0.
        meterView.setProgress(currentIncentiveLevel, nextIncentiveReward, totalTargetCheckIns);
        // We want the meter array to go from 0 - 10000.
        final int completionLevel = (int)((checkInsSoFar / (float)totalTargetCheckIns) * 10000);
        meterView.setLevel(completionLevel);
        meterView.setCheckInCount(checkInsSoFar);

        checkInsThisMonthText.setText(Integer.toString(checkInsSoFar));

        // The amount is divided by 100 before formatting. For example, 250 is shown as 2.50 under
        // a two-decimal format.
        String formattedCoinsEarned = DalAccount.amountFormat.format(checkInData.getMonthlyEarned() / 100.0);
        coinsEarnedText.setText(formattedCoinsEarned);

        consecutiveCheckInsText.setText(Integer.toString(checkInData.getCheckInStreak()));
    }

    private void showError(String errorMessage) {
        // Whether data has been shown decides if the error replaces the screen or is reported over
        // it.
        if (this.checkInData == null) {
            // No data is shown yet, so the error view replaces the main view.
            mainGroup.setVisibility(View.GONE);
            errorGroup.setVisibility(View.VISIBLE);
            final TextView errorMsgTextView = findViewById(R.id.errorMsgTextView);
            errorMsgTextView.setText(errorMessage);
        }
        else {
            // We have the main part of the view presenting data. The error is reported
            // in front of it instead of covering it.
            mainGroup.setVisibility(View.VISIBLE);
            errorGroup.setVisibility(View.GONE);
            onCallError(errorMessage);
        }
    }

    /**
     * Saves the check-in data in a fragment, so that it can be restored in case the screen is rotated.
     */
    private void saveRetainedData() {
        try {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            RetainedDataFragment retainedDataFragment =
                (RetainedDataFragment)fragmentManager.findFragmentByTag(RetainedDataFragment.RETAINED_DATA_FRAGMENT_TAG);
            // A newly added fragment is committed asynchronously, but the field is set on the same
            // object, so the data is kept either way.
            if (retainedDataFragment == null) {
                retainedDataFragment = new RetainedDataFragment();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(retainedDataFragment, RetainedDataFragment.RETAINED_DATA_FRAGMENT_TAG).commit();
            }
            retainedDataFragment.checkInData = checkInData;
        }
        catch (Exception e) {
            // Failing to retain the data is not fatal; it is fetched again when needed.
        }
    }

    /**
     * Fragment to hold data that is going to be restored in case the screen is rotated.
     */
    public static class RetainedDataFragment extends Fragment {
        public static final String RETAINED_DATA_FRAGMENT_TAG = "check-in-data";

        private CheckInResult checkInData;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The retained instance survives activity recreation, and with it the checkInData
            // field.
            this.setRetainInstance(true);
        }
    }
}
