/*
 * Builds a twelve-key dial pad out of DingalingKeypadButton views and reports presses as Android
 * key codes to one KeypadListener. The constructor first inflates the layout and fills
 * buttonCodes, then reads a text size from the styled attributes and applies it to every button.
 * This means init must run before applyAttributes. Clicks are resolved through the map in onClick.
 * A long press on zero, reporting the plus key code, is added only when setupLongClick is called.
 */
package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.ResourceIds;

import java.util.HashMap;
import java.util.Map;

public class Keypad2 extends LinearLayout implements View.OnClickListener {

    private KeypadListener listener;
    /**
     * A HashMap is enough here because iteration order is only used to set a listener and text
     * size on every button, never to pair buttons with other data by position.
     */
    private Map<DingalingKeypadButton, Integer> buttonCodes;


    public interface KeypadListener {
        public void onKeyPressed(int dtmf);
    } // keypadListener

    public Keypad2(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
        // Has to follow init, since setTextSize walks the buttonCodes map that init fills.
        applyAttributes(context, attr);
    } // Keypad2

    /**
     * Reads entry 24 of the ResourceIds.attrIds styled-attribute array as an integer, falling back
     * to 60 when the attribute is not set, and passes it to every button.
     */
    private void applyAttributes(Context context, AttributeSet attr) {
        // Custom attribute for text size
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attr, ResourceIds.attrIds, 0, 0);
        try {
            int textSize = a.getInteger(24, 60);
            setTextSize(textSize);
        }catch (Exception e) {
            Log.e("Alex", "Keypad2:attrib() Exception:  " + e.getMessage());
        } finally {
            // Runs on success and failure alike; the TypedArray must not be used after it is
            // recycled.
            a.recycle();
        } // end catch

    } // applyAttributes

    private final static String TAG = Keypad2.class.getSimpleName();


    private void init(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the buttons children of this view so findViewById can find them.
        layoutInflater.inflate(R.layout.keypad2, this, true);
        // Skipped in the layout editor preview, leaving buttonCodes null.
        if (!isInEditMode()) {
            buttonCodes = new HashMap<>();
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button0), KeyEvent.KEYCODE_0);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button1), KeyEvent.KEYCODE_1);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button2), KeyEvent.KEYCODE_2);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button3), KeyEvent.KEYCODE_3);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button4), KeyEvent.KEYCODE_4);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button5), KeyEvent.KEYCODE_5);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button6), KeyEvent.KEYCODE_6);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button7), KeyEvent.KEYCODE_7);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button8), KeyEvent.KEYCODE_8);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.button9), KeyEvent.KEYCODE_9);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.buttonStar), KeyEvent.KEYCODE_STAR);
            buttonCodes.put((DingalingKeypadButton) findViewById(R.id.buttonPound), KeyEvent.KEYCODE_POUND);
            // Every button shares this view as its click listener; onClick tells them apart
            // through the map.
            for (DingalingKeypadButton b: buttonCodes.keySet()) {
                b.setOnClickListener(this);
            } // end for each

        } // end if
    } // init


    /**
     * Passes the same value to each of the twelve buttons held in the map.
     */
    private void setTextSize(int textSize) {
        for (DingalingKeypadButton b: buttonCodes.keySet()) {
            b.setTextSize(textSize);
        }  // end for
    }  // setTextSize


    public void setupLongClick() {
        // Long press on 0 sends a plus
        DingalingKeypadButton button0 = (DingalingKeypadButton) findViewById(R.id.button0);
        // Returning true consumes the long press, so no ordinary click reporting zero follows it.
        button0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (DalApplication.DEBUG) {
                    String tag = TAG;
                } //end if
                if (listener != null) {
                    listener.onKeyPressed(KeyEvent.KEYCODE_PLUS);
                } // end if

                return true;
            } // onLongClick
        }); // long click listener
    }  // setupLongClick

    @Override
    public void onClick(View v) {
        // Lookup is by the clicked view itself; a view that is not one of the twelve buttons gives
        // null and is ignored, as is any press while no listener is set.
        Integer dtmf = buttonCodes.get(v);
        if (dtmf != null && listener != null) {
            listener.onKeyPressed(dtmf);
        } // end if
    } // onClick


    /**
     * Replaces any earlier listener; passing null silences the keypad.
     */
    public void setKeypadListener(KeypadListener keypadListener) {
        listener = keypadListener;
    } // setKeypadListener

} // class Keypad2
