package com.ixvaza.android.callerid.ui;

import android.os.AsyncTask;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.ui.CallbackActivity;

/**
 * Base of the caller ID screens (add and confirm). It holds the one web request a screen runs at a
 * time and whether the screen was opened from the login flow ("started_from_login"), in which case
 * there is no screen to go back up to.
 */
public abstract class CallerIdBaseActivity extends CallbackActivity {

    /**
     * The request in flight; a new request cancels the one before it.
     */
    protected AsyncTask<?, ?, ?> backgroundTask;

    /**
     * True when the screen was opened by the login flow rather than from the account screen.
     */
    protected boolean startedFromLogin;

    /**
     * Uses the screen's own toolbar as its action bar.
     */
    protected void setupToolbar(Toolbar toolbar) {
        // Needs a theme without a window action bar, because AppCompat throws when one is already
        // supplied.
        setSupportActionBar(toolbar);
    }

    /**
     * May be null when setupToolbar has not run and the theme gives no action bar.
     */
    protected ActionBar getToolbarActionBar() {
        return getSupportActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves the screen the same way Back does.
        if (item.getItemId() == android.R.id.home) {
            // Going through onBackPressed keeps any Back handling a subclass adds.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
