/*
 * Holds the shared colours and the gradient-drawable styling for the login screen's fields and
 * buttons. Every background is built with shape(), which converts the radius and the 1 dp border
 * to pixels using the view's own density. Colours and backgrounds are given by state, so focus and
 * enabled state change the look without any code.
 */
package net.evnelix.mobile;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

final class LoginTheme {
    static final int INK = 0xff101e23;
    static final int GOLD = 0xffe5c783;
    static final int TEXT = 0xffeee8dc;
    static final int MUTED = 0xff9eafb0;

    static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    // Vertical two-colour gradient with a 1 dp border.
    static GradientDrawable shape(View view, int top, int bottom, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setCornerRadius(dp(view, radius));
        drawable.setStroke(dp(view, 1), stroke);
        return drawable;
    }

    static void field(EditText field) {
        field.setTextColor(TEXT);
        field.setHintTextColor(MUTED);
        StateListDrawable drawable = new StateListDrawable();
        // The focused state comes before the catch-all empty state so that it can match; focus
        // brings a gold border.
        drawable.addState(new int[]{android.R.attr.state_focused},
                shape(field, 0xff162e32, 0xff102327, GOLD, 8));
        drawable.addState(new int[]{}, shape(field, 0xff102126, 0xff0b171c, 0xff3c5252, 8));
        field.setBackground(drawable);
    }

    static void button(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(button, 8), 0, dp(button, 8), 0);
        button.setLetterSpacing(primary ? 0.06f : 0.01f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The -state_enabled entry comes first, so disabled buttons always take MUTED. Enabled
        // primary buttons get dark text for their light gradient, and secondary buttons get gold.
        button.setTextColor(new android.content.res.ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{MUTED, primary ? 0xff241e12 : GOLD}));
        // Clearing the tint keeps a theme tint from recolouring the state-list background set
        // below.
        button.setBackgroundTintList(null);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                shape(button, 0xff354343, 0xff293434, 0xff52615d, 8));
        drawable.addState(new int[]{}, shape(button,
                primary ? 0xfff0d597 : 0xee1b3034,
                primary ? 0xffbb934b : 0xee102025,
                primary ? 0xffffe4a4 : 0xff667465, 8));
        ColorStateList ripple = ColorStateList.valueOf(
                primary ? 0x446f4b18 : 0x44e5c783);
        // The ripple colour is chosen for each variant so it shows on a light or a dark fill. A
        // null mask lets the content drawable bound the ripple.
        button.setBackground(new RippleDrawable(ripple, drawable, null));
        button.setElevation(primary ? dp(button, 3) : 0);
    }
}
