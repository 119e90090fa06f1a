/*
 * Tour page built on the shared base layout. It sets the background color and instruction string,
 * and names the drawable that is decoded in the background once the image view is measured.
 */
package com.ixvaza.android.tour.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvaza.android.R;

public class Tour04Fragment extends TourBaseFragment {

    /**
     * The size passed in becomes the decode request, so the bitmap is sampled to fit the view.
     */
    @Override
    protected void loadTourImage(int image_width, int image_height) {

        // Start full image load in background thread
        new TourBaseFragment.ImageLoadTask(this).execute(
                R.drawable.tour04_image, image_width, image_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Binds the base's views, which the next lines need.
        final View retval = super.onCreateView(inflater, container, savedInstanceState);

        tourLayout.setBackgroundResource(R.color.dal_logo_blue);
        instructionTextView.setText(R.string.tour4_instructions);

        return retval;
    }
}
