package com.ixvaza.android.chat.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.DalApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns emoji code points in text into ImageSpans drawn from drawable resources named after the
 * code points. All state is the static cache, shared across callers.
 */
public class EmojiSpans {
    /**
     * Keyed by code point, holding a drawable id or 0 for "no image". Neither access is
     * synchronized, so lookups are meant to run on one thread.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Integer> emojiCache = new HashMap<>();

    static {
        // Printable ASCII characters are cached as having no emoji image
        for (int i = 0x20; i < 0x7e; i++) emojiCache.put(i, 0);
    }

    /**
     * Worked example: a 16px dimension gives (int)(16 * 1.35) = 21px. The cast truncates toward
     * zero.
     */
    public static int scaleForEmoji(float dimension) {
        // Scales a text dimension to the matching emoji size
        return (int) ((double) dimension * 1.35);
    }

    /**
     * Returns the emoji size in pixels for a dimension resource. A null context falls back to a
     * fixed 20.
     */
    public static int preferredEmojiSize(Context context, int dimenId) {
        if (context == null) {
            if (DalApplication.DEBUG) {
                String message = "calculatePreferredEmojiSize(), context address = " + context;
            }
            return 20;
        }

        // getDimension already converts dp or sp into pixels for the current display.
        float dimension = context.getResources().getDimension(dimenId);
        int scaledDimension = scaleForEmoji(dimension);
        if (DalApplication.DEBUG) {
            Resources res = context.getResources();
            String message = "Dimension " + res.getResourceEntryName(dimenId) +
                      " is " + res.getString(dimenId) +
                      " which converts to " + dimension + "px. Corresponding preferred emoji size is " +
                      scaledDimension + "px.";
        }
        return scaledDimension;
    }

    /*
     * Creates an ImageSpan for the given emoji resource id, bounded by the given
     * size. Returns null if the drawable can't be loaded.
     */
    private static ImageSpan createEmojiSpan(Context context, int emojiResId,
                                             int size, int verticalAlignment) {
        // Returns null when the resource can't be loaded, and then no span is made.
        Drawable drawable = ContextCompat.getDrawable(context, emojiResId);
        ImageSpan span = null;
        if (drawable != null) {
            // Bounds never exceed the intrinsic size, so small images are not scaled up. Each side
            // is capped on its own, so a non-square image can change its aspect ratio.
            drawable.setBounds(0, 0, Math.min(size, drawable.getIntrinsicWidth()),
                                  Math.min(size, drawable.getIntrinsicHeight()));
            span = new ImageSpan(drawable, verticalAlignment);

        }
        return span;
    }

    public static Spannable toEmojiSpannable(Context context, String text,
                                             int size) {
        // Alignment 0 is passed straight to ImageSpan, just as given.
        return buildEmojiSpannable(context, text, size, 0);
    }

