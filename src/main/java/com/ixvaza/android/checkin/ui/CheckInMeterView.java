package com.ixvaza.android.checkin.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvaza.android.R;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.custom.RingProgressDrawable;

/**
 * A meter that indicates monthly check-in progression towards a goal for one month.
 * Note the the actual meter logic is implemented in the parent {@link RingProgressDrawable}.
 */
public class CheckInMeterView extends RingProgressDrawable {

    private float angle = 0;
    private String coinsLabel = "";
    private String thresholdLabel = "";
    private Context context;
    private String checkInCountText = "0";

    public CheckInMeterView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Draws the monthly check-in count by inflating a layout and drawing it onto the canvas.
     */
    @SuppressLint("InflateParams")
    private void drawMonthlyTotal(Canvas canvas) {
        // A new layout is inflated on every draw and sized to the full canvas, so the count is
        // drawn over the whole ring.
        ViewGroup layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.check_in_monthly_total, null);
        TextView checkInsText = layout.findViewById(R.id.meterCheckInCountTextView);
        checkInsText.setText(checkInCountText);

        layout.measure(canvas.getWidth(), canvas.getHeight());
        layout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        layout.draw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Only the angles 0 and 180 count as non-inverse. Any other angle, and any fractional
        // angle truncated to a non-multiple, flips the label.
        final boolean inverse = (int)angle % 180 != 0;
        drawLabel(canvas, angle, coinsLabel, inverse);
        drawLineAtAngle(canvas, angle);
        drawTextAtAngle(canvas, angle, thresholdLabel);
        drawMonthlyTotal(canvas);
    }

    public void setCheckInCount(int checkInCount) {
        final String text = Integer.toString(checkInCount);
        // The drawable is redrawn only when the displayed text actually changes, which avoids
        // needless redraws when the same data is bound again.
        boolean changed = !text.equals(checkInCountText);
        checkInCountText = text;

        if (changed) {
            invalidateSelf();
        }
    }

    /**
     * Sets the progress marks for the ring
     * @param value
     * The check-in goal of the current incentive level; a progress mark is drawn at its angle
     * @param label
     * The credit of that level, shown as the label at the progress mark
     * @param max
     * Sets the 0-100% value of the bar. If 1200 is set here then a value of 600 would display 50%
     */
    public void setProgress(int value, int label, int max) {
        // The goal maps onto a half circle. For example, a value of 10 with a max of 20 gives 90
        // degrees. A max of 0 yields infinite or NaN instead of throwing.
        float angle = (((float)value / (float)max)) * 180f;
        final String coinsLabel = DalAccount.amountFormat.format(label / 100.0) + "\u00D0";
        final String thresholdLabel = Integer.toString(value);
        // The drawable is redrawn only if the angle or either label differs from what is currently
        // drawn.
        boolean changed =
            !(angle == this.angle &&
            coinsLabel.equals(this.coinsLabel) &&
            thresholdLabel.equals(this.thresholdLabel));

        this.angle = angle;
        this.coinsLabel = coinsLabel;
        this.thresholdLabel = thresholdLabel;

        if (changed) {
            invalidateSelf();
        }
    }
}
