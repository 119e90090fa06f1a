package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.ixvaza.android.R;

/**
 * Check box that also shows a progress ring: percentComplete (0..100) of the ring is drawn around
 * the box, for incentive progress and check-in reminders.
 */
public class IxvazaCheckbox extends AppCompatCheckBox {

	/**
	 * Listener told when the checked state of an IxvazaCheckbox changes.
	 */
	public interface OnCheckedChangeListener {
		void onCheckedChanged(IxvazaCheckbox checkBox, boolean isChecked);
	}

	private int percentComplete;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringBounds = new RectF();

	public IxvazaCheckbox(Context context) {
		super(context);
		init(context);
	}

	public IxvazaCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public IxvazaCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
		ringPaint.setColor(ContextCompat.getColor(context, R.color.ixvaza_checkbox_progress));
	}

	public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
		if (listener == null) {
			super.setOnCheckedChangeListener(null);
			return;
		}
		super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				listener.onCheckedChanged(IxvazaCheckbox.this, isChecked);
			}
		});
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(int percentComplete) {
		this.percentComplete = Math.max(0, Math.min(100, percentComplete));
	}

	/**
	 * Redraws the ring after setPercentComplete; a completed ring also checks the box.
	 */
	public void refreshProgress() {
		setChecked(percentComplete >= 100);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (percentComplete > 0) {
			float inset = ringPaint.getStrokeWidth() / 2;
			float size = Math.min(getWidth(), getHeight()) - 2 * inset;
			ringBounds.set(inset, (getHeight() - size) / 2, inset + size, (getHeight() + size) / 2);
			canvas.drawArc(ringBounds, -90, 360f * percentComplete / 100, false, ringPaint);
		}
	}
}