    /*
     * Attempts to convert emoji unicode text into a spannable that uses
     * ImageSpans for emoji characters found in the text. If no emoji
     * characters are found in the given text then null is returned. The emoji
     * images for the ImageSpans are taken from the app's own drawable resources,
     * named "emoji_" followed by the lower case hex code point. The images are
     * constrained to the given size and use the given vertical alignment.
     */
    public static Spannable buildEmojiSpannable(Context context, String text, int size,
                                                int verticalAlignment) {
        // Stays null until the first span is set, so callers can tell "no emoji" apart from an
        // unchanged copy.
        Spannable spannable = null;

        // The regional indicator symbol seen just before the current one. Two such
        // symbols next to each other make up a flag emoji, which is looked up as a
        // single image for both symbols.
        int cachedRegionalIndicatorSymbol = 0;
        int i = 0;
        // Index i counts UTF-16 chars, not code points. Branches that handle a surrogate pair step
        // past its low half themselves.
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            // Looked up first, so a code point with its own image never reaches the flag or keycap
            // checks.
            int resId = getEmojiResId(context, codePoint);

            if (resId != 0) { // Directly encoded emoji
                ImageSpan span = createEmojiSpan(context, resId, size, verticalAlignment);
                if (span != null) {
                    // The spannable is only created once an emoji is found
                    if (spannable == null) {
                        spannable = new SpannableString(text);
                    }
                    // The i + 2 check guards against a lone high surrogate at the end of the text.
                    // The low surrogate is skipped in either case.
                    if (Character.isSupplementaryCodePoint(codePoint)) {
                        // The code point is encoded as a surrogate pair, so the span
                        // covers both chars of the pair.
                        if ((i + 2) <= text.length())
                            spannable.setSpan(span, i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        i++; // Skip the low surrogate
                    } else {
                        // Not a surrogate pair, so the span covers this BMP char only
                        spannable.setSpan(span, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

            } else if ((codePoint >= 0x1f1e6 && codePoint <= 0x1f1ff)) {
                // Regional indicator symbol, possibly one half of a flag emoji
                if (cachedRegionalIndicatorSymbol != 0) {
                    // This is the 2nd symbol of a pair, so look up the image for both
                    resId = getEmojiSequenceResId(context, cachedRegionalIndicatorSymbol, codePoint);
                    // Example pair: U+1F1FA then U+1F1F8 looks up "emoji_1f1fa_1f1f8".
                    if (resId != 0) {
                        ImageSpan span = createEmojiSpan(context, resId, size, verticalAlignment);
                        if (span != null) {
                            if (spannable == null) spannable = new SpannableString(text);
                            // Both symbols are surrogate pairs, so the span covers the
                            // 2 chars before i and the 2 chars from i on
                            if (((i - 2) >= 0) && ((i + 2) <= text.length())) {
                                // The span starts at i - 2, which assumes the first symbol sits
                                // just before this one. The zero reset in every other branch keeps
                                // that true.
                                spannable.setSpan(span, i - 2, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // This symbol is used up and must not start another pair
                                codePoint = 0;
                            }
                        }
                    }
                }
                // Regional indicators lie above U+FFFF, so each one always takes two chars.
                i++; // Skip the low surrogate
                // Keeps the symbol, or 0 once it has been used up, so that "ABC" flags pair as AB
                // and leaves C alone.
                cachedRegionalIndicatorSymbol = codePoint;
                i++;
                continue;

            } else {
                // 8419 is the combining enclosing keycap, which follows a digit or #
                // in a keycap emoji
                if (codePoint == 8419) {
                    // The check treats the keycap as a single char, since U+20E3 lies in the BMP.
                    if ((i - 1) >= 0) {
                        int prevCodePoint = text.codePointAt(i - 1);
                        // Only check for a keycap sequence if the preceding char is a digit (0x30-0x39) or # (0x23)
                        if ((prevCodePoint >= 0x30 && prevCodePoint <= 0x39) || prevCodePoint == 0x23) {
                            resId = getEmojiSequenceResId(context, prevCodePoint, codePoint);
                            if (resId != 0) {
                                ImageSpan span = createEmojiSpan(context, resId, size, verticalAlignment);
                                if (span != null) {
                                    if (spannable == null) spannable = new SpannableString(text);
                                    // The span covers the preceding char and the keycap char
                                    spannable.setSpan(span, i-1, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                }
            }
            // Any other code point breaks a regional indicator pair.
            cachedRegionalIndicatorSymbol = 0;
            i++;
        }
        return spannable;
    }

    /*
     * Obtains emoji resource id for the given code point - first checking the
     * cache, and if it is not there, checking the resources.
     * 
     * @return The resource id or zero if not found
     */
    private static int getEmojiResId(Context context, int codePoint) {
        // Unknown code points are looked up once. Afterwards even misses are served from the
        // cache.
        Integer resId = emojiCache.get(codePoint);
        if (resId == null) { // Unknown to cache, look up and add to cache
            if (DalApplication.DEBUG) {
                String emojiStr = "0x"
                                      + Integer
                                            .toHexString(codePoint);
                String message = "Code point "
                                     + emojiStr
                                     + " not in cache, checking resources.";
            }
            String packageName = context.getPackageName();
            String resourceName = "emoji_"
                                      + Integer.toHexString(codePoint);
            // A reflective name lookup; this is slow, which is why results are cached.
            resId = context.getResources().getIdentifier(resourceName,
                "drawable", packageName);
            // Cache results, even non-results (id 0)
            emojiCache.put(codePoint, resId);
        }
        return resId;
    }

    /*
     * Obtains the emoji resource id for the given two code points from the resources.
     *
     * @return The resource id or zero if not found
     */
    private static int getEmojiSequenceResId(Context context, int codePoint1, int codePoint2) {
        // Sequence lookups are never cached, so every flag or keycap queries the resources again.
        String packageName = context.getPackageName();
        String resourceName = "emoji_" + Integer.toHexString(codePoint1) + "_" + Integer.toHexString(codePoint2);
        return context.getResources().getIdentifier(resourceName, "drawable", packageName);
    }

    /*
     * Sets the given text in the given view, with emoji characters replaced by
     * ImageSpans where possible.
     */
    public static void setEmojiText(Context context, TextView view,
                                    String text) {
        // Alignment 0 is passed on as is.
        setEmojiTextWithSize(context, view, text, 0);
    }

    /*
     * Sets the given text in the given view, with emoji characters replaced by
     * ImageSpans sized from the view's text size and using the given vertical
     * alignment.
     */
    public static void setEmojiTextWithSize(Context context, TextView view,
                                            String text, int verticalAlignment) {
        // Worked example: a 20px text size gives a 26px cap. This factor is 1.3, not the 1.35 that
        // scaleForEmoji uses.
        int size = (int) ((double) view.getTextSize() * 1.3);
        Spannable spannable = EmojiSpans.buildEmojiSpannable(context, text, size, verticalAlignment);
        if (spannable == null) {
            view.setText(text); // No emoji in text
        } else {
            view.setText(spannable, TextView.BufferType.SPANNABLE);
        }
        if (DalApplication.DEBUG) {
            String message = "setTextViewText() spannable: " + spannable;
        }
    }
}
