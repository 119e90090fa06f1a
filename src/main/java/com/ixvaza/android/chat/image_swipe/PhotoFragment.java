package com.ixvaza.android.chat.image_swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.image.BitmapLoader;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Represents a single photo that appears on a ViewPager. Contains an ImageView object
 * in which the photo is displayed.
 */
public class PhotoFragment extends Fragment {

    /**
     * A tag naming PhotoFragment instances
     */
    private static final String LOG_TAG = PhotoFragment.class.getSimpleName();

    /**
     * Displays the actual photo
     */
    protected ImageView photoImageView;
    /**
     * Dedicated object to support Photoview attacher object
     */
    private uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher;
    /**
     * Holds the bitmap that is returned upon decoding. Needed so that its memory
     * can be reclaimed
     */
    private Bitmap bitmap;
    /**
     * Displays the photo's accompanying description
     */
    protected TextView descriptionTextView;
    /**
     * Displays a ProgressBar if Bitmap still loading
     */
    protected ProgressBar loadProgressBar;
    private TextView notAvailableTextView;
    private boolean loadAborted;
    /**
     * Set once the Pre Draw Listener of the photo ImageView has started
     * loading the bitmap, so that it is loaded only once.
     */
    private boolean loadStarted;

    /**
     * Creates a PhotoFragment to display a single photo
     * @param args arguments to pass to a new PhotoFragment
     * @return photo created for display
     */
    static PhotoFragment newInstance(Bundle args) {
        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Decodes bitmap associated with photo and attaches it to an ImageView object
     * @param photoInfoParcel info parcel containing photo record's data
     * @param deviceWidth width of the photo ImageView
     * @param deviceHeight height of the photo ImageView
     */
    protected void loadBitmap(PhotoInfoParcel photoInfoParcel, int deviceWidth, int deviceHeight) {
        /*
         * Begin task to load message corresponding to photo information record cursor is
         * currently pointing to
         */
        BitmapLoadTask bitmapLoader = new BitmapLoadTask(this);
        bitmapLoader.execute(photoInfoParcel, deviceWidth, deviceHeight);
    }

    /**
     * Decodes a Bitmap on a background thread and attaches it to the fragment's ImageView
     */
    protected static class BitmapLoadTask extends AsyncTask<Object, Void, Bitmap> {

        /**
         * Held weakly so a running decode does not keep a destroyed fragment alive.
         */
        private final WeakReference<PhotoFragment> fragmentRef;
        private boolean hideProgress;

        public BitmapLoadTask(PhotoFragment activeFragment) {

            fragmentRef = new WeakReference<>(activeFragment);
            // Stays true unless doInBackground decides the photo is still being delivered.
            hideProgress = true;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Object... params) {

            PhotoInfoParcel photoInfoCursor = (PhotoInfoParcel) params[0];

            // Parameters arrive as Objects in the order passed by loadBitmap: parcel, width,
            // height.
            int deviceWidth = (Integer) params[1];
            int deviceHeight = (Integer) params[2];

            Bitmap bitmapToRender = null;
            String photoUrl;
            int incoming = 0;
            String msg = null;
            Long deliveryTime = null;
            String photoLocation = null;

            if(photoInfoCursor != null) {

                incoming = photoInfoCursor.getIncoming();
                msg = photoInfoCursor.getMsgText();
                deliveryTime = photoInfoCursor.getDeliveryTime();
                photoLocation = photoInfoCursor.getPhotoLocation();
            }
            if(DalApplication.DEBUG) {

                String incomingMessage = "incoming:      " + incoming;
                String msgMessage = "msg:           " + msg;
                String deliveryTimeMessage = "delivery_time: " + deliveryTime;
                String var2Message = "var2:          " + photoLocation;
            }

            // The var2 column carries the photo's location, either a remote URL or a local file
            // path.
            photoUrl = photoLocation;

            if (photoUrl != null){

                String lowerCaseUrl = photoUrl.toLowerCase(Locale.US);
                // Only a value that isn't an http(s) URL is decoded, as a local file path
                if (!(lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith
                        ("https://"))) {

                    bitmapToRender = BitmapLoader.decodeSampledBitmap(photoUrl, deviceWidth, deviceHeight, false);
                }
            }

            // Only incoming photos may stay pending; an outgoing photo without a bitmap shows the
            // not-available text.
            if (incoming != 0) {
                if (bitmapToRender == null) {

                    /*
                     * An incoming photo without a bitmap and with a delivery time of -1 keeps
                     * its progress bar shown; the fragment is then marked for reloading
                     */
                    if (deliveryTime != null && deliveryTime == -1) {

                        // The fragment is flagged in onPostExecute so the adapter's
                        // getItemPosition drops it and a fresh fragment retries the load.
                        hideProgress = false;
                        return bitmapToRender;
                    }
                }
            }
            return bitmapToRender;
        }

        @Override
        protected void onPostExecute(Bitmap bitmapResult) {

            final PhotoFragment fragment = fragmentRef.get();
            if(fragment != null) {

                if(DalApplication.DEBUG) {
                    String message = "Fragment exists upon BitmapWorkerTask completion. " + "(mPhotoViewAttacher: " + String.valueOf(fragment.photoViewAttacher) + ")";
                }
                // Kept so onDestroyView can hand the bitmap to the reusable set.
                fragment.bitmap = bitmapResult;
                // Attach decoded bitmap to ImageView object
                fragment.photoImageView.setImageBitmap(bitmapResult);

                // Inform PhotoView parent class that the bitmap has changed
                if (bitmapResult != null && fragment.photoViewAttacher != null) {

                    // Lets the zoom attacher recompute its matrix for the new drawable.
                    fragment.photoViewAttacher.update();
                }

                if (hideProgress) {

                    fragment.loadProgressBar.setVisibility(View.GONE);
                    // A finished load with no bitmap replaces the spinner with the not-available
                    // text.
                    if (bitmapResult == null)
                        fragment.notAvailableTextView.setVisibility(View.VISIBLE);
                } else {
                    // Indicate that the bitmap needs to be reloaded
                    fragment.loadAborted = true;
                }
            }
            else {
                // Try to add to reusable set a bitmap that's non-null
                if (bitmapResult != null) BitmapLoader.addToReusableSet(bitmapResult);
            }
        }
    }

    /**
     * @return boolean indicating whether the load was aborted
     */
    boolean isLoadAborted() {

        // Read by PhotoPagerAdapter.getItemPosition to return POSITION_NONE for this page.
        return loadAborted;
    }


    /**
     * Called when the fragment is attached
     * @param activity the context that owns this instance of the fragment
     */
    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);
    }


    /**
     * As part of this Fragment's lifecycle, onCreate() represents the Fragment's
     * creation.
     *
     * @param savedInstanceState current state of our Activity, if it's been
     *                           destroyed and needs to be re-created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (DalApplication.DEBUG) {
            String message = "onCreate() " + this + ((savedInstanceState == null) ? " without saved instance state" : (" with saved instance state: " + savedInstanceState));
        }
    }


    /**
     * onCreateView's chief function is to indicate the layout to
     * use and retrieve and display a particular photo
     *
     * @param inflater           inflator object that knows how to render the layout
     * @param container          container to use, if the caller provides it
     * @param savedInstanceState state of the Fragment's predecessor if that predecessor
     *                           has been destroyed and needs to be re-created
     * @return View that's inflated and ready to be displayed
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (DalApplication.DEBUG) {
            String message = "onCreateView() " + this + ((savedInstanceState == null) ? " without saved instance state" : (" with saved instance state: " + savedInstanceState));
        }

        View inflatedView;
        inflatedView = inflater.inflate(R.layout.photo_msg_fragment, container, false);

        photoImageView = (ImageView) inflatedView.findViewById(R.id.photoMsgImageView);
        loadProgressBar = (ProgressBar) inflatedView.findViewById(R.id.loadPhotoProgressBar);
        notAvailableTextView = (TextView) inflatedView.findViewById(R.id.notAvailableTextView);
        descriptionTextView = (TextView) inflatedView.findViewById(R.id.photoDescTextView);

        // Retrieve arguments specified when the Fragment was created
        Bundle args = getArguments();

        // If there were no arguments, there's nothing to display
        if (args == null) {
            return inflatedView;
        }

        // May be null; loadBitmap is then still started with a null parcel and the decode yields
        // no bitmap.
        PhotoInfoParcel photoInfoParcel = args.getParcelable("photo_message");

        String msg = null;
        if (photoInfoParcel != null) {

            msg = photoInfoParcel.getMsgText();
        }

        // Display photo description if one exists
        if (msg == null || msg.length() == 0) {
            descriptionTextView.setVisibility(View.GONE);
        } else {

            Spannable emojiText = null;
            /*
             * Attempt to create a Spannable out of this message's text.
             */
            if (getActivity() != null) {

                int emojiSize = EmojiSpans.preferredEmojiSize(getActivity(), R.dimen.media_description_text_size);
                emojiText = EmojiSpans.toEmojiSpannable(getActivity(), msg, emojiSize);
            }

            if (emojiText == null) {
                descriptionTextView.setText(msg);
            } else {
                descriptionTextView.setText(emojiText, TextView.BufferType.SPANNABLE);
            }
        }
        /*
         * Generate and attach a PhotoViewAttacher to the ImageView
         */
        photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(photoImageView);

        /*
         * Initialize boolean field that indicates whether the image has been
         *  loaded
         */
        loadStarted = false;

        /*
         * Generate listener to build Bitmap object before rendering takes
         * place
         */
        final PhotoInfoParcel finalPhotoInfoParcel = photoInfoParcel;
        photoImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {

                if (!loadStarted) {

                    // Width and height are read here, not in onCreateView, where the view is not
                    // yet measured and both would be 0.
                    int deviceWidth = photoImageView.getWidth();
                    int deviceHeight = photoImageView.getHeight();

                    if (DalApplication.DEBUG) {
                        String widthMessage = "onPreDraw() => mPhotoMsgImageView.getWidth() => " + photoImageView.getWidth();
                        String heightMessage = "onPreDraw() => mPhotoMsgImageView.getHeight() => " + photoImageView.getHeight();
                        String measuredWidthMessage = "onPreDraw() => mPhotoMsgImageView.getMeasuredWidth() => " + photoImageView.getMeasuredWidth();
                        String measuredHeightMessage = "onPreDraw() => mPhotoMsgImageView.getMeasuredHeight() => " + photoImageView.getMeasuredHeight();
                    }


                    loadStarted = true;

                    loadBitmap(finalPhotoInfoParcel, deviceWidth, deviceHeight);
                }

                // Returning true never cancels the draw; the placeholder and progress bar are
                // drawn meanwhile.
                return true;
            }
        });

        return inflatedView;
    }


    @Override
    public void onDestroy() {

        if(DalApplication.DEBUG) {
            String message = "onDestroy() " + this;
        }
        super.onDestroy();
    }

    /*
     * Releases the PhotoViewAttacher and, if the bitmap had been decoded,
     * adds it to a reusable set to attempt to conserve memory.
     */
    @Override
    public void onDestroyView() {

        if(DalApplication.DEBUG) {
            String message = "onDestroyView() " + this;
        }

        // The attacher is released before the view goes, and nulled so a late onPostExecute skips
        // refreshing it.
        photoViewAttacher.cleanup();
        photoViewAttacher = null;

        // The image is detached first so the bitmap handed to the reusable set is no longer drawn.
        photoImageView.setImageBitmap(null);
        if(bitmap != null) {

            BitmapLoader.addToReusableSet(bitmap);
            bitmap = null;
        }

        super.onDestroyView();
    }


}
