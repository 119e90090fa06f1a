/*
 * Draws a round keypad key as a custom view. The constructor inflates the layout and wires the
 * touch and focus listeners, then reads styled attributes for the main and sub text, text size,
 * face, text and edge colors and edge width. Touch, focus and enable changes only flip the pressed
 * and focused flags and call refresh, which forces a redraw. onDraw creates the paints on its
 * first call and recomputes the circle bounds after a size change. It then picks colors from the
 * enabled, pressed and focused state and paints a filled, stroked circle with two centered lines
 * of text.
 */
package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.ResourceIds;

/**
 * The class is its own focus listener, and inflateLayout registers it on itself.
 */
public class DingalingKeypadButton extends RelativeLayout implements View.OnFocusChangeListener {
	private String mainText = "";
	private String subText = "";
	private boolean pressed = false;
	private boolean focused = false;
	/**
	 * The view callbacks set these two flags and onDraw clears them, to decide when to build the
	 * paints or recompute the circle bounds.
	 */
	private boolean initialized = false;
	private boolean sizeChanged = false;
	private int faceColorNormal;
	private int faceColorPressed;
	private int faceColorFocused;
	private int faceColorDisabled;
	private int faceColorPressedText;
	private int textColorNormal;
	private int textColorFocused;
	private int textColorDisabled;
	private int edgeColorNormal;
	private int edgeColorFocused;
	private int edgeWidth;
	private int textSize;
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint textPaint;
	private RectF square;
	
	/**
	 * inflateLayout registers the listeners first. readAttributes then fills the text and color
	 * fields that onDraw reads.
	 */
	public DingalingKeypadButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	    inflateLayout(context);
	    
