/*
 * Shows a slide-up panel of call choices over the keypad and acts on the user's pick, whether the
 * user taps a button or drags and drops onto it. The choices are a more-info button, two callback
 * options and the call button held by container. The constructor inflates the panel into the
 * fragment's call_control_panel and caches views and icons. It then installs pre-draw listeners
 * that keep each button's screen rectangle, label and icon current. dragTo highlights the button
 * under a point and dropAt acts on it, both by testing those rectangles, while onClick handles
 * taps once setMode(1) has attached click listeners. The fragment owns the three labels: a pick
 * replaces them through a CallbackButtonOrder, and updateLabels copies them back into the views.
 */
package com.ixvaza.android.keypad.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.callinfo.ui.CallInfoActivity;
import com.ixvaza.android.ui.util.UiUtils;
import com.ixvaza.android.util.DeviceUtils;
import com.ixvaza.android.util.OnCallListener;

public class CallOptionsPanel implements View.OnClickListener {

  /**
   * Each icon is built once by loadIcons and reused on every label refresh.
   */
  private Drawable    moreInfoIcon       = null;
  private Drawable    smsCallIcon        = null;
  private Drawable    internetCallIcon   = null;
  private Drawable    callIcon           = null;
  private View        panel              = null;
  /**
   * Screen-space bounds recorded by the pre-draw listeners; each stays null until its view has
   * been drawn once, and dragTo and dropAt skip null ones.
   */
  private Rect        moreInfoRect;
  private Rect        callbackOption1Rect;
  private Rect        callbackOption2Rect;
  private Rect        callRect;

  private Activity      activity;
  private KeypadFragment  fragment;
  /**
   * The call button's own view group, which is also the fourth target: its bounds land in callRect
   * and it receives the touch, click and long-click listeners.
   */
  private ViewGroup     container;

  private ViewGroup moreInfoButton;
  private ViewGroup callbackOption1Button;
  private ViewGroup callbackOption2Button;
  
  private ImageView moreInfoImageView;
  private ImageView callbackOption1ImageView;
  private ImageView callbackOption2ImageView;
  private ImageView callImageView;
  
  private TextView callbackOption1TextView;
  private TextView callbackOption2TextView;
  private TextView callTextView;

  public CallOptionsPanel(Context context, KeypadFragment fragment, ViewGroup container) {
    // The context must be an Activity or this cast throws ClassCastException; the activity
    // supplies the inflater, resources, view lookups and the startActivity calls.
    this.activity = (Activity) context;
    this.fragment = fragment;
    this.container = container;

    loadIcons();

    // inflate the panel if not yet present
    if (panel == null) {
      // panel starts null on every new instance, so each construction inflates and adds its own
      // copy.
      inflatePanel();
    }

    // grab button references
    moreInfoButton = (ViewGroup) panel.findViewById(R.id.moreInfoButton);
    // The buttons are looked up inside the panel, while the image and text views below are found
    // through the activity's window, so they resolve only once the panel is attached there; the
    // pre-draw listeners null-check them.
    callbackOption1Button = (ViewGroup) panel.findViewById(R.id.callbackOptionButton1);
    callbackOption2Button = (ViewGroup) panel.findViewById(R.id.callbackOptionButton2);
    
    moreInfoImageView = (ImageView) activity.findViewById(R.id.moreInfoImageView);
    callbackOption1ImageView = (ImageView) activity.findViewById(R.id.callbackOptionButton1ImageView);
    callbackOption2ImageView = (ImageView) activity.findViewById(R.id.callbackOptionButton2ImageView);
    callImageView = (ImageView) activity.findViewById(R.id.callImageView);
    
    callbackOption1TextView = (TextView) activity.findViewById(R.id.callbackOptionButton1TextView);
    callbackOption2TextView = (TextView) activity.findViewById(R.id.callbackOptionButton2TextView);
    callTextView = (TextView) activity.findViewById(R.id.callTextView);
    
    // Must run after the three buttons and container are set, since each listener is registered on
    // their view tree observers.
    setupPreDrawListeners();
  }

  private void inflatePanel() {
    // The panel goes in with attachToRoot false and is then added by hand, starting GONE so it
    // stays hidden until open runs.
    ViewGroup controlPanel = (ViewGroup) ((ViewGroup) fragment.getView()).findViewById(R.id.call_control_panel);
    panel = activity.getLayoutInflater().inflate(R.layout.call_options_panel, controlPanel, false);
    panel.setVisibility(View.GONE);
    controlPanel.addView(panel);
  }

