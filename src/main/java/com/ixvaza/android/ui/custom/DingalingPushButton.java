/*
 * Builds a rectangular push button from an inflated layout holding an icon and a label, colored by
 * tinting its background drawable. The constructor inflates the layout, finds the icon and label
 * views and registers the touch and focus listeners. It then reads styled attributes for the
 * label, text size, icon, text and face colors and edge. Touch, focus, enable and content changes
 * set the flags and call refreshState, which reloads the background resource and icon. applyColors
 * then picks the fill and text colors for the state and writes them into the background's
 * GradientDrawable.
 */
package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.ResourceIds;
import com.ixvaza.android.util.FileUtil;

/**
 * The class is its own focus listener, and inflateLayout registers it on itself.
 */
public class DingalingPushButton extends RelativeLayout implements View.OnFocusChangeListener {
	private final static String TAG = DingalingPushButton.class.getSimpleName();
	/**
	 * refreshState reloads this background resource every time, which discards any earlier tint
	 * before applyColors recolors it.
	 */
	private int backgroundResId = R.drawable.btn_push_rect;
	private int imageResId;	
	private boolean pressed = false;
	private boolean focused = false;
	private TextView labelView;
	private ImageView iconView;
	private int textColorNormal;
	private int textColorPressed;
	private int textColorFocused;
	private int textColorDisabled;
	private int faceColorNormal;
	private int faceColorPressed;
	private int faceColorFocused;
	private int faceColorDisabled;
	private int edgeWidth;
	private int edgeColor;
	
	public DingalingPushButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	    inflateLayout(context);
	    
