/*
 * Builds the login screen's views in code, with no layout XML and no shared state; every member is
 * static. base() stacks a full-screen cover image under a translucent dark shade, panel() makes
 * the padded gradient card, and attach() places that card in a centred, scrollable row on top of
 * the base, so base() must exist before attach() is called. The remaining helpers fill the card
 * with styled headings, choice buttons, text, titles and action rows. Sizes shrink whenever
 * compact() reports a small screen.
 */
package net.evnelix.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import net.evnelix.mobile.preview.R;

final class LoginScene {
    private LoginScene() {
    }

    /**
     * Converts dp to pixels with the display density and rounds to the nearest pixel, e.g. 10 dp
     * at density 2.75 gives 27.5, which rounds to 28 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // Small screens (phones, short landscape) get a tighter layout.
    static boolean compact(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.screenHeightDp < 430 || config.screenWidthDp < 650;
    }

    /**
     * Radius and stroke are taken as raw pixels, not dp, and the border colour is always the same
     * muted gold.
     */
    static GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(stroke, 0xff9b8654);
        return drawable;
    }

    static GradientDrawable oval(int color) {
        // The 999 corner radius has no visible effect, because setShape(OVAL) makes the drawable
        // an ellipse that fills its bounds.
        GradientDrawable drawable = shape(color, 999, 2);
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    static GradientDrawable card(boolean active) {
        // The active card is warmer and more opaque, with a 3 px border instead of 1 px.
        return shape(active ? 0xe0443d24 : 0xd91b2525, 14, active ? 3 : 1);
    }

    static FrameLayout base(PreviewActivity activity) {
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(0xff071015);
        ImageView art = new ImageView(activity);
        art.setImageResource(R.drawable.resource_download_wuxia);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image is added before the shade, so the shade is drawn over it and darkens the art.
        // Both views fill the frame because -1 is MATCH_PARENT.
        layout.addView(art, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(activity);
        shade.setBackgroundColor(0x88040b10);
        layout.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        return layout;
    }

    static LinearLayout panel(PreviewActivity activity) {
        boolean compact = compact(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, compact ? 14 : 24), dp(activity, compact ? 8 : 16),
                dp(activity, compact ? 14 : 24), dp(activity, compact ? 8 : 16));
        // The card's radius of 16 goes through LoginTheme.shape, so it is in dp there, unlike the
        // pixel values used by shape() in this class.
        panel.setBackground(LoginTheme.shape(panel, 0xf21a3033, 0xf509151b, 0xff8f8157, 16));
        panel.setElevation(dp(activity, 10));
        return panel;
    }

    static void attach(PreviewActivity activity, FrameLayout base, View panel) {
        ScrollView scroll = new ScrollView(activity);
        // With fillViewport the row is stretched to at least the visible height, so its centre
        // gravity also centres a short panel vertically; a taller panel scrolls instead.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        // Panel width follows the screen, clamped to 280..720 dp.
        int width = Math.min(720, Math.max(280, activity.getResources().getConfiguration().screenWidthDp - 32));
        // The width is in dp and is converted here; the height is -2 (WRAP_CONTENT), so the panel
        // grows with its content.
        row.addView(panel, new LinearLayout.LayoutParams(dp(activity, width), -2));
        scroll.addView(row, new FrameLayout.LayoutParams(-1, -1));
        base.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * title and subtitle are string resource ids. The subtitle is added first, so it sits above
     * the title as a small, spaced-out gold caption.
     */
    static void heading(PreviewActivity activity, LinearLayout form, int title, int subtitle) {
        TextView sub = text(activity, activity.getString(subtitle), 11, LoginTheme.GOLD);
        sub.setGravity(Gravity.CENTER);
        sub.setLetterSpacing(0.12f);
        sub.setPadding(0, 0, 0, dp(activity, 6));
        form.addView(sub, new LinearLayout.LayoutParams(-1, -2));
        form.addView(title(activity, activity.getString(title)), new LinearLayout.LayoutParams(-1, -2));
    }

    static void choice(PreviewActivity activity, RadioButton button) {
        // Order matters: the first matching state wins, and the empty state matches everything, so
        // checked must come first or it would never show.
        int[][] states = {new int[]{android.R.attr.state_checked}, new int[]{}};
        int[] colors = {LoginTheme.GOLD, LoginTheme.TEXT};
        button.setTextColor(new android.content.res.ColorStateList(states, colors));
        button.setTextSize(compact(activity) ? 13 : 15);
        // Removing the button drawable hides the radio circle, so the state backgrounds below are
        // the only sign of selection.
        button.setButtonDrawable(null);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
        button.setMinHeight(0);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, LoginTheme.shape(button, 0xff455044, 0xff263c36, LoginTheme.GOLD, 8));
        drawable.addState(new int[]{}, LoginTheme.shape(button, 0xff172b30, 0xff102025, 0xff45605b, 8));
        button.setBackground(drawable);
    }

    /**
     * back and submit share the row's width 1:2 by weight after back's 10 dp right margin. The 48
     * dp buttons sit in a 50 dp row.
     */
    static void actions(PreviewActivity activity, LinearLayout form, LinearLayout row, Button back, Button submit) {
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(activity, 48), 1);
        left.rightMargin = dp(activity, 10);
        row.addView(back, left);
        row.addView(submit, new LinearLayout.LayoutParams(0, dp(activity, 48), 2));
        form.addView(row, new LinearLayout.LayoutParams(-1, dp(activity, 50)));
    }

    /**
     * The size is in sp, the default unit for setTextSize.
     */
    static TextView text(PreviewActivity activity, String value, int size, int color) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        return text;
    }

    static TextView title(PreviewActivity activity, String value) {
        TextView text = text(activity, value, compact(activity) ? 22 : 28, 0xffffd979);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(Typeface.create("serif", Typeface.BOLD));
        text.setShadowLayer(4, 0, 2, 0xff000000);
        return text;
    }

    /**
     * Starts from LoginTheme's secondary style, then sets the size for this screen. label is a
     * string resource id.
     */
    static Button button(PreviewActivity activity, int label) {
        Button button = new Button(activity);
        LoginTheme.button(button, false);
        button.setText(label);
        button.setTextSize(compact(activity) ? 12 : 14);
        button.setAllCaps(false);
        if (compact(activity)) {
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        }
        return button;
    }
}