  /**
   * Copies the fragment's labels at indexes 0, 1 and 2 into option 1, option 2 and the call
   * button, each with the icon getIconFor picks; an unknown label yields a null icon, which clears
   * the image. The call button's text is hidden when it equals the plain call label, so that only
   * its icon shows, and then the fragment refreshes its rate.
   */
  private void updateLabels() {
    callbackOption1TextView.setText(fragment.getButtonLabel(0));
    callbackOption1ImageView.setImageDrawable(getIconFor(fragment.getButtonLabel(0)));
    callbackOption2TextView.setText(fragment.getButtonLabel(1));
    callbackOption2ImageView.setImageDrawable(getIconFor(fragment.getButtonLabel(1)));
    callTextView.setText(fragment.getButtonLabel(2));
    callImageView.setImageDrawable(getIconFor(fragment.getButtonLabel(2)));
    
    if (callTextView.getText().equals(activity.getResources().getString(R.string.call_button_text))) {
      callTextView.setVisibility(View.GONE);
    } else {
      callTextView.setVisibility(View.VISIBLE);
    }
    
    fragment.refreshRate();
  }

  /**
   * Marks only the selected button with the pressed effect and returns all others to their idle
   * backgrounds. The more-info button uses a blue set and the rest use green, matching
   * reset.
   */
  private void highlightButton(ViewGroup button, ViewGroup[] allButtons) {
    // Buttons are matched by reference, so the selected one must be one of the same instances
    // passed in allButtons.
    for (ViewGroup b : allButtons) {
      if (b == button) {
        if (b == moreInfoButton) {
          b.setBackgroundResource(R.drawable.dal_callback_selection_mode_effect_light_blue);
        } else
          b.setBackgroundResource(R.drawable.dal_callback_selection_mode_effect);
      } else if (b == moreInfoButton) {
        b.setBackgroundResource(R.drawable.dal_btn_theme_blue);
      } else
        b.setBackgroundResource(R.drawable.dal_btn_bg_medium_green);
    }
  }

  /**
   * Each icon is built only while its field is null, so repeat calls keep the first drawables; the
   * three option icons are tinted white, while the call icon keeps its own colors.
   */
  private void loadIcons() {
    if(moreInfoIcon == null) 
      moreInfoIcon = UiUtils.tintWhite(ContextCompat.getDrawable(activity, R.drawable.ic_action_more_info));
    if(smsCallIcon == null)
      smsCallIcon = UiUtils.tintWhite(ContextCompat.getDrawable(activity, R.drawable.ic_action_sms_call));
    if(internetCallIcon == null)
      internetCallIcon = UiUtils.tintWhite(ContextCompat.getDrawable(activity, R.drawable.ic_action_internet_call));
    if(callIcon == null)
      callIcon = ContextCompat.getDrawable(activity, R.drawable.ic_action_call);
  }