	    readAttributes(context, attrs);
	    
	} // end DingalingPushButton constructor.

	/**
	 * The touch listener calls this on ACTION_UP and ACTION_CANCEL.
	 */
	private void resetPressed() {
		pressed = false;	
		refreshState();		
	} // end resetPressed().
	
	private void loadFaceColors(TypedArray typedArray) {
		faceColorNormal = typedArray.getInteger(6, 
				ContextCompat.getColor(getContext(), R.color.theme_push_face_normal));				
		// By default the pressed face is a darker shade of the normal face.
		faceColorPressed = Color.argb(Color.alpha(faceColorNormal),
		        (int) (Color.red(faceColorNormal) * 0.7f),
		        (int) (Color.green(faceColorNormal) * 0.7f),
		        (int) (Color.blue(faceColorNormal) * 0.7f));
		// The darker default is kept only when the pressed-face attribute is absent. For example,
		// normal ARGB (255, 200, 100, 50) gives (255, 140, 70, 35): each color channel is
		// multiplied by 0.7 and truncated, and alpha is unchanged.
		faceColorPressed = typedArray.getInteger(9, faceColorPressed);
		faceColorFocused = typedArray.getInteger(5, 
				ContextCompat.getColor(getContext(), R.color.theme_push_face_focused));
		faceColorDisabled = typedArray.getInteger(4,
				ContextCompat.getColor(getContext(), R.color.theme_push_face_disabled));							
	} // end loadFaceColors().
	
	private void loadTextColors(TypedArray typedArray) {
		int defaultTextColor = ContextCompat.getColor(getContext(), R.color.theme_push_text);
		
		textColorNormal =  typedArray.getInteger(17, defaultTextColor);		
		// All four text colors fall back to the same theme_push_text color.
		textColorPressed = typedArray.getInteger(20, defaultTextColor);						
		textColorFocused = typedArray.getInteger(16, defaultTextColor);
		textColorDisabled = typedArray.getInteger(15, defaultTextColor);
	} // end loadTextColors().
	
	private GradientDrawable getGradientDrawable() {
	    Drawable currentBackground = this.getBackground();
	    // Matches on the class name suffix. A StateListDrawable yields its currently selected
	    // child, cast to GradientDrawable. Any other type is logged and yields null, and
	    // applyColors then leaves the fill and text colors unchanged.
	    String className = currentBackground.getClass().getName();
	    GradientDrawable gd = null;
	    if (className.endsWith(".StateListDrawable")) {
	        StateListDrawable sld = (StateListDrawable) currentBackground;
	        gd = (GradientDrawable) sld.getCurrent();
	    }
	    else if (className.endsWith(".GradientDrawable")) {
	        gd = (GradientDrawable) currentBackground;
	    }
	    else {
	    	Log.e("Avery", "Avery DingalingPushButton unhandled class:  " + className);
	    }
		return gd;
	} // end getGradientDrawable().
	
	private void readAttributes(Context context, AttributeSet attrs) {
	    // The indices passed to the getters below are positions within ResourceIds.attrIds.
	    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.attrIds, 0, 0);	    
	    
	    try {
	    	// Get the text and icon ids from the XML
	    	String s = typedArray.getString(13);
	    	if (null != s)	    		
	    		labelView.setText(s);

	    	// The text size falls back to 12 when the attribute is absent.
	    	int textSize = typedArray.getInteger(24, 12);
	    	labelView.setTextSize(textSize);
	    	
		    // -1 is treated as no icon. setImage runs refreshState here before the colors below
		    // are loaded, and the refreshState at the end reapplies them.
		    int id = FileUtil.getResourceId(context, typedArray, 10);
	    	if (-1 != id) {
	    		imageResId = id;	    	
	    		setImage(id);
	    	}
		    
		    loadTextColors(typedArray);
		    loadFaceColors(typedArray);	
		    
		    edgeWidth = typedArray.getInteger(2, 
		    		(int) getResources().getDimension(R.dimen.theme_push_edge_width));
		    edgeColor = typedArray.getInteger(0, 
		    		ContextCompat.getColor(context, R.color.theme_push_edge));
		    
	    	// Applies the fully loaded state once. Exceptions above are logged and swallowed,
	    	// leaving later fields at their defaults, and the TypedArray is recycled in every
	    	// case.
	    	refreshState();
	    } 
	    catch (Exception ex) {
	    	Log.e("Avery", "DingalingPushButton:attrib() Exception: " + ex.getMessage());
	    }
	    finally {
	        // release the TypedArray so that it can be reused.
	        typedArray.recycle();
	    }
	} // end readAttributes().
	
	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
		    Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views children of this view, which
		// is why findViewById on this finds them.
		inflater.inflate(R.layout.dingaling_push_button, this, true);
		
		// Since we're overriding RelativeLayout (the root of this), we can safely
		// find any inflated views with the following:
		iconView = (ImageView) findViewById(R.id.imageView);
		labelView = (TextView) findViewById(R.id.textView);
		
		// Register the OnTouch method:
		this.setOnTouchListener(touchListener);
		this.setOnFocusChangeListener(this);
		this.setFocusable(true);
	    
	} // end inflateLayout().
	
	/**
	 * Reapplies the background, image and colors for the current state.
	 */
	private void refreshState() {
		// Both branches reload the icon and the same background resource, so applyColors always
		// starts from a freshly loaded drawable.
		if (isEnabled()) {
			applyEnabledBackground();		
		}
		else {
			applyDisabledBackground();
		}
		applyColors();
		
		invalidate(); // Force redraw.
		requestLayout(); // Force a new layout.
	} // end refreshState().
	
	private void applyDisabledBackground() {
		iconView.setImageResource(imageResId);
        setBackgroundResource(backgroundResId);
	}
	
	private void applyEnabledBackground() {
		// Update the contents:
		iconView.setImageResource(imageResId);
	    // Replace the drawables with the ones appropriate for the state.
	    setBackgroundResource(backgroundResId);	    
	} // end applyEnabledBackground().
	
	private void applyColors() {
		// With no GradientDrawable this returns early, and the label color is not updated either.
		GradientDrawable gd = getGradientDrawable();
		if (null == gd)
			return;
		
	    // Determine the tone of the fill
	    int fillColor = faceColorNormal;
	    int textColor = textColorNormal;
		// Disabled colors override everything. When enabled, pressed wins over focused.
		if (isEnabled()) {
		    if (pressed) {
		    	fillColor = faceColorPressed;
		    	textColor = textColorPressed;
		    }
		    else if (focused) {
		    	fillColor = faceColorFocused;
		    	textColor = textColorFocused;
		    }
		}
		else {
			fillColor = faceColorDisabled;
			textColor = textColorDisabled;
		}	    
	    
	    ((GradientDrawable) gd.mutate()).setColor(fillColor);
	    ((GradientDrawable) gd.mutate()).setStroke(edgeWidth, edgeColor);
	    // mutate gives the drawable its own state, so tinting this button does not change other
	    // drawables loaded from the same resource. The GradientDrawable is then set directly as
	    // the background, replacing a state list with its current child.
	    setBackgroundDrawable(gd);
	    
	    labelView.setTextColor(textColor);		
	} // end applyColors().
	

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (DingalingPushButton.this != v) {
				return false;
			}

			// DOWN sets pressed, and UP and CANCEL both clear it through resetPressed. Every path
			// returns false, so the event is never consumed.
			switch (event.getAction()) {
				case android.view.MotionEvent.ACTION_DOWN:
					pressed = true;
					refreshState();
				break;
				case android.view.MotionEvent.ACTION_CANCEL:
					resetPressed();
				break;
				case android.view.MotionEvent.ACTION_UP:
					resetPressed();
				default:
					return false;
			}
			
			return false;
		}
	};
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (DingalingPushButton.this != v) {
			return;
		}
		if (hasFocus) {
			focused = true;
		}
		else {
			focused = false;
		}
		
		refreshState();	
	} // end onFocusChange().
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);		
		refreshState();
	} // end setEnabled().
	
	/**
	 * Stores the id for refreshState, which loads it into the icon view.
	 */
	public void setImage(int id) {
		this.imageResId = id;
		refreshState();
	} // end setImage().
		
	/**
	 * Refreshes after the text change so the background and colors are reapplied.
	 */
	public void setText(String text) {
		labelView.setText(text);
		refreshState();
	} // end setText().
	
	public void setTextSize(int textSize) {
		// Only invalidates; no refreshState runs, so the background and colors are left as they
		// are.
		labelView.setTextSize(textSize);		
		invalidate();
	} // end setTextSize().
	
} // end class DingalingPushButton.
