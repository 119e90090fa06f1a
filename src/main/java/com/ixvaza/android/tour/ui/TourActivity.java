/*
 * Hosts the tour as one page viewer fragment filling the activity's content area, handing it the
 * ordered class names of twelve tour pages and a button label through its arguments. On first
 * creation it builds and adds that fragment; after recreation the fragment manager has already
 * restored it, so it is found by tag and left alone.
 */
package com.ixvaza.android.tour.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.R;
import com.ixvaza.android.ui.custom.PageViewerFragment;

import java.util.ArrayList;

public class TourActivity extends AppCompatActivity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // instantiate the page viewer fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the restored fragment is reused, so a second viewer is not stacked on top.
        Fragment fragment = savedInstanceState == null ? null
                : fragmentManager.findFragmentByTag("dal_page_viewer_fragment");
        if (fragment == null) {
            // List order is page order, first to last.
            ArrayList<String> fragmentClassNames = new ArrayList<String>();
            fragmentClassNames.add(Tour01Fragment.class.getName());
            fragmentClassNames.add(Tour02Fragment.class.getName());
            fragmentClassNames.add(Tour03Fragment.class.getName());
            fragmentClassNames.add(Tour04Fragment.class.getName());
            fragmentClassNames.add(Tour05Fragment.class.getName());
            fragmentClassNames.add(Tour06Fragment.class.getName());
            fragmentClassNames.add(Tour07Fragment.class.getName());
            fragmentClassNames.add(Tour08Fragment.class.getName());
            fragmentClassNames.add(Tour09Fragment.class.getName());
            fragmentClassNames.add(Tour10Fragment.class.getName());
            fragmentClassNames.add(Tour11Fragment.class.getName());
            fragmentClassNames.add(Tour12Fragment.class.getName());
            Bundle arguments = new Bundle();
            arguments.putString("actionButtonText", getString(R.string.begin));
            arguments.putStringArrayList("pageFragmentClassNames", fragmentClassNames);
            // Built through the fragment factory and given arguments, which are saved and restored
            // with the fragment.
            fragment = fragmentManager.getFragmentFactory().instantiate(getClassLoader(), PageViewerFragment.class.getName());
            fragment.setArguments(arguments);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // This tag must match the lookup above.
            fragmentTransaction.add(android.R.id.content, fragment, "dal_page_viewer_fragment");
            // Does not throw if state was already saved, though the transaction can then be lost.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
