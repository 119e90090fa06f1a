package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.ResourceIds;
import com.ixvaza.android.util.FileUtil;

/**
 * A custom toggle button with text behind it. The text and icons alternate when pressed. When enabled, 
 * the functionality is as follows:
 * <ul>
 * 	<li>When the toggle is a visible (ON) state, pressing and holding the button makes it appear non-visible (OFF).</li>
 * 	<li>Releasing the button causes it to remain non-visible (OFF) and to invoke the OnDingalingClickListener.</li>
 * 	<li>When the toggle is a non-visible (OFF) state, pressing and holding the button makes it appear visible (ON).</li>
 *  <li>Releasing the button causes it to remain visible (ON) and to invoke the OnDingalingClickListener.</li>
 * </ul>
 * Use the supplied xml attributes to specify {@code textOn} and {@code textOff} values for each state.
 */
public class DingalingToggleButton extends RelativeLayout implements Checkable, View.OnFocusChangeListener { 
	private boolean checked = false;
	private String textOn = "";
	private String textOff = "";
	private int iconOnResId;
	private int iconOffResId;
	private boolean pressed = false;
	private OnDingalingClickListener clickListener;
	private TextView labelView;
	private ImageView iconView;
	/**
	 * Paints and bounds are created on the first draw, because the view has no size yet in the
	 * constructor.
	 */
	private boolean initialized = false;  
	private int faceColorSet;
	private int faceColorUnset;
	private int faceColorDisabled;
	private int checkedTextColor;
	private int uncheckedTextColor;
	private int disabledTextColor;
	private int strokeColorSet;
	private int strokeColorFocused;
	private Paint fillPaint;
	private Paint strokePaint;
	private RectF bounds = null;
	private boolean focused = false;
	
	public interface OnDingalingClickListener {
		public void onDingalingClick(View view);
	}

	/**
	 * Inflates the layout and reads the XML attributes.
	 * @param context
	 * @param attrs
	 */
	public DingalingToggleButton (Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflateLayout(context);
		readAttributes(context, attrs);

	} // end DingalingToggleButton constructor.

	/**
	 * Index 10 sets both icons, and indices 12 and 11 then set the on and off icons, so the
	 * general value must be read first. setImage also sets the off icon, so with 12 present but
	 * not 11, both states show the index 12 icon.
	 */
	private void loadIcons(Context context, TypedArray typedArray) {
		// Load the default icons:
	    int id2 = FileUtil.getResourceId(context, typedArray, 10);
    	if (-1 != id2) {
    		this.iconOnResId = id2;
    		this.iconOffResId = id2;
    		setIcons(id2, id2);
    	}				    
    	
	    id2 = FileUtil.getResourceId(context, typedArray, 12);
    	if (-1 != id2) {
    		this.iconOnResId = id2;    			    		
    		setImage(id2);
    	}
    		
	    id2 = FileUtil.getResourceId(context, typedArray, 11);
    	if (-1 != id2) {
    		this.iconOffResId = id2;    			    		
    		setIcons(this.iconOnResId, id2);
    	}		    
	} // end loadIcons().
	
	private void loadStrokeColors(TypedArray typedArray) {
		this.strokeColorSet = ContextCompat.getColor(getContext(), R.color.theme_toggle_face_set);
		// By default the edge uses the same theme color as the checked face.
		this.strokeColorSet = typedArray.getInteger(0, strokeColorSet);
		this.strokeColorFocused = ContextCompat.getColor(getContext(), R.color.theme_toggle_edge_focused);
		this.strokeColorFocused = typedArray.getInteger(1, strokeColorFocused);							
	} // end loadStrokeColors().
	
