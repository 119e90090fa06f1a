/*
 * Draws a half-ring progress gauge: the upper half of a circle, with border arcs on the outer and
 * inner edges of a band whose part from the 9 o'clock point clockwise over the top shows progress
 * and whose rest shows the remainder. The Drawable level (0 to 10000) becomes a sweep of 0 to 180
 * degrees, either set at once or animated. onBoundsChange derives the square circleBounds, the bar
 * width and the optional gradient from the current settings, so size and color setters must run
 * before the bounds are set, and drawing needs bounds first. Protected helpers draw labels and
 * separator lines at an angle on the same scale as the sweep.
 */
package com.ixvaza.android.ui.custom;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.chat.ui.EmojiSpans;

public class RingProgressDrawable extends Drawable {
	private static final String TAG = RingProgressDrawable.class.getSimpleName();

	/**
	 * One anti-aliased Paint is shared by every step that draws with it; each step sets the color
	 * and stroke width it needs, and the shader is set only for the progress arc.
	 */
	private Paint paint;
	private Context context;
	
	// square bounds of the full circle, the upper half of which is drawn
	private RectF circleBounds;
	private int preferredEmojiSize; //estimated preferred emoji pixelSize w.r.t text size
	
	private int boundsBottom; // used for limiting label draw Y coordinate within circle bounds
	
	// completion sweep angle, ranges from 0 to 180 degrees
	private float sweepAngle;
	
	// border thickness, shown as part of circle background
	private float borderWidth;
	
	//border color
	private int borderColor;
	
	// unreached progress band color
	private int remainderColor;

	// selected progress band color, a SweepGradient is used instead when the gradient start color differs from it
	private int progressColor;

	/**
	 * Built in onBoundsChange only when progressColor and gradientStartColor differ; while it is
	 * non-null the progress arc uses it instead of progressColor.
	 */
	private Shader gradient;
	private int gradientStartColor;
	
	// width of the progress band as a ratio of the circle radius
	private float barWidthRatio;
	/**
	 * Set from barWidthRatio and the circle radius in onBoundsChange; it stays 0 until a ratio
	 * strictly between 0 and 1 has been set before the bounds.
	 */
	private float barWidth; // final calculated pixel value 
	
	// line color and width to separate out border and progress band, it is drawn over the progress band extremity points
	private int lineColor;
	private float lineWidth;
	
	// label padding is used to add or deduce border boundaries while drawing labels
	private float labelPadding;
	private int labelColor;
	private float labelTextSize;

	/**
	 * When true, level changes animate from 0 to the new angle; otherwise the new angle is applied
	 * at once.
	 */
	private boolean animationEnabled;
	
	// the most recently started completion animator, cancelled when a new one starts
	private ValueAnimator completionAnimator;
	
	// notified with the new bounds and the computed circle bounds
	private BoundsChangeListener boundsListener;