	    readAttributes(context, attrs);
	    
	} // end DingalingKeypadButton constructor.

	private void loadFaceColors(TypedArray typedArray) {
		this.faceColorNormal = ContextCompat.getColor(getContext(), R.color.theme_keypad_face_normal);
		// Each color starts from the theme resource. getInteger returns that value as its default,
		// so the attribute at the given index replaces it only when it is set.
		this.faceColorNormal = typedArray.getInteger(6, faceColorNormal);
		this.faceColorPressed = ContextCompat.getColor(getContext(), R.color.theme_keypad_face_pressed);
		this.faceColorPressed = typedArray.getInteger(9, faceColorPressed);
		this.faceColorFocused = ContextCompat.getColor(getContext(), R.color.theme_keypad_face_focused);
		this.faceColorFocused = typedArray.getInteger(5, faceColorFocused);	
		this.faceColorDisabled = ContextCompat.getColor(getContext(), R.color.theme_keypad_face_disabled);
		this.faceColorDisabled = typedArray.getInteger(4, faceColorDisabled);					
	} // end loadFaceColors().

	private void loadTextColors(TypedArray typedArray) {
		int defaultTextColor = ContextCompat.getColor(getContext(), R.color.theme_keypad_text);
		
		this.textColorNormal = typedArray.getInteger(17, defaultTextColor);		
		// Unlike the other text colors, the pressed text color defaults to the theme background.
		this.faceColorPressedText = typedArray.getInteger(20, 
				ContextCompat.getColor(getContext(), R.color.theme_background));
		this.textColorFocused = typedArray.getInteger(16, defaultTextColor);
		this.textColorDisabled = typedArray.getInteger(15, defaultTextColor);
	} // end loadTextColors().
	
	private void readAttributes(Context context, AttributeSet attrs) {
	    // The indices passed to the getters below are positions within ResourceIds.attrIds.
	    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.attrIds, 0, 0);
	    
	    try {
	    	// Get the text and icon ids from the XML
	    	String s1 = typedArray.getString(13);
	    	if (null != s1)
	    		mainText = new String(s1);
	    	String s2 = typedArray.getString(21);
	    	if (null != s2)
	    		subText = new String(s2);

	    	// The text size falls back to 20 when the attribute is absent. onDraw later caps it
	    	// against the view height.
	    	textSize = typedArray.getInteger(24, 20);
	    
		    loadTextColors(typedArray);
		    loadFaceColors(typedArray);		    
		    
		    edgeWidth = typedArray.getInteger(2, 
		    		(int) getResources().getDimension(R.dimen.theme_keypad_edge_width)
		    		);
		    edgeColorNormal = typedArray.getInteger(0,
		    		ContextCompat.getColor(context, R.color.theme_keypad_edge_normal));
		    edgeColorFocused = typedArray.getInteger(1,
		    		ContextCompat.getColor(context, R.color.theme_keypad_edge_focused));
		    
	    	refresh();
	    } 
	    catch (Exception ex) {
	    	// The exception is logged and swallowed, so any field not yet read keeps its declared
	    	// default: an empty string or a zero color.
	    	Log.e("Avery", "DingalingKeypadButton:attrib() Exception:   " + ex.getMessage());
	    }
	    finally {
	        // release the TypedArray so that it can be reused.
	        typedArray.recycle();
	    }
	} // end readAttributes().
	
	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
		    Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dingaling_keypad_button, this, true);
		
		this.setOnTouchListener(touchListener);
		this.setOnFocusChangeListener(this);
		this.setFocusable(true);	    
	    
	} // end inflateLayout().
	
	private void refresh() {
		// Sets a fully transparent background color so only the circle drawn in onDraw shows.
		// invalidate and requestLayout then schedule a redraw and a layout pass.
		setBackgroundColor(Color.parseColor("#00000000"));
		invalidate(); // Force redraw.
		requestLayout(); // Force a new layout.
	} // end refresh().
	
    private RectF getSquare() {    	
    	int w = this.getWidth();
    	int h = this.getHeight();
    	// The circle uses the shorter side and is centered on the longer one. For example, a 300 x
    	// 200 view gives n = 200, xx = 50, yy = 0 and, after the 4-pixel inset, the rectangle (54,
    	// 4, 246, 196).
    	int n = (w < h) ? w : h;
		int xx = (getWidth() - n) / 2;
		int yy = (getHeight() - n) / 2;
		
		int offset = 4;
		return new RectF(xx + offset, yy + offset, (xx + n) - offset, (yy + n) - offset);
    } // end getSquare().
        
    /**
     * This method must only be called from onDraw() and must be called before any references to these
     * resources are expected.
     */
	private void initPaints() {

    	// Runs on the first draw, when getWidth and getHeight already hold the laid-out size. The
    	// constructor could not compute these bounds.
    	square = getSquare();
    	
		// Get the paint for stroking the lines:
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    strokePaint.setStyle(Paint.Style.STROKE);
	
	    // Get the paint for filling the shapes:
	    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    fillPaint.setStyle(Paint.Style.FILL);
		
	    // Get the paint for writing the text:
	    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    textPaint.setStyle(Paint.Style.FILL);
	    textPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	public String getMainText() {
		return mainText;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The first draw builds the paints and the bounds together, so any pending size change is
		// already covered.
		if (!initialized) {		
			initPaints();			
			initialized = true;
			sizeChanged = false;
		}
		else if (sizeChanged) {			
			square = getSquare();
			sizeChanged = false;
		}
		
		int fillColor = faceColorNormal;
		int textColor = textColorNormal;
		
		// Disabled colors override everything. When enabled, pressed wins over focused, and with
		// neither flag set the normal colors stay.
		if (isEnabled()) {		
			if (pressed) {
				fillColor = faceColorPressed;
				textColor = faceColorPressedText;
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
				
		fillPaint.setColor(fillColor);
		textPaint.setColor(textColor);		
		
	    int W = this.getWidth();
	    int H = this.getHeight();
	    
	    // When the view is under 120 pixels tall, the edgeWidth field is set to 2 and keeps that
	    // value on later draws.
	    if (H < 120)
	    	edgeWidth = 2;

		strokePaint.setStrokeWidth(edgeWidth);		
		
		// Determine the tone of the stroke.
		int strokeColor = edgeColorNormal;
		// The edge color depends on focus alone, even when the key is disabled or pressed.
		if (focused) {
			strokeColor = edgeColorFocused;
		}
		strokePaint.setColor(strokeColor);
		
	    // Create a circle:
		canvas.drawArc(square, 0f, 360f, false, fillPaint);
		canvas.drawArc(square, 0f, 360f, false, strokePaint);
			
		float fontSize = textSize; 
		// Don't let the font get too big:
		float maxFontSize = (float) H * 0.40f;
		if (fontSize > maxFontSize)
			fontSize = maxFontSize;
		textPaint.setTextSize(fontSize);
		// ascent is negative, so textY is H plus the ascent height. For example, with H = 200 and
		// an ascent of -20, textY is 220 and the main baseline lands at 88.
		float textY = H - textPaint.ascent();
		canvas.drawText(mainText, W / 2, (int) (textY * 0.4), textPaint);
		
		// The sub text uses half the font size and is placed lower. With H = 200 and an ascent of
		// -10, its baseline is (int)(210 * 0.63) = 132.
		textPaint.setTextSize(fontSize / 2);
		textY = H - textPaint.ascent();
		canvas.drawText(subText, W / 2, (int) (textY * 0.63), textPaint);
					
	} // end onDraw().
	
	
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (DingalingKeypadButton.this != v) {
				return false;
			}

			switch (event.getAction()) {
				case android.view.MotionEvent.ACTION_DOWN:
					pressed = true;	
					refresh();
				break;
				// UP and CANCEL both clear pressed. Other actions such as MOVE leave the state
				// unchanged.
				case android.view.MotionEvent.ACTION_UP:
				case android.view.MotionEvent.ACTION_CANCEL:
					pressed = false;					
					refresh();
				default:
				break;
			}
			
			// Returns false so the event is not consumed and the view's own touch handling still
			// runs.
			return false;
		}
	};
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (DingalingKeypadButton.this != v) {
			return;
		}
		if (hasFocus) {
			focused = true;
		}
		else {
			focused = false;
		}
		
		refresh();
	} // end onFocusChange().
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only a real change in width or height marks the bounds stale, and the next onDraw
		// recomputes them.
		if (w != oldw || h != oldh) {
			sizeChanged = true;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	} // end onSizeChanged().
		
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Redraws so onDraw picks the disabled or enabled colors.
		refresh();
	} // end setEnabled().
	
	public void setTextSize(int textSize) {
		this.textSize = textSize;
		// Only invalidates, because onDraw draws the text itself and applies the height cap there.
		invalidate();
	} // end setTextSize().
	
} // end class DingalingKeypadButton.
