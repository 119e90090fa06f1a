/*
 * Static tour page whose view is inflated directly from a fixed layout, with no image loading.
 */
package com.ixvaza.android.tour.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.R;

public class Tour11Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.tour_11_fragment, container, false);
    }
}
