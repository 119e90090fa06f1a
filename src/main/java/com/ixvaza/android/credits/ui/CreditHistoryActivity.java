/*
 * Hosts the credit history list and routes the results of its fetch task back to it. onCreate adds
 * the list fragment under the tag "history"; onFetchFinished, called through
 * CreditHistoryTaskFragment.Callbacks, removes the finished task fragment by its tag and gives its
 * QueryResult to the list fragment named by that tag's prefix. onFetchStarted and onFetchCancelled
 * do nothing.
 */
package com.ixvaza.android.credits.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.ui.CallbackActivity;

/**
 * Activity hosting the credit history list (CreditHistoryFragment) and receiving the results of
 * its headless fetch task.
 */
public class CreditHistoryActivity extends CallbackActivity implements CreditHistoryTaskFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_history_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.credit_history);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Restored fragments come back with their tags, so the check keeps a recreated activity
        // from adding a second list fragment.
        if (fragmentManager.findFragmentByTag("history") == null) {
            Fragment historyFragment = fragmentManager.getFragmentFactory().instantiate(getClassLoader(), CreditHistoryFragment.class.getName());
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.creditHistoryActivityLayout, historyFragment, "history");
            // commitAllowingStateLoss lets the add proceed even after the state has been saved,
            // where a plain commit would throw.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onFetchStarted() {
    }

    /**
     * Removes the finished task fragment and hands its result to the list fragment whose tag is
     * the part of the task's tag before the first '-'.
     */
    @Override
    public void onFetchFinished(String tag, DalWebQuery.QueryResult queryResult) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment taskFragment = fragmentManager.findFragmentByTag(tag);
        if (taskFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(taskFragment);
            ft.commitAllowingStateLoss();
        }

        // For the tag "history-2" this gives "history"; a null tag, one without '-', or one
        // starting with '-' gives the empty string.
        String uiFragmentTag = tag != null && tag.indexOf('-') > 0 ? tag.substring(0, tag.indexOf('-')) : "";
        // The cast assumes the fragment under that tag is a CreditHistoryFragment; any other type
        // throws ClassCastException.
        CreditHistoryFragment historyFragment = (CreditHistoryFragment) fragmentManager.findFragmentByTag(uiFragmentTag);
        if (historyFragment != null) {
            historyFragment.onCreditHistoryFetched(queryResult);
        }
    }

    @Override
    public void onFetchCancelled() {
    }
}
