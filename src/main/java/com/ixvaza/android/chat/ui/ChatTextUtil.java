package com.ixvaza.android.chat.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

/**
 * Text helpers for chat dialogs: a text shown at a given pixel size, its emoji codes turned into
 * emoji images of the same size.
 */
public class ChatTextUtil {

    /**
     * @return the dimension resource in whole pixels.
     */
    public static int getTextSizePx(Context context, int dimenId) {
        // getDimensionPixelSize rounds to whole pixels, with at least 1 px for a nonzero size.
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * @return the text at the given pixel size with its emoji as images, or <code>null</code> for
     * no text.
     */
    public static CharSequence applyTextSize(Context context, String text, int textSizePx) {
        if (text == null) {
            return null;
        }
        Spannable spannable = EmojiSpans.toEmojiSpannable(context, text, EmojiSpans.scaleForEmoji(textSizePx));
        // Without an emoji result the text is used as it is.
        if (spannable == null) {
            spannable = new SpannableString(text);
        }
        // The size span covers the whole text, including the emoji images.
        spannable.setSpan(new AbsoluteSizeSpan(textSizePx), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
