package com.ixvaza.android.tour.ui;

import static com.ixvaza.android.DalApplication.DEBUG;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.R;
import com.ixvaza.android.image.BitmapLoader;

import java.lang.ref.WeakReference;

/**
 * Base class for all other tour fragments that need to load an image .
 */
public abstract class TourBaseFragment extends Fragment {

    /**
     * Used in logging.
     */
    private static final String TAG = TourBaseFragment.class.getSimpleName();

    /**
     * Progress bar that is shown while the image is loading.
     */
    protected ProgressBar progressBar;

    /**
     * Image view that shows the tour image.
     */
    protected ImageView tourImageView;

    /**
     * Layout that shows the instruction text.
     */
    protected LinearLayout tourLayout;

    /**
     * Tour instruction for the step that this tour fragment represents.
     */
    protected TextView instructionTextView;

    /**
     * True if asynchronous image load has been initiated.
     */
    private boolean imageLoadStarted;

    /**
     * Bitmap obtained from a resource.
     */
    private Bitmap tourBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (DEBUG) {
            String message = "onCreate() " + this
                    + (savedInstanceState == null ? " without saved instance state"
                    : " with saved instance state: " + savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (DEBUG) {
            String message = "onCreateView() " + getClass().getSimpleName()
                    + (savedInstanceState == null ? "" : " with saved instance state");
        }

        // Every image page shares this layout; subclasses only change background, text and
        // drawable after this returns.
        View retval = inflater.inflate(R.layout.tour_base_fragment,
                container, false);
        tourLayout = (LinearLayout) retval
                .findViewById(R.id.tourLayout);
        tourImageView = (ImageView) retval
                .findViewById(R.id.tourImageView);
        progressBar = (ProgressBar) retval
                .findViewById(R.id.progressBar);
        instructionTextView = (TextView) retval
                .findViewById(R.id.tourInstructionTextView);

        // Reset per view, so a recreated view after onDestroyView starts its own load.
        imageLoadStarted = false;

        // Set up event handler that will initiate the request for the
        // image after the size of the image view has been determined.
        tourImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // This will be called multiple times, but we use
                        // a boolean flag so that we will only start one
                        // image load.
                        if (!imageLoadStarted) {
                            if (DEBUG) {
                                String message = "onPreDraw() => mTourImageView.getWidth() => " + tourImageView.getWidth();
                                if (DEBUG) {
                                    message = "onPreDraw() => mTourImageView.getHeight() => " + tourImageView.getHeight();
                                }
                                if (DEBUG) {
                                    message = "onPreDraw() => mTourImageView.getMeasuredWidth() => " + tourImageView.getMeasuredWidth();
                                }
                                if (DEBUG) {
                                    message = "onPreDraw() => mTourImageView.getMeasuredHeight() => " + tourImageView.getMeasuredHeight();
                                }
                            }

                            // Set before loading so a later pre-draw pass cannot start a second
                            // task.
                            imageLoadStarted = true;
                            // The size is read here rather than at creation, because before layout
                            // both values are 0 and the decode would have no target size.
                            loadTourImage(tourImageView.getWidth(),
                                    tourImageView.getHeight());
                        }
                        // Returning true lets the current frame draw; false would cancel it.
                        return true;
                    }
                });

        if (DEBUG) {
            String message = "onCreate() => mTourImageView.getWidth() => " + tourImageView.getWidth();
            if (DEBUG) {
                message = "onCreate() => mTourImageView.getHeight() => " + tourImageView.getHeight();
            }
            if (DEBUG) {
                message = "onCreate() => mTourImageView.getMeasuredWidth() => " + tourImageView.getMeasuredWidth();
            }
            if (DEBUG) {
                message = "onCreate() => mTourImageView.getMeasuredHeight() => " + tourImageView.getMeasuredHeight();
            }
            if (DEBUG) {
                message = "onCreate() => mTourImageView.getLayoutParams().width => " + tourImageView.getLayoutParams().width;
            }
            if (DEBUG) {
                message = "onCreate() => mTourImageView.getLayoutParams().height => " + tourImageView.getLayoutParams().height;
            }
        }

        return retval;
    }

    /**
     * Overridden to log an event.
     */
    @Override
    public void onDestroy() {

        if (DEBUG) {
            String message = "onDestroy() " + this;
        }
        super.onDestroy();
    }

    /**
     * Release bitmap after the view is destroyed.
     */
    @Override
    public void onDestroyView() {

        if (DEBUG) {
            String message = "onDestroyView() " + this;
        }

        // Clear bitmap reference before a bitmap is destroyed
        tourImageView.setImageBitmap(null);

        // Hand the loaded bitmap back to the loader for reuse.
        if (tourBitmap != null) {
            // Only the bitmap that was actually delivered is handed back; a load still running
            // when the view dies is handled in onPostExecute.
            BitmapLoader.addToReusableSet(tourBitmap);
            // Clearing the field keeps a second onDestroyView from adding the same bitmap twice.
            tourBitmap = null; // to avoid double addition, remove this
        }

        super.onDestroyView();
    }

    /**
     * Asynchronous task that decodes a bitmap from a resource.
     */
    protected static class ImageLoadTask extends
            AsyncTask<Object, Void, Bitmap> {

    	/**
         * The surrounding fragment, held by a weak reference to ensure no 
         * memory leak will occur.
         */
        private final WeakReference<TourBaseFragment> fragmentRef;

        /**
         * The resources of the fragment. 
         */
        private Resources resources;

        /**
         * Constructor that takes the fragment that implements the tour step.
         * 
         * @param fragment The fragment that implements the tour step.
         */
        public ImageLoadTask(TourBaseFragment fragment) {

            // Retrieve weak reference to the fragment associated with this task.
            fragmentRef = new WeakReference<TourBaseFragment>(fragment);

            // Keep the resources because the fragment might have gone 
            // away by the time the task is executed.
            resources = fragment.getResources();
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Executed in background thread to load image.
         * 
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        protected Bitmap doInBackground(Object... params) {

            // Unwrap parameters
            int resId = (Integer) params[0];
            int reqWidth = (Integer) params[1];
            int reqHeight = (Integer) params[2];
            
            // Decodes on the worker thread, sampled to about the view size, so the full-size
            // drawable is never held in memory.
            return BitmapLoader.decodeSampledBitmapFromResource(resources,
                    resId, reqWidth, reqHeight, false);
        }

        /**
         * Executed in UI thread; shows image and makes progress bar invisible.
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Bitmap result) {

        	// Dereference the weak reference to retrieve a strong reference to 
        	// the fragment associated with this task.
            TourBaseFragment fragment = fragmentRef.get();

            // The fragment is still referenced, but its view may already have been recreated; the
            // bitmap goes to whatever image view the field holds now.
            if (fragment != null) {
                if (DEBUG) {
                    String message = TAG;
                }

                // Stored so onDestroyView can return it to the reusable set.
                fragment.tourBitmap = result;
                fragment.tourImageView.setImageBitmap(result);
                fragment.progressBar.setVisibility(View.INVISIBLE);
            }
            else {
                if (DEBUG) {
                    String message = TAG;
                }
                // The fragment is gone, so hand the bitmap back to the loader for reuse.
                if (result != null) {
                	BitmapLoader.addToReusableSet(result);                	
                }
            }
        }
    }

    /**
     * Override this method to load the tour image in a background thread to
     * avoid blocking the UI.
     * 
     * @param imageWidth The intended width of the image.
     * @param imageHeight The intended height of the image.
     */
    protected abstract void loadTourImage(int imageWidth, int imageHeight);
}
