/*
 * Subclasses return callback button labels in one fixed order.
 */
package com.ixvaza.android.keypad.ui;

abstract public class CallbackButtonOrder {
    abstract public String[] getButtonLabels();
}
