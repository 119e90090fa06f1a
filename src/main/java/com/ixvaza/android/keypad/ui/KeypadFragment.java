/*
 * Runs a phone dialer screen that turns keypad presses into a number, shows the rate for it and
 * hands calls to the hosting activity. Each text change strips separators to get an effective
 * number, picks the country flag from the code typed after '+', and switches grouping on or off.
 * Once the number is longer than five characters it asks a NumberLookup for the rate. Results come
 * back through onLookupFinished(), which may rewrite the text with the returned formatting, shows
 * the rate line, keeps the latest result in rateCache and places any call that was waiting for
 * that lookup. A CallOptionsPanel, opened by the shimmer button or by a long press on the call
 * button, changes how calls are placed, and numbers that start with "+0000" run debug commands
 * instead of rate lookups.
 */
package com.ixvaza.android.keypad.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.MucLightUtils;
import com.ixvaza.android.chat.rooms.ChatRoomManager;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.contacts.DeviceContactsManager;
import com.ixvaza.android.credits.ui.EarnCreditsActivity;
import com.ixvaza.android.credits.ui.EarnCreditsVer2Activity;
import com.ixvaza.android.credits.ui.EarnCreditsVer3Activity;
import com.ixvaza.android.feedback.FeedbackTicker;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.CallRateSet;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.rates.NumberLookup;
import com.ixvaza.android.settings.SettingsPreferences;
import com.ixvaza.android.ui.DalMainActivity;
import com.ixvaza.android.ui.RegionCodesActivity;
import com.ixvaza.android.ui.custom.Keypad2;
import com.ixvaza.android.ui.custom.ShimmerView;
import com.ixvaza.android.ui.util.CustomMsgDialogFragment;
import com.ixvaza.android.ui.util.UiUtils;
import com.ixvaza.android.util.AdHelper;
import com.ixvaza.android.util.AudioTuning;
import com.ixvaza.android.util.CallDeviceManager;
import com.ixvaza.android.util.CountryCodeCache;
import com.ixvaza.android.util.DeviceUtils;
import com.ixvaza.android.util.GeneralUtil;
import com.ixvaza.android.util.OnCallListener;
import com.ixvaza.android.util.PhoneNumberTextWatcher;
import com.ixvaza.android.util.PhoneNumbers;
import com.ixvaza.android.util.StorageUtil;
import com.ixvaza.android.xmpp.XmppManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.jivesoftware.smack.packet.Presence;

/**
 * Acts as its own listener for keypad keys, delete, call, shimmer and region clicks, text edits on
 * the number field and rate lookup results. The hosting activity has to implement OnCallListener,
 * or onAttach() throws.
 */