	/**
	 * A state list is reduced to the drawable for its current state, and the cast throws unless
	 * that is a GradientDrawable. Any other background returns null, and the caller then skips
	 * sizing.
	 */
	private GradientDrawable getGradientDrawable() {
	    Drawable currentBackground = this.getBackground();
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
	    	Log.e("Avery", "Avery DingalingToggleButton unhandled class:  " + className);
	    }
		return gd;
	} // end getGradientDrawable().
	
	private void loadFaceColors(TypedArray typedArray) {
		this.faceColorSet = ContextCompat.getColor(getContext(), R.color.theme_toggle_face_set);
		faceColorSet = typedArray.getInteger(8, faceColorSet);
		this.faceColorUnset = ContextCompat.getColor(getContext(), R.color.theme_background);
		faceColorUnset = typedArray.getInteger(7, faceColorUnset);
		faceColorDisabled = ContextCompat.getColor(getContext(), R.color.theme_toggle_face_disabled);
		faceColorDisabled = typedArray.getInteger(4, faceColorDisabled);					
	} // end loadFaceColors().
	
	private void loadTextColors(TypedArray typedArray) {
		this.checkedTextColor = ContextCompat.getColor(getContext(), R.color.theme_background);
		checkedTextColor = typedArray.getInteger(19, checkedTextColor);
		this.uncheckedTextColor = ContextCompat.getColor(getContext(), R.color.theme_toggle_face_set);
		uncheckedTextColor = typedArray.getInteger(18, uncheckedTextColor);
		this.disabledTextColor = ContextCompat.getColor(getContext(), R.color.theme_toggle_face_set);
		disabledTextColor =  typedArray.getInteger(15, disabledTextColor);		
	} // end loadTextColors().
	
	/**
	 * This method is invoked from the constructor.
	 * @param context
	 * @param attrs
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		
	    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.attrIds, 0, 0);
	    
	    try {
	    	// Get the text and icon ids from the XML
	    	String s = typedArray.getString(13);
	    	// Index 13 gives one text for both states. Indices 23 and 22 then override the on and
	    	// off text separately.
	    	if (null != s) {
	    		this.setTextOn(s);
	    		this.setTextOff(s);
	    	}
	    	s = typedArray.getString(23);
	    	if (null != s)
	    		this.setTextOn(s);	    	
	    	
	    	s = typedArray.getString(22);
	    	if (null != s)
	    		this.setTextOff(s);	    	
	        	    		    	
	    	// TextView.setTextSize(float) reads this value as scaled pixels (sp).
	    	int textSize = typedArray.getInteger(24, 12);
	    	labelView.setTextSize(textSize);
	    	
	    	loadIcons(context, typedArray);
		    
		    loadFaceColors(typedArray);
		    
		    loadStrokeColors(typedArray);
		    
		    loadTextColors(typedArray);
		    
	    } 
	    catch (Exception ex) {
	    	Log.e("Avery", "DingalingToggleButton:attrib() Exception:  " + ex.getMessage());
	    }
	    finally {
	        // release the TypedArray so that it can be reused.
	        typedArray.recycle();
	    }
	} // end readAttributes().
	
	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
	    	Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dingaling_toggle_button, this, true);	
	
		// Since we're overriding RelativeLayout (the root of this), we can safely
		// find any inflated views with the following:
		this.iconView = (ImageView) findViewById(R.id.imageView);
		this.labelView = (TextView) findViewById(R.id.textView);
		
		// Register the OnTouch method:
		this.setOnTouchListener(touchListener);
		this.setOnFocusChangeListener(this);
		this.setClickable(true);
		this.setFocusable(true);
		
	} // end inflateLayout().

	
	/**
	 * @return true if this toggle is effectively checked, including the transition of being pressed.
	 */
	private boolean isEffectivelyChecked() {
		// This is checked XOR pressed. While the button is held, it previews the state that a
		// release will switch to.
		if (checked) {
			if (pressed)
				return false;
			else
				return true;
		}
		else {
			if (pressed)
				return true;
			else 
				return false;
		}
	} // end isEffectivelyChecked().
	
	/**
	 * These fields are shared by every instance, and a change shows on each button at its next
	 * refresh.
	 */
	private static int maxButtonsPerRow = 0;
	
	private static int sumOfHorizontalMargins = 0;
	
	/**
	 * This setting is used to manage the dynamic adjustment of the size of DingalingToggleButton instances.
	 * Use this method in conjunction with {@link #setSumOfHorizontalMargins} in order to have this information
	 * propagated to all DingalingToggleButton instances.
	 * @param maxButtonsPerRow
	 */
	public static void setMaxButtonsPerRow(int maxButtonsPerRow) {
		DingalingToggleButton.maxButtonsPerRow = maxButtonsPerRow;
	}
	
	/**
	 * This setting is used to manage the dynamic adjustment of the size of DingalingToggleButton instances.
	 * Use this method in conjunction with {@link #setMaxButtonsPerRow} in order to have this information
	 * propagated to all DingalingToggleButton instances.
	 * @param sumOfHorizontalMargins The number of horizontal margins that will sum the margin on the left of the first button 
	 * and the right side of the last button. For instance, if the toggle buttons have the following settings, the
	 * sumOfHorizontalMargins should be set to 7:
	 * <pre>
	 * {@code
	 * android:layout_marginLeft="3dp"
	   android:layout_marginRight="4dp"  						
	 * }
	 * </pre>
	 */
	public static void setSumOfHorizontalMargins(int sumOfHorizontalMargins) {
		DingalingToggleButton.sumOfHorizontalMargins = sumOfHorizontalMargins;
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}
	
	/**
	 * Called from {@link #initPaints}.
	 */
	private RectF computeBounds(View sizeComponent) {
    	// For example, 150 x 100 gives n = 100, xx = 25, yy = 0 and the rect (27, 2, 123, 98). The
    	// 2 px inset holds half of the widest 4 px edge.
    	int height = sizeComponent.getHeight();
    	int width = sizeComponent.getWidth();
    	int n = (width < height) ? width : height;
		int xx = (getWidth() - n) / 2;
		int yy = (getHeight() - n) / 2;		
		int offset = 2;
		return new RectF(xx + offset, yy + offset, (xx + n) - offset, (yy + n) - offset);
	} // end computeBounds().
        
    /**
     * This method must only be called from onDraw() and must be called before any references to these
     * resources are expected.
     */
	private void initPaints() {
		// Get the "face" (non-stroke) of the button:
		if (null == bounds)
			bounds = computeBounds(DingalingToggleButton.this);
				
		// Get the paint for stroking the lines:
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    strokePaint.setStyle(Paint.Style.STROKE);
	
	    // Get the paint for filling the shapes:
	    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    fillPaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Sizes the round background so that maxButtonsPerRow buttons fit across the screen.
	 */
	private void updateBackgroundSize() {
		GradientDrawable gd = getGradientDrawable();
		if (null == gd)
			return;
		DisplayMetrics metrics = getResources().getDisplayMetrics();		
		// sumOfHorizontalMargins is in dp and is converted here. For example, widthPixels 1080,
		// margins 7, density 3 and four buttons per row give (1080 - 21) / 4 = 264.75, truncated
		// to 264.
		int width = (int) ((metrics.widthPixels - sumOfHorizontalMargins * metrics.density) / maxButtonsPerRow);
		int height = width;
		gd.setSize(width, height);
		setBackgroundDrawable(gd);
	} // end updateBackgroundSize().
	
	private void refresh(boolean checked) {
		
	    // Replace the drawables with the ones appropriate for the state.
	    setBackgroundResource(R.drawable.btn_toggle_round);
	    
	    // setBackgroundResource loads a fresh drawable, so the size has to be set again after
	    // every reset.
	    updateBackgroundSize();	    
	    
		invalidate(); // Force redraw.
		requestLayout(); // Force a new layout.
	} // end refresh().
	
	
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (DingalingToggleButton.this != v) {
				return false;
			}

			switch (event.getAction()) {
			case android.view.MotionEvent.ACTION_DOWN:
				// Setting pressed alone flips what onDraw shows, so the press previews the other
				// state.
				DingalingToggleButton.this.pressed = true;
				// Determine the appearance based on the non-pressed state:
				DingalingToggleButton.this.refresh(!DingalingToggleButton.this.checked);
				break;
			case android.view.MotionEvent.ACTION_UP:
				pressed = false;
                
                int w = getWidth();
                int h = getHeight();
                float x = event.getX();
                float y = event.getY();

                // A release strictly inside the view toggles the button and notifies the listener.
                // A release on or past the edge only restores the current look.
                if (x > 0 && x < w && y > 0 && y < h) {
                    checked = !checked;

                    if (clickListener != null) {
                        clickListener.onDingalingClick(DingalingToggleButton.this);
                    }
                }
                else {
                    refresh(checked);
                }
                
				break;
			case android.view.MotionEvent.ACTION_CANCEL:
				pressed = false;
				refresh(checked);
				break;
			default:
				break;
			}

			// Returning false lets the view's own click handling, enabled by setClickable, still
			// run.
			return false;
		}
	};
	
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
		if (!initialized) {		
			initPaints();			
			initialized = true;
		}
		
		// When enabled, the focused edge color applies regardless of state, and the face shows the
		// effective state. A disabled button always uses the disabled face.
		int strokeColor = this.strokeColorSet;
		int dc = 0;							
		if (isEnabled()) {		
			if (focused) {
				strokeColor = strokeColorFocused;
			}											
			if (checked) {
				if (pressed)
					dc = this.faceColorUnset;	// pressed while checked shows the unchecked face
				else 
					dc = this.faceColorSet;	// checked face
			}							
			else if (pressed) {
				dc = this.faceColorSet;	// pressed while unchecked shows the checked face
			}
			else {
				dc = this.faceColorUnset;	// unchecked face
			}
		}
		else {
			dc = this.faceColorDisabled;
		}
	    	
    	strokePaint.setColor(strokeColor);
	    fillPaint.setColor(dc);

	    // The edge thickens to 4 px only while the button is focused and showing the checked
	    // state.
	    int strokeWidth = 3;
	    if (focused) {
	    	if (isEffectivelyChecked())
	    		strokeWidth = 4;
	    	else
	    		strokeWidth = 3;
	    }
	    else
	    	strokeWidth = 3;
	    strokePaint.setStrokeWidth(strokeWidth);
	    
	    // Create a circle:
		canvas.drawArc(bounds, 0f, 360f, false, fillPaint);
		canvas.drawArc(bounds, 0f, 360f, false, strokePaint);		    
		
		//
		// Update the control with the text (text color) for the new state.
		int color = 0;
		if (!isEnabled()) {
			color = disabledTextColor;
		}
		else if (isEffectivelyChecked()) {
			// Next press will uncheck:
			color = checkedTextColor;								
		}
		else {
			// Next press will check:
			color = uncheckedTextColor;		    			
		}
		
		labelView.setTextColor(color);
		    
		// The label and icon are chosen at draw time from the effective state, so both swap while
		// the finger is down.
		if (isEffectivelyChecked()) {
    		labelView.setText(this.textOn);
    		iconView.setImageResource(this.iconOnResId);
    	}
    	else {
    		labelView.setText(this.textOff);
    		iconView.setImageResource(this.iconOffResId);
    	}
		// A disabled button always shows the off icon, whatever its state.
		if (!isEnabled())
			iconView.setImageResource(this.iconOffResId);    		
    } // end onDraw().	

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (DingalingToggleButton.this != v) {
			return;
		}
		if (hasFocus) {
			focused = true;
		}
		else {
			focused = false;
		}
		
		refresh(checked);
	} // end onFocusChange().
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Center and Enter toggle the button and notify the listener, like a tap does. Returning
		// true consumes the key.
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			this.toggle();
			if (null != clickListener) {
				clickListener.onDingalingClick(this);
			}
			return true;
		}		
		return super.onKeyUp(keyCode, event);
	} // end onKeyUp().
	
	public void setIcons(int onIconId, int offIconId) {
		this.iconOnResId = onIconId;
		this.iconOffResId = offIconId;
		
		refresh(checked);
	} // end setIcons().
	
	@Override
	public void setChecked(boolean checked) {
		boolean before = this.isChecked();
		this.checked = checked;
		// The button redraws only when the value actually changes.
		if (checked != before)
			refresh(checked);
	} // end setChecked().
	
	public void setDingalingOnClickListener(OnDingalingClickListener dingalingClickListener) {
		this.clickListener = dingalingClickListener;
	} // end setDingalingOnClickListener().
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// Without the touch listener, a disabled button never sets pressed, so it shows no
			// press preview.
			this.setOnTouchListener(touchListener);
		}
		else {
			this.setOnTouchListener(null);
		}
		refresh(checked);
	} // end setEnabled().
	
	public void setImage(int resId) {
		this.iconOnResId = resId;
		this.iconOffResId = resId;
		refresh(checked);
	} // end setImage().	
	
	public void setText(String text) {
		setTextOn(text);
		setTextOff(text);
		invalidate();
	} // end setText().
	
	public void setTextOff(String text) {
		this.textOff = text;
		refresh(checked);
	} // end setTextOff().
	
	public void setTextOn(String text) {
		this.textOn = text;
		// The on text also becomes the view's tag.
		setTag(text);
		refresh(checked);
	} // end setTextOn().
	
	/**
	 * This method is invoked by onKeyUp().
	 */
	@Override
	public void toggle() {
		// Unlike a tap or onKeyUp, toggle() does not call the click listener itself.
		checked = !checked;
		refresh(checked);
	} // end toggle().
	
} // end class DingalingToggleButton.
