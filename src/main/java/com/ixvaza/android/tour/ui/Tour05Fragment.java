/*
 * Tour page using the base layout, recolored and given its own instructions; its drawable is
 * loaded asynchronously by the base at the image view's size.
 */
package com.ixvaza.android.tour.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvaza.android.R;

public class Tour05Fragment extends TourBaseFragment {

    /**
     * Runs once per created view, because the base resets its started flag in onCreateView.
     */
    @Override
    protected void loadTourImage(int image_width, int image_height) {

        // Start full image load in background thread
        new TourBaseFragment.ImageLoadTask(this).execute(
                R.drawable.tour05_image, image_width, image_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The base inflates the layout and binds the view fields here.
        final View retval = super.onCreateView(inflater, container, savedInstanceState);

        tourLayout.setBackgroundResource(R.color.dal_logo_green);
        instructionTextView.setText(R.string.tour5_instructions);

        return retval;
    }
}
