/*
 * Inflates the call_info_04_fragment layout as this page's view, leaving the container unattached
 * for the fragment system to attach; the page holds no state or logic.
 */
package com.ixvaza.android.callinfo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.R;

public class CallInfoFourthFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.call_info_04_fragment, container, false);
    return view;
  }

}
