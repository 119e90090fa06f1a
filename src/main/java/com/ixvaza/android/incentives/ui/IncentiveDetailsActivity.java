/*
 * Shows one incentive passed in the starting intent as the "incentive" parcelable, and finishes at
 * once if there is none. onCreate binds it straight away with bindIncentive. When the incentive
 * names a sticker but carries no sticker set, it also starts a headless
 * IncentiveDetailsTaskFragment to fetch fuller details. When that fragment reports back, the
 * fragment is removed, the fresh incentive is bound again and stored back into the intent. 'Up'
 * navigation can be redirected by the "parent_class_name" extra. Each resume cancels the
 * notification for this incentive.
 */
package com.ixvaza.android.incentives.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalIncentive;
import com.ixvaza.android.model.DalRate;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.notifications.IncentiveNotification;
import com.ixvaza.android.stickers.ui.StickerSetDetailsActivity;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.custom.IxvazaCheckbox;
import com.ixvaza.android.ui.util.UiUtils;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class IncentiveDetailsActivity extends CallbackActivity
        implements IncentiveDetailsTaskFragment.Callbacks {
    private static final String TAG = IncentiveDetailsActivity.class.getSimpleName();

    /**
     * Set in onCreate from the parcelled incentive; onResume uses it to cancel the matching
     * notification.
     */
    private int incentiveId;
    /**
     * Built once in onCreate, before the first bind, and reused for every top image load.
     */
    private DisplayImageOptions imageOptions;


    /**
     * Does nothing when the network is down, so the screen keeps showing the parcelled data only.
     */
    private void startDetailsTask(int incentiveId) {
        if(NetworkStateMonitor.isNetworkAvailable(this)) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            IncentiveDetailsTaskFragment fragment = (IncentiveDetailsTaskFragment) fragmentManager.findFragmentByTag("incentive-details-task");
            // An unfinished fragment under the same tag means a load is already running, so no
            // second request is made; a finished one is replaced with a fresh load.
            if(fragment == null || fragment.isFinished()) {
                // The second argument, the fragment's "when" value, is always null from this
                // screen.
                fragment = IncentiveDetailsTaskFragment.newInstance(incentiveId, null);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Added without a container because the fragment has no UI; the tag is how
                // onIncentiveDetailsTaskResult finds it again.
                transaction.add(fragment, "incentive-details-task");
                transaction.commit();
            }
        }
    }


    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    @SuppressWarnings("deprecation")
    private void bindIncentive(DalIncentive incentive) {
        // TOP IMAGE
        ImageView topImageView = (ImageView) findViewById(R.id.incentiveTopImageView);
        if(DalApplication.DEBUG) {
            String debugMessage = "incentiveTopImageView width: " + topImageView.getWidth() + " height: " + topImageView.getHeight();
        }

        // Only type "l" (any case) shows the top image; every other type hides it.
        if("l".equalsIgnoreCase(incentive.getType())) {
            topImageView.setVisibility(View.VISIBLE);

            // Without a sticker, the image comes from the URL, or the generic badge when the URL
            // is empty.
            if(TextUtils.isEmpty(incentive.getStickerId())) {
                String imageUrl = incentive.getImageUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    (ImageLoader.getInstance()).displayImage(imageUrl, topImageView, imageOptions);
                } else {
                    topImageView.setImageResource(R.drawable.ic_generic_badge);
                }
            } else {
                // Use a diagonal gradient
                int[] colors = {Color.parseColor("#7CF3B3"), Color.parseColor("#6DB3F0")};
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                // View.setBackground only exists from API 16, so older devices use the deprecated
                // setter.
                if (Build.VERSION.SDK_INT < 16) {
                    topImageView.setBackgroundDrawable(gradient);
                } else {
                    topImageView.setBackground(gradient);
                }

                int themeBgColor = UiUtils.getBackgroundColor(this);
                // The sticker store icon is tinted with the theme background colour and drawn over
                // the gradient.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_sticker_store_reverse_nodpi);
                topImageView.setImageDrawable(UiUtils.tint(drawable, themeBgColor));
            }
        } else {
            // Otherwise hide this
            topImageView.setVisibility(View.GONE);
        }

        // DESCRIPTION
        String description = "";
        // A hidden incentive shows a fixed string instead of its real description, and its
        // conditions are hidden below.
        if(incentive.isHidden()) {
            description = getString(R.string.hidden_dii_reward);
        } else if(incentive.getDescription() != null) {
            description = incentive.getDescription();
        }
        TextView descriptionTextView = (TextView) findViewById(R.id.incentiveDescriptionTextView);
        descriptionTextView.setText(description);

        // CONDITIONS
        TextView conditionsTextView = (TextView) findViewById(R.id.incentiveConditionsTextView);
        String conditions = incentive.getConditions();
        if(!TextUtils.isEmpty(conditions) && !incentive.isHidden()) {
            conditionsTextView.setVisibility(View.VISIBLE);
            // Example: conditions "min 5 trips" are shown as "(min 5 trips)".
            conditionsTextView.setText("(" + conditions + ")");
        } else {
            conditionsTextView.setVisibility(View.GONE);
        }

        // PROGRESS
        // Calculate the completion percentage
        int progress = incentive.getProgress();
        // Negative progress counts as 0, and a negative goal is treated as already equal to
        // progress.
        if(progress < 0) {
            progress = 0;
        }
        int goal = incentive.getGoal();
        if(goal < 0) {
            goal = progress;
        }
        // Example: progress 3, goal 4 gives 0.75 * 100 = 75. With goal 0 and progress 0 the float
        // division yields NaN, which casts to 0; with goal 0 and progress 5 it yields Infinity,
        // which casts to Integer.MAX_VALUE. The checkbox gets this value before the text step at
        // the end caps the displayed percentage.
        int percentComplete = (int) ((((float) progress) / goal) * 100);

        IxvazaCheckbox progressCheckbox = (IxvazaCheckbox)findViewById(R.id.incentiveProgessChart);
        // Redraws only when the value changed, so a rebind with the same numbers leaves the chart
        // alone.
        if(progressCheckbox.getPercentComplete() != percentComplete) {
            progressCheckbox.setPercentComplete(percentComplete);
            progressCheckbox.refreshProgress();
        }

        // REWARD
        TextView rewardTextView = (TextView)findViewById(R.id.incentiveRewardTextView);
        String rewardText = "";
        String stickerId = incentive.getStickerId();
        // A non-empty sticker ID makes this a sticker reward, even when the incentive also has
        // points.
        if(!TextUtils.isEmpty(stickerId)) {
            // Show a sticker reward (if the sticker info. is available)
            rewardText = getString(R.string.incentive_reward_sticker_pack);
            if(!incentive.isHidden()) {
                final DalStickerSet stickerSet = incentive.getStickerSet();
                if(stickerSet != null && !TextUtils.isEmpty(stickerSet.getName())) {
                    // Example: a set named "Cats" gives the reward string, then a colon and
                    // newline, then "Cats".
                    rewardText += ":\n" + stickerSet.getName();
                } else {
                    // otherwise just show the sticker ID
                    rewardText += ":\n" + stickerId;
                }

                // If we were able to successfully pull the sticker info. then use that
                if (stickerSet != null) {
                    // The incentive ID is copied into the set before it is parcelled into the
                    // intent below.
                    stickerSet.setIncentiveId(incentive.getId());

                    View.OnTouchListener clicklistener = new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Acts on the first touch-down, not on a completed click.
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                Intent intent = new Intent(getApplicationContext(), StickerSetDetailsActivity.class);
                                intent.putExtra("sticker_set", stickerSet);
                                startActivity(intent);
                            }
                            // Returning false leaves the event unconsumed, so the views still get
                            // their normal touch handling.
                            return false;
                        }
                    };

                    progressCheckbox.setOnTouchListener(clicklistener);
                    rewardTextView.setOnTouchListener(clicklistener);
                }
            }
        } else if(incentive.isHidden()) {
            // A hidden coin reward shows a question mark followed by the coin symbol.
            rewardText = "? \u00d0";
        } else {
            // Show a coin reward
            int pnoints = incentive.getPoints();
            // Negative points leave the reward text empty.
            if(pnoints >= 0) {
                // Points are stored in hundredths; for example 250 becomes 2.5 before formatting.
                rewardText = DalRate.PRICE_FORMAT.format(pnoints / 100.0) + " \u00d0";
            }
        }
        EmojiSpans.setEmojiText(this, rewardTextView, rewardText);

        // MESSAGE
        TextView messageTextView = (TextView) findViewById(R.id.incentiveMessageTextView);
        String message = incentive.getMessage();
        // With no message, the view keeps whatever visibility it already has.
        if(!TextUtils.isEmpty(message)) {
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setText(message);
        }

        // PROGRESS
        TextView progressTextView = (TextView) findViewById(R.id.incentiveProgressTextView);
        // When progress exceeds the goal the text shows 100%, and the count is capped at the goal
        // unless the goal is 0. Example: progress 7, goal 5 gives "100% … (5/5)".
        if (progress > goal) {
            percentComplete = 100;
            progress = (goal > 0) ? goal : progress;
        }
        progressTextView.setText(percentComplete + "% " + getResources().getString(R.string.complete) + " (" + progress + "/" + goal + ")");
    }


    // IncentiveDetailsTaskFragment.Callbacks
    //

    @Override
    public void onIncentiveDetailsTaskStarted() {
    }


    @Override
    public void onIncentiveDetailsTaskCancelled() {
    }


    // Use the parent named in the starting intent for 'Up' navigation, if one was given
    @Override
    public Intent getSupportParentActivityIntent() {
        // Falls back to the normal parent lookup when the intent names no parent or the class
        // cannot be loaded.
        Intent parentActivityIntent = createParentIntent();
        if(parentActivityIntent != null) {
            return parentActivityIntent;
        }

        return super.getSupportParentActivityIntent();
    }

    @Override
    public Intent getParentActivityIntent() {
        Intent parentActivityIntent = createParentIntent();
        if(parentActivityIntent != null) {
            return parentActivityIntent;
        }

        return super.getParentActivityIntent();
    }


    public Intent createParentIntent() {
        // The extra holds a fully qualified class name, which is loaded by reflection below.
        String parentClassName = getIntent().getStringExtra("parent_class_name");
        if(DalApplication.DEBUG) {
            String debugMessage = "createParentActivityIntent() - "
                    + "parentClassName: " + ((parentClassName == null) ? "non specified" : parentClassName);
        }

        if(parentClassName != null) {
            try {
                return new Intent(this, Class.forName(parentClassName));
            } catch(ClassNotFoundException e) {
                if(DalApplication.DEBUG) {
                    String debugMessage = "createParentActivityIntent() - " + e;
                }
            }
        }

        return null;
    }


    // IncentiveDetailsTaskFragment.Callbacks
    //

    @Override
    public void onIncentiveDetailsTaskResult(String tag, DalWebQuery.QueryResult queryResult) {
        // Remove the reporting task as we don't need it anymore
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Uses the tag the fragment reported, which is the tag startDetailsTask added it under.
        IncentiveDetailsTaskFragment taskFragment = (IncentiveDetailsTaskFragment)
            fragmentManager.findFragmentByTag(tag);
        if(taskFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(taskFragment);
            transaction.commit();
        }

        // A null result also counts as a failure; the task returns null when there is no signed-in
        // account.
        if(queryResult != null && DalWebQuery.WebQueryResponse.SUCCESS.equals(queryResult.response)) {
            DalIncentive incentive = (DalIncentive) queryResult.data;
            // A successful response with no data changes nothing and shows no error.
            if(incentive != null) {
                bindIncentive(incentive);

                // Update our own copy of the details so that new trips to this page use new data!
                Intent intent = getIntent();
                if(intent != null) {
                    // Replaces the parcelled incentive, so a recreated activity binds the fetched
                    // data and does not fetch again.
                    intent.putExtra("incentive", incentive);
                }
            }
        } else {
            Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.incentive_details_activity);

        // Get the Intent that started this activity and extract the incoming information
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        DalIncentive incentive = null;
        if(extras != null) {
            incentive = extras.getParcelable("incentive");
        }
        if(DalApplication.DEBUG) {
            String debugMessage = "Details for incentive: " + incentive;
        }
        // Without an incentive there is nothing to show, so the activity closes before any view is
        // bound.
        if(incentive == null) {
            // Nothing to display, so simply exit
            finish();
            return;
        }

        incentiveId = incentive.getId();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // This assumes the activity's theme or layout provides an action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.incentive_details);

        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        // The generic badge is shown while loading, for an empty URL and on failure.
        options.showImageOnLoading(R.drawable.ic_generic_badge);
        options.showImageForEmptyUri(R.drawable.ic_generic_badge);
        options.showImageOnFail(R.drawable.ic_generic_badge);
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        options.imageScaleType(ImageScaleType.EXACTLY);
        // RGB_565 uses 2 bytes per pixel instead of 4, but it drops transparency.
        options.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = options.build();

        bindIncentive(incentive);

        // The network fetch only happens when the sticker set is missing; every other incentive is
        // shown purely from the intent data.
        if(!TextUtils.isEmpty(incentive.getStickerId()) && incentive.getStickerSet() == null) {
            startDetailsTask(incentive.getId());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, not only on first open.
        IncentiveNotification.cancel(this, incentiveId);
    }
}