  /**
   * Each listener runs before every draw of its view tree and returns true so the draw goes ahead.
   * The rectangles they record are what dragTo and dropAt hit-test, so a point can match a button
   * only after it has been laid out and drawn once.
   */
  private void setupPreDrawListeners() {
    moreInfoButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          public boolean onPreDraw() {
            moreInfoRect = rectOf(moreInfoButton);
 
            if(moreInfoImageView != null)
              moreInfoImageView.setImageDrawable(moreInfoIcon);
            
            return true;
          }
        });

    callbackOption1Button.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          public boolean onPreDraw() {
            callbackOption1Rect = rectOf(callbackOption1Button);
            
            if(callbackOption1ImageView != null)
              callbackOption1ImageView.setImageDrawable(getIconFor(fragment.getButtonLabel(0)));
            
            if(callbackOption1TextView != null) {
              callbackOption1TextView.setText(fragment.getButtonLabel(0));
              
              // On an unsupported device, a first option labelled as SMS callback is hidden and
              // its slot is given to more info: moreInfoRect takes this rectangle. Because dragTo
              // and dropAt test moreInfoRect first, a drop there opens the call info screen.
              if(!DeviceUtils.isSupported()) {
                if (callbackOption1TextView.getText().equals(activity.getResources().getString(R.string.sms_callback_button_text))) {
                  moreInfoRect = callbackOption1Rect;
                  callbackOption1Button.setVisibility(View.GONE);
                }
              }
            }
            return true;
          }
        });
    
    callbackOption2Button.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          public boolean onPreDraw() {
            callbackOption2Rect = rectOf(callbackOption2Button);
            
            if(callbackOption2ImageView != null)
              callbackOption2ImageView.setImageDrawable(getIconFor(fragment.getButtonLabel(1)));
            
            if(callbackOption2TextView != null) {
              callbackOption2TextView.setText(fragment.getButtonLabel(1));
              
              // The second option's text is hidden when its label is the plain call label, leaving
              // only its icon.
              if (callbackOption2TextView.getText().equals(activity.getResources().getString(R.string.call_button_text)))
                callbackOption2TextView.setVisibility(View.GONE);
              else
                callbackOption2TextView.setVisibility(View.VISIBLE);
            }
            
            return true;
          }
        });

    container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          public boolean onPreDraw() {
            // The call target is the whole container, not a child button.
            callRect = rectOf(container);
            
            if(callImageView != null)
              callImageView.setImageDrawable(getIconFor(fragment.getButtonLabel(2)));
            
            if(callTextView != null)
              callTextView.setText(fragment.getButtonLabel(2));
            
            return true;
          }
        });
  }


  /**
   * Builds screen-space bounds from the on-screen origin and size: origin (100, 400) with width
   * 200 and height 80 gives Rect(100, 400, 300, 480). Rect.contains includes the left and top
   * edges but not the right and bottom, so x 300 misses.
   */
  private Rect rectOf(ViewGroup view) {
    int[] loc = new int[2];
    view.getLocationOnScreen(loc);
    int x = loc[0];
    int w = view.getWidth();
    int y = loc[1];
    int h = view.getHeight();
    return new Rect(x, y, x + w, y + h);
  }

  private String[] buttonLabelsFrom(CallbackButtonOrder order) {
    return order.getButtonLabels();
  }

  /**
   * True only after dismiss has cleared panel; always the opposite of isShowing.
   */
  public boolean isDismissed() {
    return panel == null;
  }

  /**
   * Throws NullPointerException after dismiss, so callers should check isShowing first.
   */
  public boolean isOpen() {
    return panel.getVisibility() == View.VISIBLE;
  }

  /**
   * x and y must be screen coordinates to match the cached rectangles. The first rectangle that
   * contains the point wins, tested in the order more info, option 1, option 2, call; a point
   * outside all four leaves the highlights as they were.
   */
  public void dragTo(int x, int y) {
    if (moreInfoRect != null && moreInfoRect.contains(x, y)) {
      highlightButton(moreInfoButton, new ViewGroup[] { moreInfoButton, callbackOption1Button, callbackOption2Button, container });
    } else if (callbackOption1Rect != null && callbackOption1Rect.contains(x, y)) {
      highlightButton(callbackOption1Button, new ViewGroup[] { moreInfoButton, callbackOption1Button, callbackOption2Button, container });
    } else if (callbackOption2Rect != null && callbackOption2Rect.contains(x, y)) {
      highlightButton(callbackOption2Button, new ViewGroup[] { moreInfoButton, callbackOption1Button, callbackOption2Button, container });
    } else if (callRect != null && callRect.contains(x, y)) {
      highlightButton(container, new ViewGroup[] { moreInfoButton, callbackOption1Button, callbackOption2Button, container });
    }
  }

  /**
   * Tests targets in the same order as dragTo. More info starts CallInfoActivity, and either
   * callback option builds a new order from that option's current label and hands its labels to
   * the fragment. updateLabels runs after every drop, even one outside all targets, so the views
   * end in step with the fragment.
   */
  public void dropAt(int x, int y) {
    CallbackButtonOrder order;

    if (moreInfoRect != null && moreInfoRect.contains(x, y)) {
      Intent moreInfoIntent = new Intent(activity, CallInfoActivity.class);
      activity.startActivity(moreInfoIntent);
    } else if (callbackOption1Rect != null && callbackOption1Rect.contains(x, y)) {
      order = CallbackButtonOrderFactory.create(activity, callbackOption1TextView.getText().toString());
      fragment.setButtonLabels(buttonLabelsFrom(order));
    } else if (callbackOption2Rect != null && callbackOption2Rect.contains(x, y)) {
      order = CallbackButtonOrderFactory.create(activity, callbackOption2TextView.getText().toString());
      fragment.setButtonLabels(buttonLabelsFrom(order));
    } else if (callRect != null) {      
      if (callRect.contains(x, y)) {

      }
    }

    updateLabels();
  }

  /**
   * The hide animation starts and the panel goes GONE at once; clearing the touch listener stops
   * the fragment from getting the container's touches while closed.
   */
  public void close() {
    Animation hideIn = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
    panel.startAnimation(hideIn);
    panel.setVisibility(View.GONE);
    container.setOnTouchListener(null);
  }

  /**
   * Makes the fragment the container's touch listener while the panel is shown; close removes it
   * again.
   */
  public void open() {
    
    Animation showIn = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);

    panel.startAnimation(showIn);
    panel.setVisibility(View.VISIBLE);

    container.setOnTouchListener(fragment);
  }

  /**
   * Restores every idle background: blue for more info and green for the rest, the same sets
   * highlightButton gives unselected buttons.
   */
  public void reset() {
    moreInfoButton.setBackgroundResource(R.drawable.dal_btn_theme_blue);
    callbackOption1Button.setBackgroundResource(R.drawable.dal_btn_bg_medium_green);
    callbackOption2Button.setBackgroundResource(R.drawable.dal_btn_bg_medium_green);
    container.setBackgroundResource(R.drawable.dal_btn_bg_medium_green);
  }

  /**
   * INTERNET_CALLBACK gives SmsCallInternetOrder, SMS_CALLBACK gives InternetCallSmsOrder, and any
   * other type gives SmsInternetCallOrder. The fragment then gets that order's labels and the
   * views are refreshed. A null type throws NullPointerException at the switch.
   */
  public void setCallType(OnCallListener.PstnCallType originalCallType) {
    CallbackButtonOrder order;

    switch (originalCallType) {
      case INTERNET_CALLBACK:
        order = new SmsCallInternetOrder(activity);
        break;
      case SMS_CALLBACK:
        order = new InternetCallSmsOrder(activity);
        break;
      default:
        order = new SmsInternetCallOrder(activity);
    }

    fragment.setButtonLabels(order.getButtonLabels());
    updateLabels();
  }

  /**
   * Only pos 1 attaches this panel as click listener on all four targets; any other value leaves
   * the listeners as they are.
   */
  public void setMode(int pos) {
    if (pos == 1) {
      moreInfoButton.setOnClickListener(this);
      callbackOption1Button.setOnClickListener(this);
      callbackOption2Button.setOnClickListener(this);
      container.setOnClickListener(this);
    }
  }

  /**
   * Detaches the listeners setMode attached, so taps no longer reach onClick.
   */
  public void collapse() {
    moreInfoButton.setOnClickListener(null);
    callbackOption1Button.setOnClickListener(null);
    callbackOption2Button.setOnClickListener(null);
    container.setOnClickListener(null);
  }

  /**
   * The controlPanel is looked up again in the fragment's view, so it must still exist. Afterwards
   * isShowing returns false.
   */
  public void dismiss() {
    ViewGroup controlPanel = (ViewGroup) ((ViewGroup) fragment.getView()).findViewById(R.id.call_control_panel);
    controlPanel.removeView(panel);
    // Once panel is null, open, close and isOpen throw NullPointerException. collapse still works
    // because the button references are kept.
    panel = null;
    collapse();
  }

  /**
   * More info starts CallInfoActivity, and option 1 or 2 rebuilds the order from its own label;
   * any other id goes straight to the tail. The tail runs for every tap: it restores the
   * container's long-click listener, closes the panel, refreshes labels, shows the arrow
   * indicator, detaches click listeners and resets the shimmer.
   */
  @Override
  public void onClick(View view) {
    CallbackButtonOrder order;

    int id = view.getId();
    if (id == R.id.moreInfoButton) {
      Intent moreInfoIntent = new Intent(activity, CallInfoActivity.class);
      activity.startActivity(moreInfoIntent);
    } else if (id == R.id.callbackOptionButton1) {
      order = CallbackButtonOrderFactory.create(activity, callbackOption1TextView.getText().toString());
      fragment.setButtonLabels(buttonLabelsFrom(order));
    } else if (id == R.id.callbackOptionButton2) {
      order = CallbackButtonOrderFactory.create(activity, callbackOption2TextView.getText().toString());
      fragment.setButtonLabels(buttonLabelsFrom(order));
    }

    container.setOnLongClickListener(fragment);
    close();
    updateLabels();
    fragment.showArrowIndicator((ImageView)fragment.getView().findViewById(R.id.shimmering_arrow_view));
    collapse();
    fragment.resetShimmer();
  }

  /**
   * Compares the label with the three button string resources; any other label returns null, and a
   * null label throws NullPointerException on equals.
   */
  public Drawable getIconFor(String buttonLabel) {
    if (buttonLabel.equals(activity.getResources().getString(R.string.sms_callback_button_text))) {
      return smsCallIcon;
    } else if (buttonLabel.equals(activity.getResources().getString(R.string.internet_callback_button_text))) {
      return internetCallIcon;
    } else if (buttonLabel.equals(activity.getResources().getString(R.string.call_button_text))) {
      return callIcon;
    }
    return null;
  }

  public boolean isShowing() {
    return panel != null;
  }
}