	public RingProgressDrawable(Context context) {
		this.context = context;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	public interface BoundsChangeListener {
		/**
		 * Called at the end of every onBoundsChange with the raw bounds and the square, inset rect
		 * the circle is drawn in.
		 */
		public void onBoundsChanged(Rect bounds, RectF srcRectF);
	}
	
	/**
	 * Animates sweepAngle from 0, not from the current angle, up to maxSweepAngle on a
	 * decelerating curve; each frame stores the value and invalidates so draw() picks it up.
	 */
	@SuppressLint("NewApi")
	private void animateCompletionFill(final float maxSweepAngle) {
		// Duration scales with the target so the average fill speed stays the same: 180 degrees
		// takes 2000 ms, 90 degrees 1000 ms, 0 degrees 0 ms.
		int animDuration = (int) ((maxSweepAngle/180.0f) * 2000);
		if (DalApplication.DEBUG) {
			String message = "animateCompletionFill() - animation duration: " + animDuration + "ms";
		}
		DecelerateInterpolator interpolator = new DecelerateInterpolator();
		// Cancelling the previous animator keeps two animators from writing sweepAngle at once;
		// the new one is stored so the next call can cancel it.
		if (completionAnimator != null) {
			completionAnimator.cancel();
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0.0f, maxSweepAngle);
		completionAnimator = animator;
		animator.setDuration(animDuration);
		animator.setInterpolator(interpolator);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float sweep = (Float) animation.getAnimatedValue();
				if (DalApplication.DEBUG) {
					String message = Thread.currentThread() + " onAnimationUpdate() - intermediate completion level: " + sweep;
				}
				sweepAngle = sweep;
				RingProgressDrawable.this.invalidateSelf();
			}
		});
		animator.start();
	}
	
	/**
	 * Renders the emoji spannable through a LinearLayout and TextView built on each call and laid
	 * out over the whole canvas size, then draws that view at a point outside the ring, placed the
	 * same way drawLabel places plain text.
	 */
	private void drawEmojiLabel(Canvas canvas, Spannable emojiText, double radian, float drawX, float drawY) {
		LinearLayout container = new LinearLayout(context);
		
		TextView emojiTextView = new TextView(context);
		emojiTextView.setVisibility(View.VISIBLE);
		emojiTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
		emojiTextView.setTextColor(labelColor);
		emojiTextView.setText(emojiText, BufferType.SPANNABLE);
		emojiTextView.setIncludeFontPadding(false); // crucial line otherwise extra padding creeps in
		container.addView(emojiTextView);

		container.measure(canvas.getWidth(), canvas.getHeight());
		container.layout(0, 0, canvas.getWidth(), canvas.getHeight());

		// estimated line height, weighted between the preferred emoji size and the measured text height
		float highestScoredLineHeight = (preferredEmojiSize * 2.0f + emojiTextView.getHeight()) / 3.0f;
		
		// Example: with preferredEmojiSize 32 and a view height of 38, the line height is (64 +
		// 38) / 3 = 34. At angle 0 the view ends at the point and is shifted up 17 to centre it;
		// at 90 it is centred horizontally and sits fully above the point (up 34); at 180 it
		// starts at the point.
		float shiftX = (1.0f + (float) Math.cos(radian)) * (-0.5f) * emojiTextView.getWidth();	
		float shiftY = (1.0f + (float) Math.sin(radian)) * (-0.5f) * highestScoredLineHeight;
		float translateX = drawX + shiftX;
		// The top is clamped so the view's bottom never falls below the drawable's bottom edge.
		float translateY = Math.min(drawY + shiftY, boundsBottom - emojiTextView.getHeight());
		// Translating back after drawing keeps later drawing on this canvas from being offset.
		canvas.translate(translateX, translateY);
		container.draw(canvas);
		canvas.translate(-translateX, -translateY);
	}
	
	/**
	 * Draws plain text just inside the ring: the anchor lies on a circle shrunk past both borders,
	 * the band and labelPadding, at an angle measured from the 9 o'clock point clockwise over the
	 * top, the same scale as sweepAngle.
	 */
	protected void drawTextAtAngle(Canvas canvas, float currentAngle, String labelText) {
		double curAngleRad = Math.toRadians(currentAngle);
		// The anchor is left + (1 - cos a) * r and top + (1 - sin a) * r, so a = 0 gives the left
		// middle, 90 the top and 180 the right middle.
		final double x_multiplier = 1.0 - Math.cos(curAngleRad);
		final double y_multiplier = 1.0 - Math.sin(curAngleRad);
		
		RectF labelRect = new RectF(circleBounds);
		float deflate = borderWidth + borderWidth + barWidth + labelPadding;
		labelRect.inset(deflate, deflate);
		double radius = labelRect.width() / 2.0f;

		float drawX = labelRect.left + (float) (x_multiplier * radius);
		float drawY = labelRect.top + (float) (y_multiplier * radius);

		paint.setTextSize(labelTextSize);
		paint.setStrokeWidth(0);
		paint.setColor(labelColor);

		Rect textBounds = new Rect();
		paint.getTextBounds(labelText, 0, labelText.length(), textBounds);
		// These shifts keep the text inward: at angle 0 it starts at the anchor and runs right, at
		// 90 it is centred with its top near the anchor, at 180 it ends at the anchor; the
		// baseline is then clamped to boundsBottom.
		float shiftX = 0.5f * ((float) Math.cos(curAngleRad) - 1.0f) * textBounds.width();
		float shiftY = (float) (0.5f) * (1.0f + (float) Math.sin(curAngleRad)) * textBounds.height();
		float translateX = drawX + shiftX;
		float translateY = Math.min(drawY + shiftY, boundsBottom);
		canvas.drawText(labelText, translateX, translateY, paint);
	}

	/**
	 * Draws in a fixed order: outer and inner border arcs, the progress arc, the remainder arc,
	 * then border-coloured lines at angles 0 and 180 over the band ends. Both arcs start at 180
	 * degrees, so progress runs from the left point clockwise over the top.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (DalApplication.DEBUG) {
			String message = "draw() canvas width: " + canvas.getWidth() + " canvas height: " + canvas.getHeight();
		}

		float halfBorder = borderWidth / 2.0f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderWidth);
		paint.setColor(borderColor);
		RectF borderRectF = new RectF(circleBounds);
		// A stroke is centred on its path, so insetting by half the border puts the stroke's outer
		// edge on circleBounds.
		borderRectF.inset(halfBorder, halfBorder);
		canvas.drawArc(borderRectF, 180.0f, 180.0f, false, paint);

		// Example: border 6 and bar 21 give the outer border 0 to 6, the band 6 to 27 and the
		// inner border 27 to 33 pixels in from circleBounds, with this arc centred at 3 + 21 + 6 =
		// 30.
		borderRectF.inset(barWidth + borderWidth, barWidth + borderWidth);
		canvas.drawArc(borderRectF, 180.0f, 180.0f, false, paint); // inner border arc

		RectF progressBandBounds = new RectF(circleBounds);
		progressBandBounds.inset(borderWidth + barWidth / 2.0f, borderWidth + barWidth / 2.0f); // the band stroke is centered, so its bounds are offset by half of barWidth
		float localSweepAngle = sweepAngle;
		
		// for current completion arc
		paint.setStrokeWidth(barWidth);
		
		if(gradient == null) {
			paint.setColor(progressColor);			
		} else {
			paint.setShader(gradient);
		}
		canvas.drawArc(progressBandBounds, 180.0f, localSweepAngle, false, paint);
		// The remainder arc and every later step must use plain colors, so the shader is cleared
		// right after the progress arc.
		paint.setShader(null); // reset shader
		
		// for remainder arc
		paint.setColor(remainderColor);
		// The remainder starts where progress ends and covers the rest of the half circle; at a
		// full 180 degrees its sweep is 0.
		canvas.drawArc(progressBandBounds, localSweepAngle + 180.0f, 180.0f - localSweepAngle, false, paint);
		
		// Lines twice the border width across the band at both ends close the ring's flat ends in
		// the border color.
		drawLineSegment(canvas, 0f, borderWidth * 2.0f, borderColor);
		drawLineSegment(canvas, 180.0f, borderWidth * 2.0f, borderColor);
	}
	
	/**
	 * Marks an angle on the same scale as sweepAngle with a line in lineColor and lineWidth across
	 * the band.
	 */
	protected void drawLineAtAngle(Canvas canvas, float currentAngle) { 
		drawLineSegment(canvas, currentAngle, lineWidth, lineColor);	
	}
	
	/**
	 * Draws a straight line across the progress band at the given angle, from its outer edge
	 * (inset by borderWidth) to its inner edge (inset by borderWidth + barWidth), using the same
	 * (1 - cos, 1 - sin) placement as the labels.
	 */
	protected void drawLineSegment(Canvas canvas, float currentAngle, float strokeWidth, int color) { 
		double curAngleRad = Math.toRadians(currentAngle);

		final double x_multiplier = (1.0 - Math.cos(curAngleRad));
		final double y_multiplier = (1.0 - Math.sin(curAngleRad));
		
		RectF oRect = new RectF(circleBounds);
		oRect.inset(borderWidth, borderWidth);
		double oRadius = oRect.width() / 2.0f;

		float startX = oRect.left + (float) (x_multiplier * oRadius);
		float startY = oRect.top + (float) (y_multiplier * oRadius);

		RectF iRect = new RectF(circleBounds);
		iRect.inset(borderWidth + barWidth, borderWidth + barWidth);
		double iRadius = iRect.width() / 2.0f;

		float stopX = iRect.left + (float) (x_multiplier * iRadius);
		float stopY = iRect.top + (float) (y_multiplier * iRadius);
		
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}

	/**
	 * Draws a label just outside the circle at the given angle.
	 *
	 * @param canvas
	 * @param currentAngle
	 * @param labelText
	 * @param isText - try to render the label with emoji spans first
	 */
	protected void drawLabel(Canvas canvas, float currentAngle, String labelText, boolean isText) {
		// The anchor lies on circleBounds grown by labelPadding, or by half of it at exactly 180
		// degrees, so the label sits outside the outer border.
		double curAngleRad = Math.toRadians(currentAngle);
		
		final double x_multiplier = 1.0 - Math.cos(curAngleRad);
		final double y_multiplier = 1.0 - Math.sin(curAngleRad);
		
		RectF labelRect = new RectF(circleBounds);
		
		if(currentAngle == 180) {
			labelRect.inset(-labelPadding/2.0f, -labelPadding/2.0f);
		} else {
			labelRect.inset(-labelPadding, -labelPadding);	
		}
		
		double radius = labelRect.width() / 2.0f;

		float drawX = labelRect.left + (float) (x_multiplier * radius);
		float drawY = labelRect.top + (float) (y_multiplier * radius);
		
		// With isText set, the label goes through drawEmojiLabel when EmojiSpans returns a
		// spannable; a null result falls through to plain text drawing.
		if (isText) {
			Spannable emojiText = EmojiSpans.toEmojiSpannable(context, labelText, preferredEmojiSize);
			if(emojiText != null) {
				drawEmojiLabel(canvas, emojiText, curAngleRad, drawX, drawY);
				return;
			}
		}
		paint.setTextSize(labelTextSize);
		paint.setStrokeWidth(0);
		paint.setColor(labelColor);
		Rect textBounds = new Rect();
		paint.getTextBounds(labelText, 0, labelText.length(), textBounds);
		// These shifts push the text outward: at angle 0 it ends at the anchor, at 90 it is
		// centred with its baseline on the anchor, at 180 it starts at the anchor; at the sides
		// the baseline sits half the text height below the anchor.
		float shiftX = (float) (-0.5f) * (1.0f + (float) Math.cos(curAngleRad)) * textBounds.width();
		float shiftY = (float) (0.5f) * (1.0f - (float) Math.sin(curAngleRad)) * textBounds.height();
		float translateX = drawX + shiftX;
		float translateY = Math.min(drawY + shiftY, boundsBottom);
		canvas.drawText(labelText, translateX, translateY, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return paint.getAlpha();
	}
	
	/**
	 * The two gradient colors are compared, and the gradient built, only in onBoundsChange, so
	 * they must be set before the bounds.
	 */
	public void setGradientStartColor(int gradientStartColor) {
		this.gradientStartColor = gradientStartColor;
	}
	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
	}
	public void setRemainderColor(int remainderColor) {
		this.remainderColor = remainderColor;
	}
	/**
	 * The ratio is applied only in onBoundsChange, so it must be set before the bounds, or the
	 * bounds set again afterwards.
	 */
	public void setBarWidthRatio(float barWidthRatio) {
		this.barWidthRatio = barWidthRatio;
		if(DalApplication.DEBUG) {
			String message = "mBarWidthRatio: " + this.barWidthRatio;
		}
	}
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}
	/**
	 * dp become pixels through density: 2 dp at density 3 gives 6 pixels.
	 */
	public void setBorderWidth(float borderWidth, DisplayMetrics metrics) {
		this.borderWidth = borderWidth * metrics.density;
		if(DalApplication.DEBUG) {
			String message = "mBorderWidth (dp): " + borderWidth + " mBorderWidth (pixels): " + this.borderWidth;
		}
	}
	public void setLabelPadding(float padding, DisplayMetrics metrics) {
		this.labelPadding = padding * metrics.density;
		if(DalApplication.DEBUG) {
			String message = "mLabelPadding (dp): " + padding + " mLabelPadding (pixels): " + this.labelPadding;
		}
	}
	public void setLabelColor(int labelColor) {
		this.labelColor = labelColor;
	}
	
	/**
	 * Recomputes everything that depends on size, in order: bottom clamp, gradient, square circle
	 * bounds, bar width, then notifies the listener with the final rect.
	 */
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		if (DalApplication.DEBUG) {
			String message = "onBoundsChange() bounds: " + bounds.toString();
		}

		boundsBottom = bounds.bottom;
		
		if(progressColor != gradientStartColor) { 
			int centerPoint = bounds.centerX();
			// The gradient is centred at the bottom middle of the bounds, which is where the
			// circle's center ends up below. Its three colors spread evenly clockwise from 3
			// o'clock, so over the upper half the band shades from progressColor on the left to
			// gradientStartColor on the right.
			gradient = new SweepGradient(centerPoint, bounds.bottom, new int[] {gradientStartColor, progressColor, gradientStartColor}, null);
		}
		
		// set final rect, making it square
		circleBounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.top + bounds.height() * 2);
		
		float deflate = 0.0f;
		// Doubling the height gives a rect whose upper half is the bounds; trimming it to a square
		// about the same center keeps the circle's center at bounds.bottom. Example: 300 x 100
		// bounds give 300 x 200, trimmed by 50 on each side to 200 x 200; 100 x 100 bounds give
		// 100 x 200, trimmed by 50 top and bottom.
		if (bounds.width() < bounds.height() * 2) {
			deflate = (bounds.height() * 2 - bounds.width()) / 2.0f;
			circleBounds.inset(0, deflate);
		} else if (bounds.width() > bounds.height() * 2) {
			deflate = (bounds.width() - bounds.height() * 2) / 2.0f;
			circleBounds.inset(deflate, 0);
		}
		
		// make it 8% gap between its true bound and corrected reduced size bounds
		float gap = circleBounds.width() * 0.08f;
		// Example: a 200-pixel square loses 16 pixels on each side, leaving 168 x 168 with the
		// same center.
		circleBounds.inset(gap, gap);

		if (DalApplication.DEBUG) {
			String message = "onBoundsChange() mCircleBoundsRectF (should be square): " + circleBounds.toString() + " width: " + circleBounds.width() + " height: " + circleBounds.height();
		}

		// bar width is derived from the circle radius when a valid ratio is set
		if (barWidthRatio > 0.0f && barWidthRatio < 1.0f) {
			// Example: a 168-pixel circle has radius 84, so a ratio of 0.25 gives a 21-pixel bar;
			// a ratio outside (0, 1) leaves barWidth at its previous value.
			barWidth = (circleBounds.width()/2.0f) * barWidthRatio; 
			if (DalApplication.DEBUG) {
				String message = "onBoundsChange() mBarWidth set to: " + barWidth;
			}
		}
		
		if(boundsListener != null) {
			boundsListener.onBoundsChanged(bounds, circleBounds);
		}
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Level runs 0 to 10000, so 5000 gives 90 degrees and 10000 gives 180.
		float endAngle = (float) level / 10000.0f * 180;
		boolean change = (endAngle != sweepAngle);
		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " onLevelChange() - completion sweep angle - current: " + sweepAngle + ", requested: " + endAngle;
		}
		// An unchanged angle neither animates nor invalidates, and the returned flag tells the
		// caller whether a redraw follows.
		if (change) {
			if (animationEnabled) {
				animateCompletionFill(endAngle);
			} else {
				sweepAngle = endAngle;
				invalidateSelf();
			}
		}
		return change;
	}
	public void setLabelTextSize(float labelTextSize, DisplayMetrics metrics) {
		// Text size is in sp, scaled by scaledDensity: 14 sp at scaledDensity 2 gives 28 pixels,
		// and the preferred emoji size becomes (int) 32.2 = 32.
		this.labelTextSize = labelTextSize * metrics.scaledDensity;
		if(DalApplication.DEBUG) {
			String message = "mLabelTextSize (sp): " + labelTextSize + " mLabelTextSize (pixels): " + this.labelTextSize;
		}
		// preferred emoji size is slightly larger than the label text size
		preferredEmojiSize = (int) (this.labelTextSize * 1.15f);
		if(DalApplication.DEBUG) {
			String message = "mPreferredEmojiSize (pixels): " + preferredEmojiSize;
		}
	}
	
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}
	
	public void setLineWidth(float lineWidth, DisplayMetrics metrics) {
		this.lineWidth = lineWidth * metrics.density;
		if(DalApplication.DEBUG) {
			String message = "mLineWidth (dp): " + lineWidth + " mLineWidth (pixels): " + this.lineWidth;
		}
	}
	public void setBoundsChangeListener(BoundsChangeListener listener) {
		boundsListener = listener;
	}
	public void setAnimationEnabled(boolean enabled) {		
		if(enabled && android.os.Build.VERSION.SDK_INT >= 11) {
			// as ValueAnimator is used which works on >= API 11
			this.animationEnabled = true;
		}
	}
}
