/*
 * Shows the chat attachment menu with four choices: photo gallery, camera, video and location. The
 * host activity is captured as Callbacks in onAttach, and each button click is forwarded to it
 * after the menu is dismissed. onCreateView inflates the layout, gives every icon a state drawable
 * built from the same two colors, and hides the camera button when the device reports no camera.
 * The other lifecycle overrides only build a debug string and defer to the superclass.
 */
package com.ixvaza.android.chat.emoji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.ui.util.UiUtils;

public class MediaMsgFragment extends Fragment implements View.OnClickListener {
	private static final String logTag = MediaMsgFragment.class
			.getSimpleName();

	/**
	 * Set in onAttach, so it is null until the fragment is attached; onClick relies on it being
	 * set.
	 */
	private Callbacks callbacks;

	// Manages the state of the view (including disposing of it)
	@Override
	public void onDestroyView() {
		if (DalApplication.DEBUG) {
			String message = "onDestroyView() - " + this;
		}

		super.onDestroyView();
	}

	// Mirrors the activity state
	@Override
	public void onDestroy() {
		if (DalApplication.DEBUG) {
			String message = "onDestroy() - " + this;
		}

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		if (DalApplication.DEBUG) {
			String message = "onDetach() - " + this;
		}

		super.onDetach();
	}

	// Mirrors the activity state
	@Override
	public void onPause() {
		if (DalApplication.DEBUG) {
			String message = "onPause() - " + this;
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (DalApplication.DEBUG) {
			String message = "onResume() - " + this;
		}
	}

	// Occurs every time the fragment becomes visible to the user
	@Override
	public void onStart() {
		super.onStart();

		if (DalApplication.DEBUG) {
			String message = "onStart() - " + this;
		}
	}

	// Mirrors the activity state
	@Override
	public void onStop() {
		if (DalApplication.DEBUG) {
			String message = "onStop() - " + this;
		}

		super.onStop();
	}

	// Called after onCreateView()
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (DalApplication.DEBUG) {
			String message = "onActivityCreated() - " + this;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (DalApplication.DEBUG) {
			String message = "onAttach() - " + this;
		}

		 // A host that does not implement Callbacks fails here at attach time with a message
		 // naming the activity, rather than later on the first click.
		 try {  
	            // Callback interface was  
	            // implemented by activity  
	            callbacks = (Callbacks) activity;  
	        } catch (ClassCastException e) {  
	            // Activity does not implement the interface  
	            throw new ClassCastException(activity.toString()  
	                    + " must implement MediaMsgFragment.Callbacks");  
	        }  
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DalApplication.DEBUG) {
			String message = "onCreate() - " + this;
		}
	}

	/**
	 * Handles clicks on the media option buttons.
	 * 
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		// Close the attachment menu after a choice was made.
		callbacks.dismissMenu();

		// dismissMenu has already run, so a click from any view not listed below still closes the
		// menu but triggers no action.
		switch (view.getId()) {
		case R.id.photoGalleryButton:
			callbacks.pickPhoto();
			break;
		case R.id.takePhotoButton:
			callbacks.takePhoto();
			break;
		case R.id.sendVideoButton:
			callbacks.pickVideo();
			break;
		case R.id.sendLocationButton:
			callbacks.sendLocation();
			break;
		}
	}

	// Main entry point to the UI of the fragment
	@SuppressLint("UnsupportedChromeOsCameraSystemFeature")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (DalApplication.DEBUG) {
			String message = "onCreateView() - " + this;
		}

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.media_msg_fragment, container, false);

		// Resolved once and passed with Color.WHITE to every createStateDrawable call, so all four
		// icons share the same color pair.
		int iconColorNormal = ContextCompat.getColor(getActivity(),
				R.color.dal_dark_main);

		v.findViewById(R.id.photoGalleryButton).setOnClickListener(this);
		Drawable photoGalleryIcon = UiUtils.createStateDrawable(getActivity(),
				R.drawable.ic_photo_gallery, iconColorNormal, Color.WHITE);
		((ImageView) v.findViewById(R.id.photoGalleryImageView))
				.setImageDrawable(photoGalleryIcon);

		// Below API 17 only FEATURE_CAMERA is checked. From 17 on, FEATURE_CAMERA_ANY also counts
		// front or external cameras, so a device with only a front camera on API 21 still shows
		// the button.
		View takePhotoButton = v.findViewById(R.id.takePhotoButton);
		// Hide the camera button on devices without a camera
		boolean hasCamera = Build.VERSION.SDK_INT < 17 ? getActivity().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				: getActivity().getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_ANY);
		if (hasCamera) {
			takePhotoButton.setOnClickListener(this);
		} else {
			// GONE takes the button out of the layout so the other buttons close the gap. No
			// listener is attached, so takePhoto can never be reached from it.
			takePhotoButton.setVisibility(View.GONE);
		}
		// The icon is set even when the button is hidden, which keeps the view setup the same on
		// both branches.
		Drawable takePhotoIcon = UiUtils.createStateDrawable(getActivity(),
				R.drawable.ic_camera, iconColorNormal, Color.WHITE);
		((ImageView) v.findViewById(R.id.takePhotoImageView))
				.setImageDrawable(takePhotoIcon);

		v.findViewById(R.id.sendVideoButton).setOnClickListener(this);
		Drawable pickVideoIcon = UiUtils.createStateDrawable(getActivity(),
				R.drawable.ic_video, iconColorNormal, Color.WHITE);
		((ImageView) v.findViewById(R.id.sendVideoImageView))
				.setImageDrawable(pickVideoIcon);

		v.findViewById(R.id.sendLocationButton).setOnClickListener(this);
		Drawable mapLocationIcon = UiUtils.createStateDrawable(getActivity(),
				R.drawable.ic_map_location, iconColorNormal, Color.WHITE);
		((ImageView) v.findViewById(R.id.sendLocationImageView))
				.setImageDrawable(mapLocationIcon);

		// Each of the four buttons now has this fragment as its click listener, except the camera
		// button when it is hidden.
		return v;
	}
	
    // Implemented by the host activity to handle the menu choices
    public interface Callbacks {  
        /**
         * Called before every choice handler, so an implementation should not assume the menu is
         * still showing when pickPhoto, takePhoto, pickVideo or sendLocation runs.
         */
        void dismissMenu();  
        void pickPhoto();
        void takePhoto();
        void pickVideo();
        void sendLocation();
    }  
}
