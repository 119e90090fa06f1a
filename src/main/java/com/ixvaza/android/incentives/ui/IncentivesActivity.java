/*
 * Hosts two tabs chosen by a radio group: "monthly" and "lifetime". Each tab is an
 * IncentiveListFragment, created the first time its tab is chosen and then detached and reattached
 * on later switches. The lists are loaded by IncentiveListTaskFragment instances whose tags start
 * with the tag of the tab they serve, followed by '-'. When a load finishes, the task fragment is
 * removed and the result goes to the list fragment that matches that prefix.
 */
package com.ixvaza.android.incentives.ui;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.ui.CallbackActivity;

public class IncentivesActivity extends CallbackActivity
    implements RadioGroup.OnCheckedChangeListener, IncentiveListTaskFragment.Callbacks {
    private static final String TAG = IncentivesActivity.class.getSimpleName();

    /**
     * These fields mirror the fragments tagged "monthly" and "lifetime", and are looked up again
     * after recreation.
     */
    private Fragment monthlyFragment;
    private Fragment lifetimeFragment;


    // IncentiveListTaskFragment.Callbacks
    //


    @Override
    public void onLoadCancelled() {
    }


    @Override
    public void onLoadFinished(String tag, DalWebQuery.QueryResult result) {
        if(DalApplication.DEBUG) {
            String debugMessage = "onGetIncentiveListPostExecute() - Tag of reporting task Fragment: " + tag;
        }

        // Find and remove the reporting task as we don't need it anymore
        FragmentManager fragmentManager = getSupportFragmentManager();
        IncentiveListTaskFragment taskFragment = (IncentiveListTaskFragment)
            fragmentManager.findFragmentByTag(tag);
        // The task fragment may already be gone, for example after a state restore, so removal is
        // skipped when it is not found.
        if(taskFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(taskFragment);
            transaction.commit();
        }

        // Next, find and notify the appropriate UI fragment
        String uiFragmentTag = "";
        try {
            // Example: task tag "monthly-0" gives "monthly". A tag with no '-' makes indexOf
            // return -1, so substring throws; the lookup then uses the initial value, which is
            // neither tab tag.
            uiFragmentTag = tag.substring(0, tag.indexOf("-"));
        } catch(Exception e) {
            if(DalApplication.DEBUG) {
                String debugMessage = "onGetIncentiveListPostExecute() Exception determining uiFragmentTag. " + e;
            }
        }
        IncentiveListFragment fragment = (IncentiveListFragment) fragmentManager.findFragmentByTag(uiFragmentTag);
        // No matching tab fragment means the result is simply dropped.
        if(fragment != null) {
            fragment.onIncentivesLoaded(result);
        }
    }


    @Override
    public void onLoadStarted() {
    }


    // RadioGroup.OnCheckedChangeListener
    //


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if(DalApplication.DEBUG) {
            String debugMessage = "onCheckedChanged() - checkedId: " + checkedId;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(checkedId == R.id.monthlyRadioButton) {
            // Hide any non-'monthly' tab fragments
            if(lifetimeFragment != null) {
                // Detaching keeps the fragment and its state in the manager but destroys its
                // views; attach rebuilds them.
                transaction.detach(lifetimeFragment);
            }

            // Show the appropriate tab fragment
            if(monthlyFragment == null) {
                monthlyFragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), IncentiveListFragment.class.getName());
                // Added with the tab tag so that onLoadFinished and onCreate can find it by name.
                transaction.add(R.id.incentivesActivityLayout, monthlyFragment, "monthly");
            } else {
                transaction.attach(monthlyFragment);
            }
        } else if(checkedId == R.id.lifetimeRadioButton) {
            // Hide any non-'lifetime' tab fragments
            if(monthlyFragment != null) {
                transaction.detach(monthlyFragment);
            }

            // Show the appropriate tab fragment
            if(lifetimeFragment == null) {
                lifetimeFragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), IncentiveListFragment.class.getName());
                transaction.add(R.id.incentivesActivityLayout, lifetimeFragment, "lifetime");
            } else {
                transaction.attach(lifetimeFragment);
            }
        }

        // Allowing state loss stops a tab change made after the state was saved from throwing;
        // that change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }


    // Activity methods
    //


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.incentives_activity);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.incentives_title);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.incentivesRadioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        // Cleared first so that, when there is no saved state, the first tab selection creates
        // fresh fragments.
        monthlyFragment = lifetimeFragment = null;

        if(savedInstanceState != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // After recreation the manager has already restored the tab fragments, so the fields
            // are pointed at them and no duplicates are added.
            monthlyFragment = fragmentManager.findFragmentByTag("monthly");
            lifetimeFragment = fragmentManager.findFragmentByTag("lifetime");
        } else {
            if(radioGroup.getCheckedRadioButtonId() == -1) {
                // Checking a button fires onCheckedChanged, which adds the monthly fragment on
                // first launch.
                radioGroup.check(R.id.monthlyRadioButton);
            }
        }
    }
}
