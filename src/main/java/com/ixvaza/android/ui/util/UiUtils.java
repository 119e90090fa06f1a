/*
 * Holds static view helpers: tinting drawables with a color filter, building an icon drawable
 * whose tint follows the pressed state, converting dp to pixels, reading the theme background
 * color and checking whether an activity is gone. setImageButtonEnabled combines tint and
 * halfAlpha so that a disabled button shows the same icon in the same color at half opacity.
 */
package com.ixvaza.android.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

public class UiUtils
  {
  public static Drawable tint(Drawable d, int color)
    {
    if (d == null)
      return null;

    // mutate() gives this drawable its own state, so the color filter does not spread to other
    // drawables loaded from the same resource.
    d = d.mutate();
    // SRC_IN keeps the drawable's alpha shape and replaces its pixels with the given color.
    d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    return d;
    }

  public static Drawable tintWhite(Drawable d)
    {
    return tint(d, Color.WHITE);
    }

  public static Drawable createStateDrawable(Context context, int drawableResId, int normalColor, int pressedColor)
    {
    Drawable[] layers = new Drawable[1];
    layers[0] = ContextCompat.getDrawable(context, drawableResId);

    return new ColorStateLayerDrawable(layers, normalColor, pressedColor);
    }

  public static int dpToPx(Context context, int dp)
    {
    final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // Adding 0.5 before the int cast rounds to the nearest pixel for positive values; for example
    // 5 dp at density 1.5 gives 7.5, plus 0.5 is 8.0, cast to 8.
    final int px = (int) (dp * displayMetrics.density + 0.5f);
    return px;
    }

  public static int getBackgroundColor(Context context)
    {
    final TypedArray tappedAttributes = context.getTheme().obtainStyledAttributes(
            new int[]
              { android.R.attr.colorBackground, android.R.attr.textColorPrimary });
    // Index 0 is colorBackground, the first attribute requested; the TypedArray is recycled once
    // the value has been read.
    final int backgroundColor = tappedAttributes.getColor(0, 0xffffff); // Default White
    tappedAttributes.recycle();
    return backgroundColor;
    }

  /**
   * Divide the alpha value (transparency) of the supplied color in half.
   * 
   * @param color the color to change
   * @return equivalent color with half the alpha value.
   */
  private static int halfAlpha(int color)
    {
    // Integer division truncates, so an alpha of 255 becomes 127 while the red, green and blue
    // channels stay unchanged.
    return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }

  public static boolean isNullOrDestroyed(Activity activity, String tag)
    {
    if (activity == null)
      {
      return true;
      }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
      // From API 17 isDestroyed is available; older versions fall back to isFinishing.
      return activity.isDestroyed();
      }
    else
      {
      return activity.isFinishing();
      }
    }

  public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton button, int buttonSrc, int color)
    {
    button.setEnabled(enabled);
    final Drawable d = ContextCompat.getDrawable(context, buttonSrc);

    if (enabled)
      button.setImageDrawable(tint(d, color));
    else
      button.setImageDrawable(tint(d, halfAlpha(color)));
    }

  private static class ColorStateLayerDrawable extends LayerDrawable
    {
    private int pressedColor;
    private int normalColor;

    public ColorStateLayerDrawable(Drawable[] layers, int normalColor, int pressedColor)
      {
      super(layers);
      this.normalColor = normalColor;
      this.pressedColor = pressedColor;
      }

    @Override
    protected boolean onStateChange(int[] states)
      {
      // Picks the filter on each state change: pressedColor whenever the state set contains
      // state_pressed, normalColor otherwise.
      if (StateSet.stateSetMatches(new int[] { android.R.attr.state_pressed }, states))
        {
        super.setColorFilter(pressedColor, PorterDuff.Mode.SRC_IN);
        }
      else
        {
        super.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
      return super.onStateChange(states);
      }

    @Override
    public boolean isStateful()
      {
      // Returning true marks the drawable as stateful, so the hosting view passes its state
      // changes on to onStateChange.
      return true;
      }
    }
  }
