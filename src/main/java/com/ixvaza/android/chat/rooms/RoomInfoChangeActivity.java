package com.ixvaza.android.chat.rooms;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.ui.CallbackActivity;

import java.util.HashSet;

/**
 * Activity used for editing group information such as chat room name or description.
 * Extra argument "parent_class_name" is used to recover the parent {@link Intent}.
 */
public class RoomInfoChangeActivity extends CallbackActivity {
    private static final String TAG = RoomInfoChangeActivity.class.getSimpleName();

    /**
     * Text input field.
     */
    private EditText inputField;

    /**
     * Displays the number of entered characters and the maximum length.
     */
    private TextView counterView;

    /**
     * Button to confirm group info change.
     */
    private Button submitButton;

    /**
     * Maximum number of characters that can be entered.
     */
    private int maxLength = 0;

    /**
     * Creates {@link Intent} that will be used as this activity parent.
     *
     * @return {@link Intent} for parent activity.
     */
    private Intent createParentIntent() {

        // The caller's class name decides where Up navigation goes. A missing or unknown class
        // falls back to the default parent from the base activity.
        String parentClassName
            = getIntent().getStringExtra("parent_class_name");
        if (DalApplication.DEBUG) {
            String msg = "createParentActivityIntent() - parentClassName: " 
                    + (parentClassName == null ? "non specified" : parentClassName);
        }

        if (parentClassName != null) {
            try {
                // Class.forName loads any class by name; the result is only used as an Intent
                // target.
                return new Intent(this, Class.forName(parentClassName));
            } catch (ClassNotFoundException e) {
                if (DalApplication.DEBUG) {
                    String msg = "createParentActivityIntent() - " + e;
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc} Overrides the way how support parent {@link Intent} is created.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent = createParentIntent();
        if (intent != null) {
            return intent;
        }

        return super.getSupportParentActivityIntent();
    }

    /**
     * {@inheritDoc} Overrides the way how parent {@link Intent} is created.
     */
    @Override
    public Intent getParentActivityIntent() {
        Intent intent = createParentIntent();
        if (intent != null) {
            return intent;
        }

        return super.getParentActivityIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_goup_info_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        inputField = findViewById(R.id.changeGroupInfoField);
        counterView = findViewById(R.id.groupNameCounter);
        // Character counter text watcher
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (DalApplication.DEBUG) {
                    String msg = "TextWatcher - onTextChanged() => s: " + s + ", start: "
                        + start +", before: " + before + ", count: " + count;
                }
                // The counter shows the current length against the limit, for example 12 of 25.
                // While maxLength is still 0 before the extras are read, the limit shows as 0.
                String counterText = String.format(
                        getString(R.string.group_name_counter),
                        s.length(), maxLength);
                counterView.setText(counterText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        inputField.addTextChangedListener(watcher);

        // Setup values from Intent arguments
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String title = extras.getString("activity_title");
            actionBar.setTitle(title);

            String inputString = extras.getString("grpData");

            String hint = extras.getString("hints");

            // A missing "max_length" extra gives 0, and LengthFilter(0) then blocks all input.
            maxLength = extras.getInt("max_length");
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            inputField.setFilters(filterArray);
            // Limits above 25 turn the field into a multi-line box. It starts at one line and
            // grows to at most 10 lines, then scrolls.
            if (maxLength > 25) {
                inputField.setSingleLine(false);
                inputField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                inputField.setLines(1);
                inputField.setMaxLines(10);
                // Show vertical scroll bar
                inputField.setVerticalScrollBarEnabled(true);
                // Scroll bar wont apear without this one
                inputField.setMovementMethod(ScrollingMovementMethod.getInstance());
                inputField.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
            }

            // Set current group name string here
            inputField.setText(inputString);
            // Set hints text
            inputField.setHint(hint);

            // Focus on text field
            inputField.requestFocus();
        }

        // Confirm button
        submitButton = findViewById(R.id.changeGroupInfoButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result contains the user input as "room_info"
                Intent actionResult = new Intent();
                // An empty input is returned as is; the caller decides how to treat an empty
                // value.
                actionResult.putExtra("room_info", inputField.getText().toString());
                // Check if we should restore peer contacts argument
                HashSet selectedPeers = (HashSet) getIntent()
                    .getSerializableExtra("selected_peer_contacts");
                // The selected peer contacts are passed back only if the caller supplied them, so
                // the caller can get that extra back in the result.
                if (selectedPeers != null) {
                    actionResult.putExtra("selected_peer_contacts", selectedPeers);
                }

                setResult(RESULT_OK, actionResult);
                finish();
            }
        });
    }
}
