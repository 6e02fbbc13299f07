/*
 * Builds and shows a modal choice dialog entirely in code. It has a header with the title and a
 * close button, and a height-capped scrolling body holding the message, a separator and then
 * either option buttons or continue/confirm buttons. Both entry points forward to the private
 * show(), which measures the window, assembles the view tree, shows the dialog and then sizes its
 * window. The IntConsumer gets the option's position minus one, since rows[0] is the message,
 * while the close button only dismisses and never calls it.
 */
package net.evnelix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

import net.evnelix.mobile.preview.R;

/** Hộp thoại lựa chọn của NPC: nền tối, nút có ripple và đường phân cách. */
final class NpcChoiceDialog {
    /**
     * Converts dp to pixels using display density, rounded: 12 dp at density 2.0 gives 24 px.
     */
    private static int dp(Activity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Flat rectangle with a fill and a 1-pixel border; the stroke width is in raw pixels, not dp.
     */
    private static GradientDrawable panel(int fill, int stroke) {
        GradientDrawable r = new GradientDrawable();
        r.setColor(fill);
        r.setStroke(1, stroke);
        return r;
    }

    /**
     * setTextSize with a bare number uses sp units.
     */
    private static TextView text(Activity a, String value, int sp, int color) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Styled choice button. Its text is grey when disabled and light in every other state. Pressed
     * or focused backgrounds are brighter, and the empty state set must be added last because
     * StateListDrawable picks the first matching entry. A translucent ripple is layered on top.
     * The background tint and state-list animator are cleared so the theme does not recolour or
     * animate the custom background. Both min-height setters are used because TextView and View
     * each keep their own minimum.
     */
    private static Button choice(Activity a, String label) {
        Button b = new Button(a);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10));
        b.setMinHeight(dp(a, 48));
        b.setMinimumHeight(dp(a, 48));
        b.setMinimumWidth(0);
        b.setMinWidth(0);
        b.setTextColor(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[0]
        }, new int[] { 0xff777d72, 0xffe2e3d5 }));
        b.setBackgroundTintList(null);
        StateListDrawable down = new StateListDrawable();
        down.addState(new int[] { android.R.attr.state_pressed }, panel(0xff454e38, 0xffc6cc9c));
        down.addState(new int[] { android.R.attr.state_focused }, panel(0xff454e38, 0xffc6cc9c));
        down.addState(new int[0], panel(0xff29312a, 0xff495041));
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x44d9d8a0), down, null));
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * Forwards with requestedColumns 0, which picks columns from the screen width, and with no
     * icons.
     */
    static AlertDialog show(
            Activity activity,
            String title,
            String[] rows,
            boolean inlineSingle,
            boolean enabled,
            boolean closeOnly,
            boolean yesNo,
            IntConsumer chosen
    ) {
        return show(activity, title, rows, inlineSingle, enabled,
                closeOnly, yesNo, chosen, 0, null);
    }

    /**
     * Always inline and enabled with three columns; icons[i] belongs to rows[i + 1], and missing
     * or null entries show no icon.
     */
    static AlertDialog showGrid(
            Activity activity,
            String title,
            String[] rows,
            Bitmap[] icons,
            IntConsumer chosen) {
        return show(activity, title, rows, true, true, false, false,
                chosen, 3, icons);
    }

    /**
     * When inlineSingle is true, rows[0] is the message and every later row becomes a button, so
     * rows must not be empty. Otherwise all rows are joined with blank lines into the message and
     * no option buttons are built.
     */
    private static AlertDialog show(
            Activity activity,
            String title,
            String[] rows,
            boolean inlineSingle,
            boolean enabled,
            boolean closeOnly,
            boolean yesNo,
            IntConsumer chosen,
            int requestedColumns,
            Bitmap[] icons) {
        // Display metrics are used only until the decor view has been laid out with a non-zero
        // size.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() > 0) screenWidth = decor.getWidth();
        if (decor.getHeight() > 0) screenHeight = decor.getHeight();

        final int headerHeight = dp(activity, 44);
        // The body may take 90% of the height minus the header, but never less than 80 dp: a 1000
        // px tall window at density 2 gives 900 − 88 = 812 px.
        final int bodyMaximum = Math.max(dp(activity, 80),
                (int) (screenHeight * 0.90f) - headerHeight);

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(dp(activity, 2), dp(activity, 2), dp(activity, 2), dp(activity, 2));
        shell.setBackground(panel(0xff1e2821, 0xff8e9070));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Thanh tiêu đề nền kem.
        header.setBackground(panel(0xffb1b396, 0xff73775e));
        // An empty square the same size as the close button balances the header, so the weighted
        // title stays centred.
        header.addView(new View(activity), new LinearLayout.LayoutParams(
                headerHeight, headerHeight));
        TextView heading = text(activity, title, 17, 0xff283024);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setGravity(Gravity.CENTER);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heading, new LinearLayout.LayoutParams(
                0, headerHeight, 1f));
        // Reuses choice() styling, then clears its padding and minimum heights so the glyph fits
        // the square header cell.
        Button close = choice(activity, "×");
        close.setGravity(Gravity.CENTER);
        close.setTextSize(25);
        close.setPadding(0, 0, 0, 0);
        close.setIncludeFontPadding(false);
        close.setMinHeight(0);
        close.setMinimumHeight(0);
        close.setContentDescription(activity.getString(R.string.action_close));
        close.setTextColor(0xff283024);
        close.setBackground(panel(0xffb1b396, 0xff73775e));
        close.setOnClickListener(ignored -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(
                headerHeight, headerHeight));
        shell.addView(header);

        // Giới hạn chiều cao phần thân để danh sách dài cuộn được thay vì
        // đẩy hộp thoại vượt quá màn hình.
        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // AT_MOST replaces whatever height spec the parent passes, so short content still
                // wraps and tall content scrolls within bodyMaximum.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        bodyMaximum, MeasureSpec.AT_MOST));
            }
        };
        scroll.setClipToPadding(false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 18));
        TextView message = text(activity, inlineSingle
                ? rows[0] : String.join("\n\n", rows), 14, 0xffdedfd1);
        message.setPadding(0, 0, 0, dp(activity, 14));
        body.addView(message);
        TextView separator = text(activity,
                "──────────── ◇ ────────────", 12, 0xff737b65);
        separator.setGravity(Gravity.CENTER);
        body.addView(separator);

        if (inlineSingle) {
            // Uses requestedColumns when positive; otherwise 1 column below 440 dp of width and 2
            // columns from 440 dp up.
            int columns = requestedColumns > 0 ? requestedColumns
                    : (screenWidth <
                    dp(activity, 440) ? 1 : 2);
            // Starts at 1 because rows[0] is the message. Each pass fills one line of `columns`
            // equal-weight cells, padding with empty views once rows run out so button widths stay
            // equal. For example, 5 rows in 3 columns give rows 1–3 on the first line and row 4
            // plus two spacers on the second.
            int row = 1;
            while (row < rows.length) {
                LinearLayout line = new LinearLayout(activity);
                line.setBaselineAligned(false);
                for (int column = 0; column < columns; column++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    params.topMargin = dp(activity, 8);
                    if (column > 0) params.leftMargin = dp(activity, 12);
                    // index is assigned once, so the click lambda can capture it; row keeps
                    // changing and could not be captured.
                    int index;
                    if (row < rows.length) {
                        index = row;
                        row++;
                        Button option = choice(activity, rows[index]);
                        if (icons != null && index - 1 < icons.length
                                && icons[index - 1] != null) {
                            Bitmap icon = icons[index - 1];
                            BitmapDrawable drawable =
                                    new BitmapDrawable(
                                            activity.getResources(), icon);
                            int side = dp(activity, 32);
                            // Fits the icon inside a 32 dp square while keeping its aspect ratio:
                            // at density 2 the side is 64 px, so a 128×64 bitmap scales by 0.5 to
                            // 64×32.
                            float scale = Math.min(side / (float) icon.getWidth(),
                                    side / (float) icon.getHeight());
                            drawable.setBounds(0, 0,
                                    Math.round(icon.getWidth() * scale),
                                    Math.round(icon.getHeight() * scale));
                            option.setCompoundDrawables(null, drawable,
                                    null, null);
                            option.setCompoundDrawablePadding(dp(activity, 4));
                        }
                        option.setEnabled(enabled);
                        // Reports a zero-based option position: the button for rows[1] sends 0.
                        option.setOnClickListener(ignored -> chosen.accept(index - 1));
                        line.addView(option, params);
                    } else {
                        line.addView(new View(activity), params);
                    }
                }
                body.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else if (closeOnly && enabled) {
            Button continuation = choice(activity, activity.getString(
                    yesNo ? R.string.action_confirm : R.string.action_continue));
            continuation.setOnClickListener(ignored -> chosen.accept(yesNo ? 1 : 0));
            body.addView(continuation);
            if (yesNo) {
                Button negative = choice(activity, activity.getString(R.string.action_no));
                negative.setOnClickListener(ignored -> chosen.accept(0));
                body.addView(negative);
            }
        }

        scroll.addView(body);
        shell.addView(scroll);
        // Zero view spacing lets the shell fill the dialog frame, and touches outside the dialog
        // do not dismiss it.
        dialog.setView(shell, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Applied after show(): a transparent window background leaves only the shell's panel
        // visible. The width is the smaller of 620 dp and 94% of the screen width, and the height
        // wraps the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(0));
            dialog.getWindow().setLayout(
                    Math.min(dp(activity, 620), (int) (screenWidth * 0.94f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
