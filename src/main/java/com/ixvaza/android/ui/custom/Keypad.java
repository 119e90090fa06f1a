/*
 * Builds a twelve-key dial pad from the keypad layout, gives each digit, star and pound image
 * button a state drawable, and reports presses as Android key codes. Construction inflates the
 * layout and, outside the layout editor, fills buttonCodes and registers this view as each
 * button's click listener. onClick then looks the clicked button up in that map and hands its code
 * to the single registered KeypadListener. A long press on zero reports the plus key code, but
 * only after setupLongClick has been called.
 */
package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvaza.android.R;
import com.ixvaza.android.ui.util.UiUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Keypad extends LinearLayout implements View.OnClickListener {

    private KeypadListener listener;
    /**
     * Maps each keypad button to the key code it reports; stays null when the view is built in the
     * layout editor.
     */
    private Map<ImageButton, Integer> buttonCodes;

    public interface KeypadListener {
        public void onKeyPressed(int dtmf);
    } // keypadListener

    public Keypad(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated buttons children of the keypad, so the
        // findViewById calls below can reach them.
        layoutInflater.inflate(R.layout.keypad, this, true);
        // The layout editor preview gets only the inflated layout, with no map, listeners or
        // drawables.
        if (!isInEditMode()) {
            // A LinkedHashMap keeps insertion order, which the loop below relies on: button0 is
            // the first key and gets drawable[0], star is eleventh and gets drawable[10], and
            // pound gets drawable[11].
            buttonCodes = new LinkedHashMap<>();
            buttonCodes.put((ImageButton) findViewById(R.id.button0), KeyEvent.KEYCODE_0);
            buttonCodes.put((ImageButton) findViewById(R.id.button1), KeyEvent.KEYCODE_1);
            buttonCodes.put((ImageButton) findViewById(R.id.button2), KeyEvent.KEYCODE_2);
            buttonCodes.put((ImageButton) findViewById(R.id.button3), KeyEvent.KEYCODE_3);
            buttonCodes.put((ImageButton) findViewById(R.id.button4), KeyEvent.KEYCODE_4);
            buttonCodes.put((ImageButton) findViewById(R.id.button5), KeyEvent.KEYCODE_5);
            buttonCodes.put((ImageButton) findViewById(R.id.button6), KeyEvent.KEYCODE_6);
            buttonCodes.put((ImageButton) findViewById(R.id.button7), KeyEvent.KEYCODE_7);
            buttonCodes.put((ImageButton) findViewById(R.id.button8), KeyEvent.KEYCODE_8);
            buttonCodes.put((ImageButton) findViewById(R.id.button9), KeyEvent.KEYCODE_9);
            buttonCodes.put((ImageButton) findViewById(R.id.buttonStar), KeyEvent.KEYCODE_STAR);
            buttonCodes.put((ImageButton) findViewById(R.id.buttonPound), KeyEvent.KEYCODE_POUND);
            
            int dullColor = androidx.core.content.ContextCompat.getColor(context, R.color.dal_dark_main);
            // Must list the images in the same order the buttons are put into the map; reordering
            // either list would put the wrong image on a button.
            int drawable[] = new int[]{
                    R.drawable.dial_num_0_blk,
                    R.drawable.dial_num_1_no_vm_blk,
                    R.drawable.dial_num_2_blk,
                    R.drawable.dial_num_3_blk,
                    R.drawable.dial_num_4_blk,
                    R.drawable.dial_num_5_blk,
                    R.drawable.dial_num_6_blk,
                    R.drawable.dial_num_7_blk,
                    R.drawable.dial_num_8_blk,
                    R.drawable.dial_num_9_blk,
                    R.drawable.dial_num_star_blk,
                    R.drawable.dial_num_pound_blk
            };
            // Position counter into drawable, advanced once per button in map order.
            int i = 0;
            for (ImageButton b: buttonCodes.keySet()) {
                b.setOnClickListener(this);
                b.setImageDrawable(UiUtils.createStateDrawable(context, drawable[i], dullColor, Color.WHITE));
                i++;
            } // end for each

        } // end if
    } // init

    public void setupLongClick() {
        // Long press on 0 sends a plus
        ImageButton button0 = (ImageButton) findViewById(R.id.button0);
        // Returning true consumes the long press, so Android does not also fire the normal click
        // that would report zero.
        button0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onKeyPressed(KeyEvent.KEYCODE_PLUS);
                } // end if
                return true;
            } // onLongClick
        }); // long click listener
    }  // setupLongClick

    @Override
    public void onClick(View v) {
        // Lookup is by the clicked view itself; a view that is not one of the twelve buttons
        // yields null and is ignored, as is any press while no listener is set.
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

} // class Keypad
