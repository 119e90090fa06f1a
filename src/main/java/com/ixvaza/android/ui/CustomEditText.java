/*
 * Turns emoji that the user just typed into image spans on the editor's own text. A TextWatcher
 * scans only the characters inserted by each edit. It passes them to EmojiSpans.toEmojiSpannable
 * and moves every returned ImageSpan onto the full text at the shifted offsets. The emoji pixel
 * size is computed once, from the text size at construction, so changing the text size later does
 * not resize new emoji.
 */
package com.ixvaza.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LogPrinter;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.chat.ui.EmojiSpans;

/**
 * EditText that turns newly typed emoji into image spans sized to the text.
 */
public class CustomEditText extends AppCompatEditText {

	private static final String TAG = CustomEditText.class.getSimpleName();

	/**
	 * Static, so all instances share it; span dumps are written at INFO level under the class tag.
	 */
	private static LogPrinter spanLogPrinter = new LogPrinter(Log.INFO, TAG);

	/**
	 * Pixel size for emoji images, derived in init from getTextSize, which is also in pixels.
	 */
	private int preferredEmojiSize;

	public CustomEditText (Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {

		preferredEmojiSize = EmojiSpans.scaleForEmoji(getTextSize());
		if (DalApplication.DEBUG) {
			// Debug message is built but not written anywhere
			String message = "EditText size: " + getTextSize() + "px, Preffered emojii size: " + preferredEmojiSize + "px";
		}

		setUpTextChangedListener(context);
	}

	private void setUpTextChangedListener(final Context context) {

		addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing to do here
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (DalApplication.DEBUG) {
					String message = "TextWatcher - onTextChanged() => s: " + s + ", start: " + start + ", before: " + before + ", count: " + count;
				}

				// Only the count characters inserted at start are scanned; typing one character at
				// offset 5 gives start 5 and count 1, so just s[5,6) is checked, not the whole
				// text.
				String checkStr = s.toString().substring(start, start + count);
				if (DalApplication.DEBUG) {
					String message = "TextWatcher - onTextChanged() => checkStr: |" + checkStr+"|";
				}

				// A null result means no spans are applied for this edit.
				Spannable newSpans = EmojiSpans.toEmojiSpannable(context, checkStr, preferredEmojiSize);
				if (newSpans != null) {

					ImageSpan[] imgSpans = newSpans.getSpans(0, newSpans.length(), ImageSpan.class);
					if (DalApplication.DEBUG) {
						String message = "TextWatcher - onTextChanged() => checkStr spans: " + imgSpans.length;
					}
					for (int i = 0; i < imgSpans.length; i++) {

						// Get the start and end offsets of the image span within the inserted substring
						int spanStart = newSpans.getSpanStart(imgSpans[i]);
						int spanEnd = newSpans.getSpanEnd(imgSpans[i]);

						if (DalApplication.DEBUG) {
							String message = "TextWatcher - onTextChanged() => newSpans[" + i + "] => spanStart: " + spanStart + " spanEnd: " + spanEnd;
						}
						// Span offsets are relative to checkStr, so start shifts them; a span at
						// 0..2 in text inserted at offset 5 lands at 5..7. Offsets of -1 mean the
						// span is not attached, and only Spannable text can take spans.
						if( spanStart != -1 && spanEnd != -1 && (s instanceof Spannable)) {
							// Register the span to be rendered with correct range.
							((Spannable)s).setSpan(imgSpans[i], spanStart + start, spanEnd + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					// Dumps every span on the whole text, not only the ones added here.
					TextUtils.dumpSpans(s, spanLogPrinter, "Span for substring ");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Nothing to do here
			}

		});
	}
}
