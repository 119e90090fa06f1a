/*
 * Tour page reusing the base layout with its own background color and instruction text; it
 * supplies the drawable that the base's image task decodes in the background.
 */
package com.ixvaza.android.tour.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvaza.android.R;

public class Tour03Fragment extends TourBaseFragment {

    /**
     * The base calls this once, after layout, so width and height are real pixel sizes.
     */
    @Override
    protected void loadTourImage(int image_width, int image_height) {

        // Start full image load in background thread
        new TourBaseFragment.ImageLoadTask(this).execute(
                R.drawable.tour03_image, image_width, image_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Until this returns, tourLayout and instructionTextView are unbound.
        final View retval = super.onCreateView(inflater, container, savedInstanceState);

        tourLayout.setBackgroundResource(R.color.dal_logo_green);
        instructionTextView.setText(R.string.tour3_instructions);

        return retval;
    }
}
