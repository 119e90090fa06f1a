/*
 * Hosts a page viewer that shows the five call-info pages, passing their class names to it as a
 * string list argument under "pageFragmentClassNames". On a fresh start it builds the viewer
 * through the fragment factory and adds it over the activity's content view under a fixed tag.
 * After a restore it finds the viewer by that tag and reuses it instead of adding another.
 */
package com.ixvaza.android.callinfo.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.custom.PageViewerFragment;

import java.util.ArrayList;

public class CallInfoActivity extends CallbackActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment myFragment = null;
    // Only a restored state can already hold the viewer, so the tag lookup is skipped on a first
    // launch.
    if (savedInstanceState != null) {
      myFragment = fragmentManager.findFragmentByTag("dal_page_viewer_fragment");
    }

    if (myFragment == null) {
      ArrayList<String> pageClassNames = new ArrayList<String>();
      pageClassNames.add(CallInfoFirstFragment.class.getName());
      pageClassNames.add(CallInfoSecondFragment.class.getName());
      pageClassNames.add(CallInfoThirdFragment.class.getName());
      pageClassNames.add(CallInfoFourthFragment.class.getName());
      pageClassNames.add(CallInfoFifthFragment.class.getName());

      Bundle args = new Bundle();
      args.putStringArrayList("pageFragmentClassNames", pageClassNames);
      Fragment fragment = fragmentManager.getFragmentFactory().instantiate(getClassLoader(),  PageViewerFragment.class.getName());
      fragment.setArguments(args);

      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      // This tag must match the one looked up above, or each restore would stack a second viewer
      // on the content view.
      fragmentTransaction.add(android.R.id.content, fragment, "dal_page_viewer_fragment");
      fragmentTransaction.commit();
    }
  }

}
