package com.ixvaza.android.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A subclass of ImageView that automatically recycles any BitmapDrawable
 * previously set as the ImageView's drawable.
 * 
 */
public class RecyclingImageView extends AppCompatImageView {

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clearing the drawable before detaching releases this view's display reference, so its bitmap
     * can be recycled once no cache holds it either.
     */
    @Override
    protected void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);

        super.onDetachedFromWindow();
    }

    /**
     * The new drawable is flagged before the old one is unflagged. If the same drawable is set
     * again, its count goes up then down and never reaches zero in between, so it is not recycled
     * while still shown.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Notify new Drawable that it is being displayed
        setRecyclingFlag(drawable, true);

        // Notify old Drawable so it is no longer being displayed
        setRecyclingFlag(previousDrawable, false);
    }

    /**
     * Recurses into LayerDrawable layers, so nested RecyclingBitmapDrawables are counted too. Null
     * and other drawable types are ignored.
     */
    private static void setRecyclingFlag(Drawable drawable, boolean recycling) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            // The drawable cache is currently using the drawable so let it
            // manage it.
            ((RecyclingBitmapDrawable) drawable).updateDisplayRef(recycling);
        } else if (drawable instanceof LayerDrawable) {
            // Check layers
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
                setRecyclingFlag(layerDrawable.getDrawable(i), recycling);
            }
        }
    }
}
