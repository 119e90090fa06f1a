package com.ixvaza.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The keypad and caller ID fields format a North American number as it is typed, only while
 * formatting is on, and leave service codes as typed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneNumberTextWatcherTest {

    private EditText field;
    private PhoneNumberTextWatcher formatter;

    @Before
    public void setUp() {
        field = new EditText(RuntimeEnvironment.getApplication());
        formatter = new PhoneNumberTextWatcher(field);
        // The watcher formats the same field it is attached to.
        field.addTextChangedListener(formatter);
    }

    @Test
    public void formatsWhileOnAndLeavesTheTextWhileOff() {
        field.setText("6502530000");
        assertEquals("(650) 253-0000", field.getText().toString());
        field.setText("+16502530000");
        // With a leading "+1" the number is formatted internationally, not as "(650) 253-0000".
        assertEquals("+1 650-253-0000", field.getText().toString());

        formatter.setFormattingEnabled(false);
        field.setText("6502530000");
        // While formatting is off, newly set text stays exactly as given.
        assertEquals("6502530000", field.getText().toString());

        // Turning it on formats what is already there.
        formatter.setFormattingEnabled(true);
        assertEquals("(650) 253-0000", field.getText().toString());
    }

    @Test
    public void serviceCodesAreLeftAsTyped() {
        // A code with '*' or '#' is not treated as a phone number and stays untouched.
        field.setText("*#06#");
        assertEquals("*#06#", field.getText().toString());
    }
}
