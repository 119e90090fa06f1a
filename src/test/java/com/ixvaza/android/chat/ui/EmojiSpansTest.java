package com.ixvaza.android.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.text.Spannable;
import android.text.style.ImageSpan;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Emoji in chat text: EmojiSpans turns the code points the emoji grid inserts into image
 * spans of the app's emoji drawables.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiSpansTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void emojiCodePointBecomesOneImageSpanOverItsSurrogatePair() {
        // "Hi " then U+1F604, the first emoji of the grid, then "!"
        String text = "Hi " + new String(Character.toChars(0x1f604)) + "!";

        Spannable spannable = EmojiSpans.toEmojiSpannable(context, text, 32);

        ImageSpan[] spans = spannable.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // "Hi " is three chars, so the span starts at 3. The code point takes two chars, so the
        // span ends at 5.
        assertEquals(3, spannable.getSpanStart(spans[0]));
        assertEquals(5, spannable.getSpanEnd(spans[0]));
        // Only spans are added; the characters stay as they were.
        assertEquals(text, spannable.toString());
    }

    @Test
    public void twoRegionalIndicatorsMakeOneFlagAndAThirdStaysAlone() {
        // U+1F1FA U+1F1F8 is the US flag; the trailing U+1F1E9 has no partner.
        String text = new String(Character.toChars(0x1f1fa)) + new String(Character.toChars(0x1f1f8))
                + new String(Character.toChars(0x1f1e9));

        Spannable spannable = EmojiSpans.toEmojiSpannable(context, text, 32);

        ImageSpan[] spans = spannable.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, spannable.getSpanStart(spans[0]));
        // The flag is two code points, four chars, so it spans 0 to 4. The lone indicator at 4..6
        // gets no span.
        assertEquals(4, spannable.getSpanEnd(spans[0]));
    }

    @Test
    public void textWithoutEmojiGivesNoSpannable() {
        // Text with no emoji yields null, not an empty spannable, so callers must handle null.
        assertNull(EmojiSpans.toEmojiSpannable(context, "plain text, no emoji", 32));
    }
}
