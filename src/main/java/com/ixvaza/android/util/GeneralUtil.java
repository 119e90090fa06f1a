package com.ixvaza.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Map;
import java.util.Random;

public class GeneralUtil {

    private static final Random random = new Random();

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomInRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Puts the text on the clipboard under the label. False when there is no clipboard.
     */
    public static boolean copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        return true;
    }

    /**
     * The number in international format ("+1 650-253-0000"), read in the region given (two
     * letters) or, with a null region, from its "+" prefix. A number that can't be read is
     * returned as it is.
     */
    public static String formatPhoneNumber(String number, String regionCode) {
        if (number == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number, regionCode);
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }

    /**
     * One "key = value" line per entry.
     */
    public static String mapToString(Map<String, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            builder.append("\n  ").append(entry.getKey()).append(" = ").append(entry.getValue());
        }
        return builder.toString();
    }
}
