package com.ixvaza.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats the number typed into the field the North American way ("(555) 123-4567",
 * "+1 555-123-4567") while formatting is enabled. Text holding anything but digits, a leading
 * '+' and formatting characters is left as typed.
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    private final EditText editText;
    private final AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter("US");
    private boolean formattingEnabled = true;
    private boolean selfChange = false;

    public PhoneNumberTextWatcher(EditText editText) {
        this.editText = editText;
    }

    public boolean isFormattingEnabled() {
        return formattingEnabled;
    }

    /**
     * Turning formatting on formats the text already in the field.
     */
    public void setFormattingEnabled(boolean enabled) {
        boolean wasEnabled = formattingEnabled;
        formattingEnabled = enabled;
        if (enabled && !wasEnabled && editText.getText() != null) {
            afterTextChanged(editText.getText());
        }
    }

    public boolean isFormatEnabled() {
        return isFormattingEnabled();
    }

    public void setFormatEnabled(boolean enabled) {
        setFormattingEnabled(enabled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange || !formattingEnabled) {
            return;
        }
        String text = s.toString();
        String formatted = format(text);
        if (formatted != null && !formatted.equals(text)) {
            selfChange = true;
            s.replace(0, s.length(), formatted);
            selfChange = false;
        }
    }

    /**
     * The text formatted, or null when it holds characters that are not part of a plain number.
     */
    String format(String text) {
        formatter.clear();
        String result = "";
        boolean hasDigits = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) || (c == '+' && !hasDigits && result.isEmpty())) {
                result = formatter.inputDigit(c);
                hasDigits = hasDigits || Character.isDigit(c);
            } else if (c != ' ' && c != '-' && c != '(' && c != ')' && c != '.') {
                return null;
            }
        }
        return result;
    }
}