public class KeypadFragment extends Fragment
   implements View.OnTouchListener,
              View.OnClickListener,
              View.OnLongClickListener,
              Keypad2.KeypadListener,
              TextWatcher,
              NumberLookup.LookupListener {
    /* Attributes */

    public static final String TAG = KeypadFragment.class.getSimpleName();

    /**
     * Labels for the call button shared by every instance. The defaults set in onAttach() are
     * index 0 for SMS callback, 1 for internet callback and 2 for a plain call.
     */
    private static String[] buttonLabels = null;
    /**
     * regionCode holds the first value from PhoneNumbers.determineE164AndCc(), which is the code
     * written after '+'. countryCode holds the second value, which is used to build flag drawable
     * names such as "<countryCode>_h".
     */
    private String regionCode = "";
    private String countryCode = "";
    /**
     * True while onActivityResult() rewrites the prefix, so the text changes it causes don't
     * replace the region the user just picked.
     */
    private boolean regionUpdating = false;

    private OnCallListener  callListener;  // activity that hosts fragment needs to implement

    private EditText       phoneText;
    /**
     * The last number seen with separators removed. It starts as null, so the first text change
     * always counts as a change.
     */
    private String         effectiveNumber;
    /**
     * Created on first need in onPhoneTextChanged() and kept across view recreation, so it may
     * still deliver results after the view is rebuilt.
     */
    private NumberLookup   rateLookup;
    private ImageView      regionSelectView;
    private RelativeLayout rateLayout;
    private ImageView      countryFlagView;
    private TextView       rateInfoView;

    /**
     * After onLookupFinished() runs it holds at most one entry: the most recent lookup result,
     * keyed by its number, whether or not that lookup succeeded.
     */
    private Map<String, DalWebQuery.QueryResult> rateCache;
    /**
     * The number of a call held in dialNumber() until its rate arrives. It is cleared when the
     * dialog is cancelled, in onStop(), or once the call is placed.
     */
    private String pendingNumber;
    private ProgressDialog lookupDialog;
    /**
     * Set only while the '+' key empties the field, so that updateFormattingState() turns grouping
     * off for the empty text instead of on.
     */
    private boolean clearing;
    private PhoneNumberTextWatcher  phoneFormatter;

    private ShimmerView shimmerView;
    /**
     * Set by a long press on the call button and read by onTouch(); it is cleared again on
     * ACTION_UP.
     */
    private boolean     dragging = false;

    /**
     * May be null or dismissed at any time; each user of it creates a fresh panel in either case
     * before calling it.
     */
    private CallOptionsPanel shimmerController = null;
    // Set while the help overlay on the call options covers the screen, with the panel open behind it.
    private boolean optionsOverlayShown = false;
    private ViewGroup shimmerButton;
    private ViewGroup callButton;
    private AdView adView;

    /* Methods */

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState)
    {
        // Start time used only for the debug timing message at the end.
        long startTime = System.currentTimeMillis();
        // Without a container there is nothing to attach the view to, so no view is created and
        // none of the fields below are set.
        if (container == null) {
            return null;
        }

        // Tells the main activity which tagged fragment now has a view; other hosts are not told.
        if (getActivity() instanceof DalMainActivity) {
            ((DalMainActivity) getActivity()).onFragmentViewCreated(getTag());
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.keypad_fragment, container, false);

        // In landscape the inflated layout is returned without any setup. Later code that uses
        // these fields, such as onResume(), also returns early in landscape.
        if (getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {

            return root;
        }

        // The lookup outlives the view; onDestroyView() detaches its listener, so it has to be attached again
        // here.
        if (rateLookup != null) {
            rateLookup.setListener(this);
        }

        rateLayout       = (RelativeLayout) root.findViewById(R.id.rateLayout);
        countryFlagView  = (ImageView)      root.findViewById(R.id.countryFlagImageView);
        rateInfoView     = (TextView)       root.findViewById(R.id.rateInfoTextView);

        phoneText = (EditText) root.findViewById(R.id.phoneText);
        // With no input type no soft keyboard opens; text reaches the field only through the
        // on-screen keypad and code.
        phoneText.setInputType(InputType.TYPE_NULL);
        // The fragment watches the text itself and also adds the PhoneNumberTextWatcher, which
        // onPhoneTextChanged() switches on and off.
        phoneText.addTextChangedListener(this);
        phoneFormatter = new PhoneNumberTextWatcher(phoneText);
        phoneText.addTextChangedListener(phoneFormatter);
        clearing = false;
        // The field can't take focus from touch, so the cursor is placed by code with
        // setSelection().
        phoneText.setFocusable(false);

        ImageButton deleteButton = (ImageButton) root.findViewById(R.id.deleteButton);
        // A click deletes one character (two if the last one is a separator); a long press clears
        // the whole number.
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);

        Keypad2 keypad = (Keypad2) root.findViewById(R.id.keypad);
        keypad.setKeypadListener(this);
        keypad.setupLongClick();

        regionSelectView = (ImageView) root.findViewById(R.id.regionSelectImageView);
        // Tapping the flag opens RegionCodesActivity; the chosen region comes back in
        // onActivityResult().
        if (regionSelectView != null) {
            regionSelectView.setOnClickListener(this);
        }

        callButton = root.findViewById(R.id.callButton);
        ImageView callImageView  = (ImageView) root.findViewById(R.id.callImageView);
        // Index 2 is the plain call label in the default labels set in onAttach(). The call button's
        // icon and text follow whatever label sits there.
        callImageView.setImageDrawable(getCallButtonIcon(getButtonLabel(2)));
        TextView callTextView    = (TextView)  root.findViewById(R.id.callTextView);
        callTextView.setText(getButtonLabel(2));
        // The text label is made visible only when the label differs from the plain call text.
        // With the default labels, index 2 is the plain call text, so the layout's own visibility
        // is kept.
        if (!callTextView.getText().equals(getResources().getString(R.string.call_button_text))) {
            callTextView.setVisibility(View.VISIBLE);
        }

        shimmerView = root.findViewById(R.id.slide);
        // The arrow starts in its closed state with shimmering stopped, which matches a closed
        // panel.
        showArrowIndicator((ImageView) root.findViewById(R.id.shimmering_arrow_view));

        shimmerButton = root.findViewById(R.id.shimmerButton);
        // The call button's listeners are set in onResume() instead, so they are restored each
        // time the fragment comes back.
        shimmerButton.setOnClickListener(this);

        // Setting empty text runs onTextChanged() once: the effective number goes from null to "",
        // no region is inferred, grouping is set from the account, and the rate line is hidden.
        phoneText.setText("");

        // When ads are not ready yet, a single retry runs 1000 ms later. It gives up if the
        // fragment has by then lost its activity or is detached or removing, and it is not
        // rescheduled.
        if (AdHelper.mobileAdsInitialized) {
            loadAd(getActivity(), root);
        }
        else {
            // Ads are not initialized yet; retry later if the fragment is still attached
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DalApplication.DEBUG) {
                        String message = "onCreate() postDelayed" +
                                " - KeypadFragment.this.isAdded(): " + KeypadFragment.this.isAdded();
                    }

                    if (DalApplication.DEBUG) {
                        String message = "onCreate() postDelayed" +
                                " - KeypadFragment.this.isResumed(): " + KeypadFragment.this.isResumed();
                    }

                    if (DalApplication.DEBUG) {
                        String message = "onCreate() postDelayed" +
                                " - KeypadFragment.this.isRemoving(): " + KeypadFragment.this.isRemoving();
                    }

                    if (DalApplication.DEBUG) {
                        String message = "onCreate() postDelayed" +
                                " - KeypadFragment.this.isDetached(): " + KeypadFragment.this.isDetached();
                    }

                    if (DalApplication.DEBUG) {
                        String message = "onCreate() postDelayed" +
                                " - getActivity(): " + KeypadFragment.this.getActivity();
                    }

                    if (KeypadFragment.this.getActivity() == null ||
                        KeypadFragment.this.isDetached() || KeypadFragment.this.isRemoving()) {

                        return;
                    }

                    loadAd(getActivity(), root);
                }
            }, 1000);
        }

        if (DalApplication.DEBUG) {
            long endTime = System.currentTimeMillis();
            String message = "KeypadFragment onCreateView() time: " + (endTime - startTime);
        }

        return root;   
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate() rather than onCreateView(), so cached rates survive a view rebuild
        // and exist before any lookup callback arrives.
        rateCache = new HashMap<String, DalWebQuery.QueryResult>();
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (DalApplication.DEBUG) {
            String message = "Keypad clicked - keyCode: " + keyCode;
        }

        // '+' replaces whatever was typed. Clearing with clearing set keeps grouping off for the
        // empty text, and the '+' itself is then typed below by the key event.
        if (keyCode == KeyEvent.KEYCODE_PLUS) {   // '+' starts a new number
            clearing = true;
            phoneText.setText("");
            clearing = false;
            // Made visible after setText(""), because the text change on the empty field hides the
            // flag (the empty text doesn't start with '+').
            regionSelectView.setVisibility(View.VISIBLE);
        }
     
        // The key goes through the EditText's own key handling rather than being inserted as text,
        // so the text watchers run as for a typed key.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // The limit counts the characters shown, separators included, so grouping reduces how many
        // digits fit; keys beyond 30 characters are ignored.
        if (phoneText.getText().length() < 30) {
            if (DalApplication.DEBUG) {
                String message = "Before onKeyDown() called - keyCode: " + keyCode;
            }

           phoneText.onKeyDown(keyCode, event);

            if (DalApplication.DEBUG) {
                String message = "After onKeyDown() called - keyCode: " + keyCode;
            }
       }
    }

    /**
     * Returns false for any index past the end. For example, "+44 20" gives true at index 3 and
     * false at index 6.
     */
    private boolean isSeparatorAt(int index) {
        if (phoneText.length() > index) {
            String target = phoneText.getText().subSequence(index, index+1).toString();
            if (target.equals(" ") || target.equals("-")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onPhoneTextChanged();

        // condense the text when it no longer fits the field
        int width = phoneText.getWidth();
        // Shrinks the text horizontally once it is wider than the field plus five characters'
        // worth. For example, text size 40 px, width 600 and 25 characters give 1000 against 800,
        // so the scale is 0.8. A width of 0 (not yet laid out) keeps the scale at 1.
        int textLength = phoneText.getText().length();
        float regularSize = phoneText.getTextSize() * textLength;
        float condensedSize = phoneText.getWidth() + (phoneText.getTextSize() * 5f);
        if (regularSize > condensedSize && width != 0) {
            phoneText.setTextScaleX(condensedSize/regularSize);
        }
        else {
            phoneText.setTextScaleX(1f);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Returns the part after the first separator, or the number unchanged if there is none
    private String stripCountryPrefix(String originalNumber) {
        // Returns null for null input. Every match of PHONE_STRIP_PATTERN becomes a space before
        // the first space is searched for, so any separator it matches counts as the cut point.
        if (originalNumber != null) {
            String result = DalSessionManager.PHONE_STRIP_PATTERN.matcher(originalNumber).replaceAll(" ");

            int index = result.indexOf(" ");
            if (index != -1) {
                return result.substring(index + 1);
            }
        }

        return originalNumber;
    }

    // Infers the region from the country code typed after '+'
    private void updateRegionFromNumber(String number) {
        // Only numbers that start with '+' carry a country code; local numbers leave the region
        // and flag as they are.
        if (number.startsWith("+")) {
            // A lone "+" resets the region and shows the placeholder flag, ready for a new code.
            if (number.length() <= 1) {
                this.regionCode = "";
                this.countryCode = "";
                setFlagImage(R.drawable.select_country_flag);
                return;
            }

            // The lookup is skipped while the number still starts with the known code. For
            // example, with regionCode "44" the number "+44207" keeps its region, but "+33" is
            // looked up again.
            if (regionCode.length() ==0 || !number.startsWith("+" + regionCode)) {
                Pair<String, String> cc = PhoneNumbers.determineE164AndCc(getActivity(), number.substring(1));

                if (cc != null) {
                    if (DalApplication.DEBUG) {
                        String message = Thread.currentThread() + " Implicit region selection";
                    }

                    this.regionCode = cc.first;
                    this.countryCode = cc.second;

                    // getIdentifier() returns 0 when no drawable "<code>_h" exists, and then the
                    // current flag image stays.
                    int resourceId = getResources().getIdentifier(cc.second + "_h",
                            "drawable", getActivity().getPackageName());

                    if (resourceId != 0) {
                        setFlagImage(resourceId);
                    }

                    // Inserts a space right after "+code" in the displayed text. For example,
                    // "+4420" with code "44" becomes "+44 20" at index 3. When the text ends right
                    // after the code, as in "+44", the space is appended. The edit runs the text
                    // watchers again.
                    int stripLen = cc.first.length();
                    if (!isSeparatorAt(stripLen+1)) {
                        phoneText.getText().replace(stripLen + 1, stripLen + 1, " ");
                    }
                }
                else {
                    this.regionCode = "";
                    this.countryCode = "";
                    setFlagImage(R.drawable.select_country_flag);
                }
            }
        }
    }

    // Formatting is on for "+1" numbers, and for local numbers when the account's mobile number is NANP
    private void updateFormattingState(String effectiveNumber) {
        // Local numbers get grouping only when the account's mobile number is in a NANP country
        // and the field isn't being cleared. Without an account the current grouping state stays
        // as it is.
        if (!effectiveNumber.startsWith("+")) {
            DalAccount account = DalSessionManager.getInstance(getActivity()).getAccount();
            if (account != null) {
                if (CountryCodeCache.getInstance(getActivity()).isNanpCountry(account.getCustomerMobile())) {
                    if (!clearing) {
                        phoneFormatter.setFormattingEnabled(true);
                        return;
                    }
                }

                phoneFormatter.setFormattingEnabled(false);
            }

            return;
        }

        // Numbers that start with "+1" are grouped; any other '+' number, such as "+44", is left
        // ungrouped.
        if (effectiveNumber.startsWith("+1")) {
            phoneFormatter.setFormattingEnabled(true);
            return;
        }

        phoneFormatter.setFormattingEnabled(false);
    }

    private void onPhoneTextChanged() {
        // The null check never fails, because toString() returns a string.
        String phoneTextString = phoneText.getText().toString();

        if (phoneTextString != null) {
            // The flag is hidden as soon as the text doesn't start with '+', which includes empty
            // text.
            if (regionSelectView.getVisibility() == View.VISIBLE && !phoneTextString.startsWith("+")) {
                regionSelectView.setVisibility(View.GONE);  // remove flag, once user enters 1st digit
            }

            Matcher numberCleanup = DalSessionManager.PHONE_STRIP_PATTERN.matcher(phoneTextString);
            // The effective number is the displayed text with every match of PHONE_STRIP_PATTERN
            // removed. Rate lookups, the cache and dialing all use it.
            String newEffectiveNumber = numberCleanup.replaceAll("");

            // Runs before the check below, so the separator stripping sees the grouping state
            // chosen for this very number.
            updateFormattingState(newEffectiveNumber);

            // Rewriting the text here calls onPhoneTextChanged() again with the same effective
            // number, so that inner call does no lookup of its own.
            if (!phoneFormatter.isFormattingEnabled() &&
                  (phoneTextString.contains("x") ||
                   phoneTextString.contains("(") ||
                   phoneTextString.contains(")") ||
                   phoneTextString.contains("-")) ) {

                // Strip separators while formatting is off.
                // Triggers another call to onPhoneTextChanged().
                phoneText.setText(newEffectiveNumber);
                phoneText.setSelection(phoneText.length());
            }

            // Edits that only add or remove separators leave the effective number unchanged, so
            // they don't cause another region inference or lookup.
            if (!newEffectiveNumber.equals(effectiveNumber)) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " " + newEffectiveNumber + " effective number change";
                }

                effectiveNumber = newEffectiveNumber;

                // Skipped while onActivityResult() is inserting a picked region, which would
                // otherwise be overwritten by the inferred one.
                if (!regionUpdating) {

                   updateRegionFromNumber(effectiveNumber);   // apply rules for inferring region from country code entered
                }

                // The rate line stays hidden until showRateInfo() gets a result that matches the
                // current digits.
                rateLayout.setVisibility(View.INVISIBLE);

                // The length counts the '+', so "+00009" (six characters) is long enough, while
                // five characters or fewer start neither a debug command nor a lookup.
                if (newEffectiveNumber.length() > 5) {
                    handleDebugCommand(newEffectiveNumber);  // activate debug commands as needed

                    if (rateLookup == null) {
                        rateLookup = new NumberLookup(this, getActivity());
                    }
                    rateLookup.lookup(newEffectiveNumber);
                }
            }
            else {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " " + newEffectiveNumber + " no effective number change";
                }
            }
        }
    }

    /**
     * mexCodeWarned is false for a tap on the call button and true from dialCurrentNumber(); only
     * false lets the Mexican code dialog interrupt the call.
     */
    private void dialNumber(boolean mexCodeWarned) {
        String phoneTextString = phoneText.getText().toString();

        if (phoneTextString != null) {
            if (DalApplication.DEBUG) {
                String message = "phoneText:" + phoneTextString;
            }

            Matcher phoneTextMatcher = DalSessionManager.PHONE_STRIP_PATTERN.matcher(phoneTextString);
            String phoneNumber = phoneTextMatcher.replaceAll("");
            if (DalApplication.DEBUG) {
                String message = "strippedPhoneText:" + phoneNumber;
            }

            // An empty number does nothing, with no error reported.
            if (!phoneNumber.equals("")) {
                // Numbers of five characters or fewer (the '+' included) are reported as too short
                // through onCallFailed().
                if (phoneNumber.length() > 5) {

                    // The dialog stops this attempt; nothing is held pending, so the call is
                    // placed only if dialNumber() runs again.
                    if (!mexCodeWarned && PhoneNumbers.shouldShowMexicanCodeError(getContext(), phoneNumber)) {
                        CustomMsgDialogFragment.newInstance(
                                CustomMsgDialogFragment.ConfirmationType.MEXICAN_NUMBER_CONFIRM_DIALOG,
                                R.string.mexican_code_error_msg,
                                getString(R.string.proceed),
                                getString(R.string.cancel),
                                getString(R.string.dont_show_again))
                                .show(getActivity().getSupportFragmentManager(), "custom_msg_dialog_fragment");

                        return;
                    }

                    // Without a cached rate, the call is held: pendingNumber is set and the
                    // progress dialog waits for onLookupFinished().
                    if (NetworkStateMonitor.isNetworkAvailable(getContext())) {

                        // The cache holds only the latest lookup, so a cached result exists for
                        // this number only if it was the last one looked up. Its result is passed
                        // on whatever its response was.
                        DalWebQuery.QueryResult rateResult = rateCache.get(phoneNumber);
                        // No lookup is started here; the one started when the digits were typed is
                        // expected to complete and hand the call over in onLookupFinished().
                        if (rateResult != null) {
                            callListener.onCallRequested(getCallType(), null, phoneNumber, rateResult);
                        }
                        else {
                            // wait for the rate lookup; onLookupFinished() places the call
                            String completingString = getString(R.string.completing_rate_lookup_msg);

                            lookupDialog = new ProgressDialog(getActivity());
                            lookupDialog.setMessage(completingString);
                            lookupDialog.setIndeterminate(true);
                            // Cancelling the dialog clears pendingNumber, so the lookup result
                            // that arrives later no longer places the call.
                            lookupDialog.setCancelable(true);
                            lookupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingNumber = null;
                                }
                            });

                            lookupDialog.show();

                            // Set after show(), on the UI thread, the same thread that delivers
                            // onLookupFinished().
                            pendingNumber = phoneNumber;
                        }
                    }
                    else {
                        // Without a network only an SMS callback can be requested, with no rate;
                        // every other call type fails with a no-network message.
                        OnCallListener.PstnCallType callType = getCallType();
                        // SMS callbacks can still be requested without a network connection
                        if (callType == OnCallListener.PstnCallType.SMS_CALLBACK) {
                            callListener.onCallRequested(callType, null, phoneNumber, null);
                        }
                        else {
                            callListener.onCallFailed(R.string.no_network_available_msg);
                        }
                    }

                }
                else {
                    callListener.onCallFailed(R.string.number_too_short_msg);
                }
            }
        }
    }

    /**
     * Each command resets the text to a shorter "+0000…" prefix, so typing the last digit again
     * repeats it. The reset is itself a text change and runs onPhoneTextChanged() again with a
     * number that matches no command.
     */
    private void handleDebugCommand(String phoneNumber) {
        if (!phoneNumber.startsWith("+0000")) {
            return;  // debug commands all start with +0000
        }
        // Ends the current call through the listener. The reset to "+0000" is five characters, so
        // it starts no lookup.
        if (phoneNumber.equals("+00009")) {
            callListener.onCallEnded();
            phoneText.setText("+0000");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00001111")) {
            // Opens settings with true as the second argument and resets the text to "+0000111".
            SettingsPreferences.openSettingsActivity(getActivity(), true);
            phoneText.setText("+0000111");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00001112")) {
            StorageUtil.backupChatDatabase(getActivity());
            phoneText.setText("+0000111");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00001113")) {
            StorageUtil.importChatDatabase(getActivity());
            phoneText.setText("+0000111");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00001114")) {
            StorageUtil.restoreMissingThumbnails(getActivity());
            phoneText.setText("+0000111");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00001115")) {
            StorageUtil.logStorageUsage(getActivity());
            phoneText.setText("+0000111");
            phoneText.setSelection(phoneText.length());

            Toast.makeText(getActivity(), "See logs for app file list.",
                    Toast.LENGTH_LONG).show();

            DeviceUtils.logNetworkOperators(getContext());
        }
        else if (phoneNumber.equals("+00001116")) {
            SettingsPreferences.openAppSettings(getActivity());
            phoneText.setText("+0000111");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00001117")) {
            SettingsPreferences.openNotificationPolicySettings(getActivity());
            phoneText.setText("+0000111");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00001118")) {
            CallDeviceManager.enableDndTotalSilence(getActivity());
            phoneText.setText("+0000111");
            phoneText.setSelection(phoneText.length());
        }
        else  if (phoneNumber.equals("+00001120")) {
            // Removes every key from the default shared preferences; the "dal_prefs" file is not
            // touched.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            sharedPreferences.edit().clear().apply();

            Toast.makeText(getActivity(), "Default preferences have been removed.",
                    Toast.LENGTH_LONG).show();

            phoneText.setText("+0000112");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00001121")) {
            phoneText.setText("+0000112");
            phoneText.setSelection(phoneText.length());

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (DalApplication.DEBUG) {
                String message = "Current contents of default shared preferences: " +
                        GeneralUtil.mapToString(sharedPreferences.getAll());
            }
        }
        else if (phoneNumber.equals("+00002222")) {
            // Flips the static AdHelper flag, and the toast reports the new state. A banner
            // already shown is left in place.
            AdHelper.bannerDisabled = !AdHelper.bannerDisabled;

            Toast.makeText(getActivity(), "Future AdView creation " +
                        (AdHelper.bannerDisabled ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();

            phoneText.setText("+0000222");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00002223")) {
            AdHelper.interstitialDisabled = !AdHelper.interstitialDisabled;

            Toast.makeText(getActivity(), "Future interstitial ad creation " +
                    (AdHelper.interstitialDisabled ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();

            phoneText.setText("+0000222");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00002224")) {
            AdHelper.personalizedAdsDisabled = !AdHelper.personalizedAdsDisabled;

            Toast.makeText(getActivity(), "Future native ad creation " +
                    (AdHelper.personalizedAdsDisabled ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();

            phoneText.setText("+0000222");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00002225")) {
            Intent earnCreditsIntent = new Intent(getActivity(), EarnCreditsActivity.class);
            startActivity(earnCreditsIntent);

            phoneText.setText("+0000222");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00002226")) {
            Intent earnCreditsIntent = new Intent(getActivity(), EarnCreditsVer2Activity.class);
            startActivity(earnCreditsIntent);

            phoneText.setText("+0000222");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00002227")) {
            Intent earnCreditsIntent = new Intent(getActivity(), EarnCreditsVer3Activity.class);
            startActivity(earnCreditsIntent);

            phoneText.setText("+0000222");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00003479")) {
            // Connection management commands:
            XmppManager.getInstance(getActivity()).asyncDisconnect();

            Toast.makeText(getActivity(), "Closing the connection to the XMPP server.",
                    Toast.LENGTH_LONG).show();

            phoneText.setText("+000034");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00003480")) {
            // Connection management commands:
            DalAccount account = DalSessionManager.getInstance(getActivity()).getAccount();
            XmppManager.getInstance(getActivity()).connect(account, false);

            phoneText.setText("+000034");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00003481")) {
            // Connection management commands:
            DalAccount account = DalSessionManager.getInstance(getActivity()).getAccount();
            XmppManager.getInstance(getActivity()).connect(account, true);

            phoneText.setText("+000034");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00003482")) {
            // Sends an available presence with the available mode through XmppManager.
            Presence sentPresence = new Presence(Presence.Type.available);
            sentPresence.setMode(Presence.Mode.available);

            XmppManager.getInstance(getActivity()).asyncSendPresence(sentPresence, false);

            phoneText.setText("+000034");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00003483")) {
            // Connection management commands:
            XmppManager.getInstance(getActivity()).asyncTest();

            Toast.makeText(getActivity(), "Wait at least one minute.",
                    Toast.LENGTH_LONG).show();

            phoneText.setText("+000034");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00003484")) {
            // Connection management commands:
            Toast.makeText(getActivity(), "Clearing roster...", Toast.LENGTH_LONG).show();
            phoneText.setText("+000034");
            phoneText.setSelection(phoneText.length());

            XmppManager.getInstance(getActivity()).clearRoster();
        }
        else if (phoneNumber.equals("+00003500")) {
            // Feedback commands:
            FeedbackTicker.armFeedbackPrompt(getActivity());

            Toast.makeText(getActivity(), "Feedback prompting re-enabled and " +
                            "ticker value set to 1 below threshold.", Toast.LENGTH_LONG).show();

            phoneText.setText("+0000350");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.equals("+00003599")) {
            // Audio source management commands:
            Toast.makeText(getActivity(), "Current microphone source is " +
                            AudioTuning.getAudioSourceName(), Toast.LENGTH_LONG).show();
            phoneText.setText("+00003");
            phoneText.setSelection(phoneText.length());
        }
        else if (phoneNumber.startsWith("+0000360")) {
            // Audio source management commands:
            String sourceIdString = phoneNumber.substring(8);
            // The eight characters "+0000360" are followed by the source id; for example,
            // "+00003607" sets source 7. Integer.valueOf() throws NumberFormatException if that
            // remainder is not a decimal integer, and nothing happens when no digits follow.
            if (sourceIdString.length() > 0) {
                int sourceId = Integer.valueOf(sourceIdString);
                String previousAudioSourceString = AudioTuning.getAudioSourceName();

                AudioTuning.setAudioSource(sourceId);
                Toast.makeText(getActivity(), "Microphone source was " + previousAudioSourceString +
                        ". Changed to " + AudioTuning.getAudioSourceName() + ".",
                        Toast.LENGTH_LONG).show();

                phoneText.setText("+000036");
                phoneText.setSelection(phoneText.length());
            }
        }
        else if (phoneNumber.equals("+00003700")) {
            phoneText.setText("+000037");
            phoneText.setSelection(phoneText.length());

            // Reads the private "dal_prefs" file; its contents are put into a message only in
            // debug builds.
            SharedPreferences dalPreferences = getActivity().
                    getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);
            if (DalApplication.DEBUG) {
                String message = "Current contents of dal_prefs preferences: " +
                        GeneralUtil.mapToString(dalPreferences.getAll());
            }
        }
        else if (phoneNumber.equals("+00003701")) {
            Toast.makeText(getActivity(), "Setting preference SHOW_APP_INFO_KEY to 1 to get " +
                    "TourActivity (must create LoginOptionsActivity).", Toast.LENGTH_LONG).show();

            phoneText.setText("+000037");
            phoneText.setSelection(phoneText.length());

            // SHOW_APP_INFO_KEY IDs:
            // 1: applies to tour/preview activity
            // 2: applies to WhatsNewActivity (which doesn't exist yet)
            SharedPreferences dalPreferences = getActivity().
                    getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);

            // Stored with apply(), so the value is written in the background after the in-memory
            // change.
            SharedPreferences.Editor editor = dalPreferences.edit();
            editor.putInt("show_app_info_key", 1);
            editor.apply();
        }
        else if (phoneNumber.equals("+00003702")) {
            Toast.makeText(getActivity(), "Setting preference SHOW_APP_INFO_KEY to 2 to get " +
                    "WhatsNewActivity (doesn't exist yet) (must recreate DalMainActivity).",
                    Toast.LENGTH_LONG).show();

            phoneText.setText("+000037");
            phoneText.setSelection(phoneText.length());

            // SHOW_APP_INFO_KEY IDs:
            // 1: applies to tour/preview activity
            // 2: applies to WhatsNewActivity (which doesn't exist yet)
            SharedPreferences dalPreferences = getActivity().
                    getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = dalPreferences.edit();
            editor.putInt("show_app_info_key", 2);
            editor.apply();
        }
        else if (phoneNumber.equals("+00003703")) {
            Toast.makeText(getActivity(), "Setting preference " +
                    "CALL_OPTIONS_OVERLAY_DISABLED_KEY to false.", Toast.LENGTH_LONG).show();

            phoneText.setText("+000037");
            phoneText.setSelection(phoneText.length());

            SharedPreferences dalPreferences = getActivity().
                    getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = dalPreferences.edit();
            editor.putBoolean("call_options_overlay_disabled_key", false);
            editor.apply();
        }
        else if (phoneNumber.equals("+00003704")) {
            Toast.makeText(getActivity(), "Setting preference MEXICAN_CODE_ERROR_DIALOG_DISABLED_KEY " +
                    "to false.", Toast.LENGTH_LONG).show();

            phoneText.setText("+000037");
            phoneText.setSelection(phoneText.length());

            SharedPreferences dalPreferences = getActivity().
                    getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = dalPreferences.edit();
            editor.putBoolean("mexican_code_error_dialog_disabled_key", false);
            editor.apply();
        }
        else if (phoneNumber.equals("+00004000")) {
            Toast.makeText(getActivity(), "Retrieving and logging MAM archive for current user.",
                    Toast.LENGTH_LONG).show();

            phoneText.setText("+000040");
            phoneText.setSelection(phoneText.length());

            // Runs on a new thread, and getActivity() is read on that thread when it starts.
            new Thread(new Runnable() {
                @Override
                public void run () {
                    MucLightUtils.getMamArchiveForCurrentUser(getActivity());
                }
            }).start();
        }
        else if (phoneNumber.equals("+00004001")) {
            Toast.makeText(getActivity(), "Retrieving room information for all currently occupied" +
                    " rooms. Updating rooms manager with any changes.",
                    Toast.LENGTH_LONG).show();

            phoneText.setText("+000040");
            phoneText.setSelection(phoneText.length());

            new Thread(new Runnable() {
                @Override
                public void run () {
                    ChatRoomManager.getInstance(getActivity()).retrieveRemoteRoomsInfoAndSave(true);
                }
            }).start();
        }
        else if (phoneNumber.equals("+00004002")) {
            Toast.makeText(getActivity(), "Leaving all currently occupied rooms.",
                    Toast.LENGTH_LONG).show();

            phoneText.setText("+000040");
            phoneText.setSelection(phoneText.length());

            new Thread(new Runnable() {
                @Override
                public void run () {
                    ChatRoomManager.getInstance(getActivity()).removeCurrentUserFromRooms();
                }
            }).start();
        }
    }

    /**
     * Places a call for the shown number without the Mexican code check, following the same
     * network, cache and pending-lookup rules as a tap on the call button.
     */
    public void dialCurrentNumber() {
        dialNumber(true);
    }

    // the call type follows the label shown on the call button
    private OnCallListener.PstnCallType getCallType() {
        // With no view or no label view, callText stays null, matches neither callback text, and
        // the result is a plain dialed call.
        String callText = null;
        if (getView() != null) {
            TextView callTextView    = (TextView)  getView().findViewById(R.id.callTextView);
            if (callTextView != null) {
                callText = callTextView.getText().toString();
            }
        }

        boolean smsText = getString(R.string.sms_callback_button_text).equals(callText);
        boolean internetText = getString(R.string.internet_callback_button_text).equals(callText);

        if (smsText) {
            return  OnCallListener.PstnCallType.SMS_CALLBACK;
        }
        else if (internetText) {
            return OnCallListener.PstnCallType.INTERNET_CALLBACK;
        }
        else {
            return OnCallListener.PstnCallType.DIALED_CALL;
        }
    }

    /**
     * No bounds check; index 2 is read for the call button, so the array must hold at least three
     * labels.
     */
    public String getButtonLabel(int button) {
        // buttonLabels is static, so every instance shares the labels; they are set in onAttach() only
        // if none exist yet.
        return buttonLabels[button];
    }

    public Drawable getCallButtonIcon(String label) {
        // Callback icons are tinted white, while the plain call icon is used as is. Any other
        // label returns null.
        if (label.equals(getResources().getString(R.string.sms_callback_button_text))) {
            return UiUtils.tintWhite(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_sms_call));
        }
        else if (label.equals(getResources().getString(R.string.internet_callback_button_text))) {
            return UiUtils.tintWhite(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_internet_call));
        }
        else if (label.equals(getResources().getString(R.string.call_button_text))) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_call);
        }

        // Null leaves the call image view empty.
        return null;
    }

    private void setFlagImage(int resourceId) {
        // The placeholder keeps a button background and fits inside the view; a real flag has no
        // background and is cropped to fill the view.
        if (resourceId == R.drawable.select_country_flag) {
            regionSelectView.setBackgroundResource(R.drawable.dal_btn_bg_dark_main);
            regionSelectView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else {
            regionSelectView.setBackgroundResource(0);
            regionSelectView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        regionSelectView.setImageResource(resourceId);
    }

    private void showRateInfo(String number, CallRateSet result) {
        String phoneTextString = phoneText.getText().toString();
        // Stale results are ignored: the number must equal the current digits with separators
        // removed.
        if (phoneTextString == null || number.equals(DalSessionManager.PHONE_STRIP_PATTERN.matcher(phoneTextString).replaceAll(""))) {

            // The result's POTS phone id is used, lowercased, as a drawable name: "<id>_h" for the
            // region selector and "<id>" for the small flag next to the rate.
            String countryCode = result.getPotsPhoneId();

            if (countryCode != null) {
                String countryCodeLower = countryCode.toLowerCase(Locale.US);
                // getIdentifier() returns 0 when the drawable is missing, and then the region flag
                // is left unchanged.
                int resourceId = getResources().getIdentifier(countryCodeLower + "_h",
                        "drawable", getActivity().getPackageName());

                if (resourceId != 0) {
                    setFlagImage(resourceId);
                }

                if (countryCodeLower.equals("do")) {
                    countryCodeLower = "do_";  // workaround R can't handle 'do' as drawable name
                }

                // The lookup is repeated with the name adjusted for "do". A missing drawable, or a
                // NotFoundException while setting it, hides the small flag.
                resourceId = getResources().getIdentifier(countryCodeLower, "drawable",
                        getActivity().getPackageName());

                if (resourceId != 0) {
                    try {
                        countryFlagView.setImageResource(resourceId);
                        countryFlagView.setVisibility(View.VISIBLE);
                    }
                    catch (Resources.NotFoundException nfe) {
                        countryFlagView.setVisibility(View.GONE);
                    }
                }
                else {
                    countryFlagView.setVisibility(View.GONE);
                }
            }

            StringBuilder text = new StringBuilder();

            String phoneNumber = result.getPotsPhoneNumber();
            if (phoneNumber != null) {
                text.append(phoneNumber.trim());
            }

            CallRateSet.CallRate rate;
            // Plain dialed calls show the softphone rate; both callback types show the PSTN rate,
            // so refreshRate() after a label change can show a different charge.
            if (this.getCallType() == OnCallListener.PstnCallType.DIALED_CALL) {
                rate = result.getSoftphoneRate();
            }
            else {
                rate = result.getPstnRate();
            }

            // A charge below 0 is not shown. When it is shown, two spaces separate it from the
            // number, and the charge is formatted by the rate itself.
            if (rate != null && rate.getCharge() > -1) {
                if (text.length() > 0) {
                    text.append("  ");
                }

                text.append(rate.formatChargeAsCoins(getActivity()));
            }

            // With neither a number nor a charge, the rate line stays hidden as
            // onPhoneTextChanged() left it.
            if (text.length() > 0) {
                EmojiSpans.setEmojiText(getActivity(), rateInfoView, text.toString());
                rateInfoView.setSelected(true);   // start scrolling
                rateLayout.setVisibility(View.VISIBLE);
            }
       }
    }

    private void applyFormattedNumber(String number, CallRateSet result) {
        // Takes the server's grouping of the number, adjusted where needed so its digits stay
        // exactly those typed.
        String phoneTextString = phoneText.getText().toString();
        if (phoneTextString != null) {
            Matcher phoneTextMatcher = DalSessionManager.PHONE_STRIP_PATTERN.matcher(phoneTextString);
            String adjustedPhoneText = phoneTextMatcher.replaceAll("");  // strip separators
            if (DalApplication.DEBUG) {
                String message = "strippedPhoneText: " + adjustedPhoneText;
            }

            if (!number.equals(adjustedPhoneText)) {
                return;  // the result is for a number that is no longer shown
            }

            // No formatted number in the result leaves the text as typed.
            String numberWithFormatting = result.getPhoneNumber();
            if (DalApplication.DEBUG) {
                String message = "formattedNumber: " + numberWithFormatting;
            }

            if (numberWithFormatting == null || numberWithFormatting.equals("")) {
                return;
            }

            // When the formatted digits differ from those typed, only the part after its first
            // separator is kept. If the typed digits end with that part's digits S, the typed
            // digits minus S are kept in front, followed by a space and the formatted part.
            if (!number.equals(DalSessionManager.PHONE_STRIP_PATTERN.matcher(numberWithFormatting).replaceAll(""))) {
                numberWithFormatting = stripCountryPrefix(numberWithFormatting);

                String extensionMatch = DalSessionManager.PHONE_STRIP_PATTERN.matcher(numberWithFormatting).replaceAll("");
                if (!number.equals(extensionMatch)) {
                    if (number.endsWith(extensionMatch)) {
                        // keep the typed prefix and append the formatted remainder
                        numberWithFormatting = number.substring(0, number.length() - extensionMatch.length()) + " " + numberWithFormatting;
                    }
                    else {
                        // An empty string fails the final check below, because the typed number
                        // here is longer than five characters; the text is then left unchanged.
                        numberWithFormatting = "";
                    }
                }
            }
            if (DalApplication.DEBUG) {
                String message = "numberWithFormatting: " + numberWithFormatting;
            }

            // apply the formatting only if it still matches the typed digits
            if (adjustedPhoneText.equals(DalSessionManager.PHONE_STRIP_PATTERN.matcher(numberWithFormatting).replaceAll(""))) {
                // The new text runs the watchers again, but the effective number is unchanged, so
                // no new lookup starts.
                phoneText.setText(numberWithFormatting);
                phoneText.setSelection(phoneText.length());
            }
        }
    }

    /**
     * Shows the rate again from the cache for the current digits, without a new lookup. Only a
     * successful cached result with data is shown; anything else leaves the rate line as it is.
     */
    public void refreshRate() {
        String phoneTextString = phoneText.getText().toString();
        if (phoneTextString != null) {
            String phoneNumber = DalSessionManager.PHONE_STRIP_PATTERN.matcher(phoneTextString).replaceAll("");
            DalWebQuery.QueryResult rateResult = rateCache.get(phoneNumber);
            if (rateResult != null && rateResult.response.equals(DalWebQuery.WebQueryResponse.SUCCESS)) {
                if (rateResult.data != null) {
                    showRateInfo(phoneNumber, (CallRateSet) rateResult.data);
                }
            }
        }
    }

    /**
     * Replaces the shared static array for every instance. The call button reads index 2 only in
     * onCreateView(), so the change shows on the next view creation.
     */
    public void setButtonLabels(String[] labels) {
        buttonLabels = labels;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The flipped arrow with shimmering marks an open panel; showArrowIndicator() restores the
     * closed look.
     */
    public void showArrowFlipped(ImageView arrowImage) {
        arrowImage.setImageResource(R.drawable.shimmering_arrow_indicator_upside_down);
        shimmerView.startShimmer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {

            return;
        }

        // Only a result for request code 7337 with RESULT_OK is handled; the same code is passed
        // to startActivityForResult() when RegionCodesActivity is opened from the region selector. Both extras must be
        // present, or nothing changes.
        if (requestCode == 7337 && resultCode == Activity.RESULT_OK) {   // region picked in RegionCodesActivity
            // The result intent is read without a null check, so a RESULT_OK reply for this
            // request code has to carry an intent.
            String selectedRegionCode = data.getStringExtra("Region_Code");
            String selectedCountryCode = data.getStringExtra("Country_Code");
            if (selectedRegionCode != null && selectedCountryCode != null) {
                int resourceId = getResources().getIdentifier(selectedCountryCode + "_h",
                        "drawable", getActivity().getPackageName());

                if (resourceId != 0) {
                    setFlagImage(resourceId);
                }

                // keep the chosen region while the prefix is rewritten
                regionUpdating = true;
                regionCode = selectedRegionCode;
                countryCode = selectedCountryCode;

                String phoneTextString = phoneText.getText().toString();
                Matcher phoneTextMatcher = DalSessionManager.PHONE_STRIP_PATTERN.matcher(phoneTextString);
                String strippedNumber = phoneTextMatcher.replaceAll("");
                // A number that already starts with '+' has its code replaced. For example, "+44
                // 20" with code "33" becomes "+33 20", because position 3 is already a space. A
                // number without '+' gets "+code " in front, so "5551234" with "1" becomes "+1
                // 5551234".
                if (strippedNumber.startsWith("+")) {
                    Pair<String, String> cc = PhoneNumbers.determineE164AndCc(getActivity(), strippedNumber.substring(1));
                    // When no code is recognised after '+', the picked code is inserted right
                    // after '+' and the typed digits are kept.
                    if (cc == null) {
                        phoneText.getText().replace(1, 1,
                                selectedRegionCode + (!isSeparatorAt(1) ? " " : ""));
                    }
                    else {
                        String currentE164 = cc.first;
                        if (DalApplication.DEBUG) {
                            String message = "currentE164: " + currentE164;
                        }

                        // A space is added after the new code only if the character after the old
                        // code is not already a separator.
                        String separator = !isSeparatorAt(currentE164.length() + 1) ? " " : "";
                        // The code is replaced by index in the displayed text, which matches the
                        // stripped number as long as no separator appears inside the code.
                        phoneText.getText().replace(1, currentE164.length() + 1, selectedRegionCode + separator);
                    }
                }
                else {
                    phoneText.getText().replace(0, 0,
                            "+" + selectedRegionCode + (!isSeparatorAt(0) ? " " : ""));
                }

                // Each replace() above runs the text watchers at once, so clearing the flag here
                // ends the suppression only after all of them have run.
                regionUpdating = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {

            return;
        }

        // The call button's listeners are set here, so they are restored on every return to the
        // fragment, not just when the view is created.
        callButton.setOnClickListener(this);
        callButton.setOnLongClickListener(this);
        // The arrow is reset to closed first, then flipped back if the help overlay was covering
        // an open panel.
        showArrowIndicator((ImageView) shimmerButton.findViewById(R.id.shimmering_arrow_view));
        // Back from the help overlay, the panel it mirrors is still open.
        if (optionsOverlayShown) {
            optionsOverlayShown = false;
            // Mode 1 and a disabled long press match the state the shimmer button sets when it
            // opens the panel.
            shimmerController.setMode(1);
            callButton.setOnLongClickListener(null);
            showArrowFlipped((ImageView) shimmerButton.findViewById(R.id.shimmering_arrow_view));
        }

        DalSessionManager session = DalSessionManager.getInstance(getActivity());
        // session.callType is a one-time hand-off: the panel is created if needed, given the type,
        // and the session value is cleared so it applies only once.
        if (session.callType != null) {

            if (shimmerController == null || shimmerController.isDismissed()) {
                shimmerController = new CallOptionsPanel(getActivity(), this, callButton);
            }

            shimmerController.setCallType(session.callType);
            session.callType = null;
        }

        // number handed over through the session
        String selectedNumber = session.selectedNumber;
        if (selectedNumber != null) {
            // The region is cleared so the handed-over number's own code is inferred again from
            // scratch.
            regionCode = "";
            countryCode = "";

            phoneText.setText(selectedNumber);
            // By this point setText() has already run updateFormattingState() for the new number;
            // the cursor is moved to the end only when grouping is off.
            if (!phoneFormatter.isFormattingEnabled()) {
                phoneText.setSelection(phoneText.length());
            }

            // consume the pending number
            session.selectedNumber = null;
        }

        // Starts loading device contacts each time the fragment resumes.
        DeviceContactsManager.getInstance(getActivity()).loadContacts(null);

        // adView exists only if a banner was created in onCreateView() or by the delayed retry.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Pauses the banner before the fragment pauses, matching the resume in onResume().
        if (adView != null) {
            adView.pause();
        }

        // The panel is dismissed and dropped on pause, unless the help overlay is shown over it;
        // onResume() and the click handlers create a new one when needed.
        if (shimmerController != null && !optionsOverlayShown) {
            if (shimmerController.isShowing()) {
                shimmerController.dismiss();
            }

            shimmerController = null;
        }

        // The base class's onPause() runs after the panel cleanup.
        super.onPause();
    }

    @Override
    public void onStop() {
        // The waiting dialog is closed when the screen stops.
        if (lookupDialog != null && lookupDialog.isShowing()) {
            lookupDialog.dismiss();
        }

        // Without a pending number, a lookup that finishes after the stop places no call.
        pendingNumber = null;

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // stop rate lookup callbacks once the view is gone
        if (rateLookup != null) {
            rateLookup.setListener(null);
        }

        // The banner's children are removed and the banner destroyed along with the view
        // hierarchy.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // onLookupFinished() checks this null to drop results that arrive after detach.
        callListener = null;

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Keeps the parent from taking over the gesture while the finger drags over the call
        // options.
        v.getParent().requestDisallowInterceptTouchEvent(true);

        int eventAction = event.getAction();

        // these are absolute positions of the touched area
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();

        // Moves and releases are acted on only during a drag started by a long press on the call
        // button; other events are ignored.
        if (dragging && eventAction == MotionEvent.ACTION_MOVE) {
            shimmerController.dragTo(X, Y);
        }
        else if (dragging && eventAction == MotionEvent.ACTION_UP) {
            // Restores the listeners that onLongClick() and the open panel removed. The panel is
            // then closed, told where the finger was lifted, and reset.
            shimmerButton.setOnClickListener(this);
            callButton.setOnLongClickListener(this);

            shimmerController.close();
            shimmerController.dropAt(X, Y);
            resetShimmer();
            dragging = false;
        }

        // Returns false so the touched view still receives the event.
        return false;
    }

    /**
     * Needs a non-null shimmerController; both callers run only after a panel has been created.
     */
    public void resetShimmer() {
        // Puts the call button's click listener back before the panel resets itself.
        callButton.setOnClickListener(this);
        shimmerController.reset();
    }

    /**
     * The closed-panel look: plain arrow, shimmering stopped.
     */
    public void showArrowIndicator(ImageView arrowImage) {
        arrowImage.setImageResource(R.drawable.shimmering_arrow_indicator);
        shimmerView.stopShimmer();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; ids not listed are ignored.
        switch(v.getId()) {
            // toggles the call options panel
            case R.id.shimmerButton:
                // A fresh panel is built in mode 1 when there is none, or when the old one was
                // dismissed.
                if (shimmerController == null || shimmerController.isDismissed()) {
                    shimmerController = new CallOptionsPanel(getActivity(), this, callButton);
                }
                // Mode 1 is used for the tap toggle, and mode 2 for the long-press drag in
                // onLongClick().
                shimmerController.setMode(1);

                // Opening disables the call button's long press, so a drag can't start over an
                // open panel.
                if (!shimmerController.isOpen())  {
                    callButton.setOnLongClickListener(null);
                    shimmerController.open();
                    showArrowFlipped((ImageView) v.findViewById(R.id.shimmering_arrow_view));
                    // The help on the call options, until "do not show again" turns it off.
                    if (!getActivity().getSharedPreferences("dal_prefs", Context.MODE_PRIVATE)
                            .getBoolean("call_options_overlay_disabled_key", false)) {
                        // Set before the overlay activity starts, so that onPause() keeps the
                        // panel and onResume() restores it in the open state.
                        optionsOverlayShown = true;
                        startActivity(new Intent(getActivity(), CallOptionsOverlayActivity.class));
                    }
                }
                else {
                    // Closing restores the long press, collapses the panel and resets it through
                    // resetShimmer().
                    callButton.setOnLongClickListener(this);
                    shimmerController.close();
                    showArrowIndicator((ImageView) v.findViewById(R.id.shimmering_arrow_view));
                    shimmerController.collapse();

                    resetShimmer();
                }
                break;
            case R.id.regionSelectImageView:
                Intent navIntent = new Intent(getActivity(), RegionCodesActivity.class);
                navIntent.putExtra("initial_cc", countryCode);
                // The current countryCode goes out as "initial_cc". The reply comes back to
                // onActivityResult() under this same request code.
                startActivityForResult(navIntent, 7337);
                break;
            case R.id.callButton:
                // A tap passes false, so the Mexican code check can still show its dialog.
                dialNumber(false);
                break;
            case R.id.deleteButton:
                KeyEvent deleteEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

                // A trailing separator is deleted together with the digit before it. For example,
                // "+44 " becomes "+4" after one tap, while "+442" becomes "+44".
                if (                    phoneText.length() > 0 &&
                    isSeparatorAt(phoneText.length() - 1)) {

                    phoneText.onKeyDown(KeyEvent.KEYCODE_DEL, deleteEvent); // first del to handle separator
                }

                phoneText.onKeyDown(KeyEvent.KEYCODE_DEL, deleteEvent);  // second del to handle digit
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        switch(v.getId()) {
            case R.id.callButton:
                // Starts a drag that onTouch() follows. The shimmer button is disabled until
                // ACTION_UP restores it.
                dragging = true;

                shimmerButton.setOnClickListener(null);

                if (shimmerController == null || shimmerController.isDismissed()) {
                    shimmerController = new CallOptionsPanel(getActivity(), this, callButton);
                }

                // Mode 2 opens the panel for dragging, unlike the tap toggle's mode 1.
                shimmerController.setMode(2);
                shimmerController.open();
                // Returning true consumes the long press, so no click follows it.
                return true;
            case R.id.deleteButton:
                // clear the entire number
                phoneText.setText("");
                return true;
            default:
                break;
        }

        return false;
    }

    private void loadAd(Context context, View root) {
        // createBannerAd() may return null, and then nothing is added or loaded.
        adView = AdHelper.createBannerAd(context);

        // The ad is both added to the layout and loaded only when a banner exists.
        if (adView != null) {
            AdRequest adRequest = AdHelper.createAdRequest(context);

            LinearLayout layout = root.findViewById(R.id.keypadFragmentLayout);

            // Without a placeholder the banner goes last. With one, it is inserted before the
            // current last child; for example, with four children it goes at index 3.
            if (root.findViewById(R.id.placeHolder) == null) {
                layout.addView(adView);
            }
            else {
                // Add the ad as the second to last child
                layout.addView(adView, layout.getChildCount() - 1);
            }

            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onAttach(Activity main) {
        super.onAttach(main);

        try {
            // Keeps the activity as the call listener; any host that doesn't implement
            // OnCallListener fails here with a message naming it.
            callListener = (OnCallListener) main;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(main.toString() + " must implement OnCallListener");
        }

        // The static labels are set only once, so labels set earlier by setButtonLabels() or
        // another instance are kept.
        if (buttonLabels == null) {
            buttonLabels = new String[] {getResources().getString(R.string.sms_callback_button_text),
                                         getResources().getString(R.string.internet_callback_button_text),
                                         getResources().getString(R.string.call_button_text)};
        }
    }

    @Override
    public void onLookupFinished(final String number, final DalWebQuery.QueryResult result) {
        if (DalApplication.DEBUG) {
            String message = "onLookupFinished() - number: " + number;
        }

        // callListener is cleared in onDetach(), so a lookup that finishes after the fragment is
        // detached is dropped here, before any view or the listener is touched.
        if (callListener == null) {
            return;
        }

        // A successful result without data changes nothing shown; a failed one hides the rate
        // line.
        if (result.response.equals(DalWebQuery.WebQueryResponse.SUCCESS)) {
            if (result.data != null) {
                CallRateSet rateResult = (CallRateSet) result.data;

                // Server grouping is applied only when the local formatter is off, so the two
                // don't both rewrite the text.
                if (!phoneFormatter.isFormattingEnabled()) {
                    applyFormattedNumber(number, rateResult);
                }

                showRateInfo(number, rateResult);
            }
        }
        else {
            // Hides the rate line for a failed lookup while keeping the rest of the screen as it
            // is.
            rateLayout.setVisibility(View.INVISIBLE);
        }

        // keep only the latest result
        rateCache.clear();
        // Failed results are cached too, and dialNumber() hands a cached result to
        // onCallRequested() whatever its response.
        rateCache.put(number, result);

        // place the call that was waiting for this lookup
        if (number.equals(pendingNumber)) {
            // The waiting dialog is closed before the call is handed over, if it is still showing.
            if (lookupDialog != null && lookupDialog.isShowing()) {
                lookupDialog.dismiss();
            }

            pendingNumber = null;
            // The held call is placed with this lookup's result, whether or not the lookup
            // succeeded.
            callListener.onCallRequested(getCallType(), null, number, result);
        }
    }
}
