/*
 * Tour page on the shared base layout that colors the layout background, sets its instruction
 * text, and names the drawable that the base decodes off the UI thread.
 */
package com.ixvaza.android.tour.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvaza.android.R;

public class Tour02Fragment extends TourBaseFragment {

    /**
     * Invoked once from the base's pre-draw listener with the image view's measured pixel size.
     */
    @Override
    protected void loadTourImage(int image_width, int image_height) {

        // Start full image load in background thread
        new TourBaseFragment.ImageLoadTask(this).execute(
                R.drawable.tour02_image, image_width, image_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Must come first: it inflates the layout and binds the fields used below.
        final View retval = super.onCreateView(inflater, container, savedInstanceState);

        tourLayout.setBackgroundResource(R.color.dal_logo_blue);
        instructionTextView.setText(R.string.tour2_instructions);

        return retval;
    }
}
