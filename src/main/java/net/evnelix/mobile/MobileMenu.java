/*
 * Builds and shows the in-game action menu as a dialog of icon buttons laid out on a 12-column
 * grid. load reads the config from the app's external files directory when that file exists and
 * parses, and otherwise from the bundled asset. show asks that config to pack its entries into
 * rows and sizes every cell from the config's dp values and the current screen width. A tapped
 * button dismisses the dialog and passes the entry's action string to the caller. menuIcon renders
 * either a supplied bitmap or a stroked glyph chosen by a builtin key, and Player.HoatDong entries
 * get a marker polled every 500 ms while the dialog shows.
 */
package net.evnelix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Holds only static helpers; show reads the decor view's current width and height, so its sizing
 * follows whatever size the activity window has at the time of the call.
 */
final class MobileMenu {
    /**
     * Returns a new square ARGB bitmap of size pixels. A non-null source is scaled uniformly to
     * fit and centred, and action is then ignored: a 64x32 source at size 32 gets scale 0.5 and is
     * drawn from y 8 to 24. With a null source, action picks a glyph, and any unknown or empty key
     * falls through to the framed diamond at the end.
     */
    private static Bitmap menuIcon(Bitmap source, String action, int size) {
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (source != null) {
            float scale = Math.min(size / (float) source.getWidth(), size / (float) source.getHeight());
            float width = source.getWidth() * scale;
            float height = source.getHeight() * scale;
            canvas.drawBitmap(source, null, new RectF((size - width) / 2f, (size - height) / 2f,
                    (size + width) / 2f, (size + height) / 2f), paint);
            return icon;
        }
        // Built-in icons are drawn on a 32x32 grid
        canvas.scale(size / 32f, size / 32f);
        // All glyphs are gold outlines with a 2-unit round stroke; since the canvas is scaled, the
        // stroke grows with the icon, e.g. 2.5 px at size 40.
        paint.setColor(0xFFEAD18B);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (action.equals("builtin:close")) {
            canvas.drawLine(9, 9, 23, 23, paint);
            canvas.drawLine(23, 9, 9, 23, paint);
        } else if (action.equals("builtin:chat")) {
            Path bubble = new Path();
            bubble.moveTo(5, 5);
            bubble.lineTo(27, 5);
            bubble.quadTo(29, 5, 29, 8);
            bubble.lineTo(29, 22);
            bubble.quadTo(29, 24, 26, 24);
            bubble.lineTo(13, 24);
            bubble.lineTo(6, 29);
            bubble.lineTo(6, 24);
            bubble.quadTo(3, 24, 3, 21);
            bubble.lineTo(3, 8);
            bubble.quadTo(3, 5, 5, 5);
            canvas.drawPath(bubble, paint);
            // Switching to fill after the outline makes the dots solid; x takes 9, 16 and 23.
            paint.setStyle(Paint.Style.FILL);
            for (int x = 9; x <= 23; x += 7) {
                canvas.drawCircle(x, 14, 1.5f, paint);
            }
        } else if (action.equals("builtin:map")) {
            Path map = new Path();
            map.moveTo(3, 7);
            map.lineTo(11, 3);
            map.lineTo(21, 7);
            map.lineTo(29, 3);
            map.lineTo(29, 25);
            map.lineTo(21, 29);
            map.lineTo(11, 25);
            map.lineTo(3, 29);
            map.close();
            canvas.drawPath(map, paint);
            canvas.drawLine(11, 3, 11, 25, paint);
            canvas.drawLine(21, 7, 21, 29, paint);
        } else if (action.equals("builtin:rank")) {
            // Three outlined bars of different heights under a crown outline.
            canvas.drawRect(3, 20, 11, 29, paint);
            canvas.drawRect(12, 15, 20, 29, paint);
            canvas.drawRect(21, 23, 29, 29, paint);
            Path crown = new Path();
            crown.moveTo(9, 5);
            crown.lineTo(12, 9);
            crown.lineTo(16, 2);
            crown.lineTo(20, 9);
            crown.lineTo(23, 5);
            crown.lineTo(22, 12);
            crown.lineTo(10, 12);
            crown.close();
            canvas.drawPath(crown, paint);
        } else if (action.equals("builtin:layout")) {
            // Three slider rows at y 7, 16 and 25; the middle knob sits at x 22 and the others at
            // x 10, and each line stops 3 units short of the knob's centre so it meets the
            // 6-unit-wide knob's edge.
            for (int row = 0; row < 3; row++) {
                float y = 7 + row * 9;
                float split = row == 1 ? 22 : 10;
                canvas.drawLine(3, y, split - 3, y, paint);
                canvas.drawLine(split + 3, y, 29, y, paint);
                canvas.drawRoundRect(new RectF(split - 3, y - 4, split + 3, y + 4), 1, 1, paint);
            }
        } else if (action.equals("builtin:hud")) {
            // A window frame with a title bar and a left side column, plus two text lines.
            canvas.drawRoundRect(new RectF(2, 4, 30, 28), 3, 3, paint);
            canvas.drawLine(2, 11, 30, 11, paint);
            canvas.drawLine(11, 11, 11, 28, paint);
            canvas.drawLine(16, 17, 25, 17, paint);
            canvas.drawLine(16, 22, 25, 22, paint);
        } else {
            // Fallback glyph for every other key, including the empty key show passes when no
            // builtin applies.
            canvas.drawRoundRect(new RectF(4, 4, 28, 28), 5, 5, paint);
            Path diamond = new Path();
            diamond.moveTo(16, 8);
            diamond.lineTo(24, 16);
            diamond.lineTo(16, 24);
            diamond.lineTo(8, 16);
            diamond.close();
            canvas.drawPath(diamond, paint);
        }
        return icon;
    }

    /**
     * getExternalFilesDir can return null when that storage is unavailable, and then only the
     * asset is read. A local file that fails to read or parse, including one with no supported
     * entries, is logged, reported with a short toast and replaced by the bundled asset; an error
     * from the asset itself propagates to the caller.
     */
    static MobileMenuConfig load(Activity activity) throws IOException {
        File local = null;
        File external = activity.getExternalFilesDir(null);
        if (external != null) {
            local = new File(external, MobileMenuConfig.FILE);
        }
        if (local != null && local.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(local), StandardCharsets.UTF_8)) {
                return MobileMenuConfig.read(reader);
            } catch (IOException | RuntimeException error) {
                Log.w("JX_MENU", "Invalid local menu config; using bundled file", error);
                Toast.makeText(activity, "Cấu hình Menu không hợp lệ; đang dùng mặc định.", Toast.LENGTH_SHORT).show();
            }
        }
        try (Reader reader = new InputStreamReader(activity.getAssets().open(MobileMenuConfig.FILE), StandardCharsets.UTF_8)) {
            return MobileMenuConfig.read(reader);
        }
    }

    /**
     * Rebuilds the whole view tree on every call. icons may return null for an entry, which then
     * gets a built-in glyph; rewardDot may be null, giving a plain red disc; rewardClaimable is
     * polled only when at least one Player.HoatDong entry exists.
     */
    static void show(Activity activity,
                     MobileMenuConfig menu,
                     Function<MobileMenuConfig.Entry, Bitmap> icons,
                     Bitmap rewardDot,
                     BooleanSupplier rewardClaimable,
                     Consumer<String> onAction) {
        float density = activity.getResources().getDisplayMetrics().density;
        View root = activity.getWindow().getDecorView();
        int screenW = root.getWidth();
        int screenH = root.getHeight();
        // Padding and gap are capped at 6 and 4 dp here, below their config maximums of 48 and 32,
        // then turned into pixels; PaddingDp 12 at density 2 gives 12 px.
        int maxPad = Math.round(Math.min(menu.padding, 6) * density);
        int maxGap = Math.round(Math.min(menu.gap, 4) * density);
        int cell = Math.round(menu.rowHeight * density);
        // The dialog width is the configured width, but at least 8 dp narrower than the screen on
        // each side: WidthDp 700, density 2 and a 1080 px screen give min(1048, 1400) = 1048 px.
        int width = Math.min(screenW - Math.round(16 * density), Math.round(menu.width * density));
        // The small layout (ColSmall spans) is chosen from the effective width in dp, so 1048 px
        // at density 2 is 524 dp, which is small under the default 600 dp breakpoint.
        boolean small = width / density < menu.breakpoint;
        List<List<MobileMenuConfig.Entry>> rows = menu.rows(small);

        // The dialog is created before the buttons so their click handlers can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(maxPad, maxPad, maxPad, maxPad);
        panel.setBackgroundColor(0xFF192A25);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Every reward marker is collected here so the poller below can toggle them all together.
        List<View> rewardDots = new ArrayList<>();

        for (List<MobileMenuConfig.Entry> pcRow : rows) {
            LinearLayout row = new LinearLayout(activity);
            row.setBaselineAligned(false);
            // Each row splits its width into 12 weight units, so an entry's span is its share of
            // 12 columns; spans summing below 12 leave empty space at the right.
            row.setWeightSum(12);
            for (MobileMenuConfig.Entry item : pcRow) {
                FrameLayout cellHost = new FrameLayout(activity);
                // Width 0 with the span as weight lets the row size each host from the weights;
                // the host height includes one gap so every row is cell + gap tall.
                row.addView(cellHost, new LinearLayout.LayoutParams(0, cell + maxGap, item.span(small)));

                FrameLayout button = new FrameLayout(activity);
                FrameLayout.LayoutParams buttonLp = new FrameLayout.LayoutParams(-1, cell);
                // The gap is split into left and right margins with the odd pixel going right (gap
                // 7 gives 3 and 4); the top margin reuses the left half, and the rest of the gap
                // is left below the button inside the taller host.
                int left = maxGap / 2;
                int right = maxGap - left;
                buttonLp.setMargins(left, left, right, 0);
                cellHost.addView(button, buttonLp);
                GradientDrawable back = new GradientDrawable();
                back.setColor(0xFF2D463C);
                back.setCornerRadius(6 * density);
                back.setStroke(1, 0xFF7A8B68);
                // The ripple uses the rounded background as content and a null mask, so the
                // translucent highlight is bounded by that same shape.
                button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x557CAA96), back, null));
                button.setClickable(true);
                button.setFocusable(true);
                // The tip is the accessible label, which is why the icon and marker below are
                // hidden from accessibility.
                button.setContentDescription(item.tip);
                button.setOnClickListener(view -> {
                    dialog.dismiss();
                    onAction.accept(item.action);
                });

                // Text made only of whitespace counts as none: the icon is then centred with a 2
                // dp inset instead of left-aligned with 6 dp.
                boolean hasText = !item.text.trim().isEmpty();
                LinearLayout content = new LinearLayout(activity);
                content.setGravity((hasText ? Gravity.START : Gravity.CENTER) | Gravity.CENTER_VERTICAL);
                int inset = Math.round((hasText ? 6 : 2) * density);
                content.setPadding(inset, 0, inset, 0);
                button.addView(content, new FrameLayout.LayoutParams(-1, -1));

                // The icon is the configured size in pixels, capped by the cell height less 8 dp
                // and by the cell's content width, and never below 8 px. At density 2 with a 1048
                // px dialog, padding 12, gap 8, span 4, a 52 dp row and a label: cell 104,
                // cellWidth round(1024*4/12) = 341, textWidth 341-8-24 = 309, available min(88,
                // 309) = 88, icon min(60, 88) = 60 px.
                int innerInset = inset * 2;
                int cellWidth = Math.round((width - maxPad * 2) * item.span(small) / 12f);
                int textWidth = Math.max(12, cellWidth - maxGap - innerInset);
                int available = Math.min(cell - Math.round(8 * density), textWidth);
                int iconPx = Math.max(8, Math.min(Math.round(menu.iconSize * density), available));
                // An explicit builtin: icon key wins; otherwise three actions get a fixed glyph
                // and the rest get an empty key, which yields the diamond only when icons returns
                // null for the entry.
                String builtIn = item.icon.startsWith("builtin:") ? item.icon
                        : item.action.equals("Player.InputEdit") ? "builtin:chat"
                        : item.action.equals("Mobile.Layout") ? "builtin:layout"
                        : item.action.equals("Mobile.ToggleHud") ? "builtin:hud" : "";
                ImageView icon = new ImageView(activity);
                icon.setImageBitmap(menuIcon(icons.apply(item), builtIn, iconPx));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                content.addView(icon, new LinearLayout.LayoutParams(iconPx, iconPx));

                if (hasText) {
                    TextView label = new TextView(activity);
                    label.setText(item.text);
                    label.setTextSize(menu.textSize);
                    label.setTextColor(0xFFEEE3C6);
                    // The label takes all width left after the icon through its weight of 1 and is
                    // cut with an ellipsis after two lines.
                    label.setMaxLines(2);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, -2, 1);
                    labelLp.leftMargin = Math.round(6 * density);
                    content.addView(label, labelLp);
                }

                // Only entries whose action is exactly Player.HoatDong carry a reward marker; it
                // starts invisible and only the poller below shows it.
                if (item.action.equals("Player.HoatDong")) {
                    View dot = new View(activity) {
                        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        @Override
                        protected void onDraw(Canvas canvas) {
                            // The supplied bitmap is stretched over the marker's square bounds;
                            // without one, a red disc whose diameter is the shorter side is drawn.
                            if (rewardDot != null) {
                                canvas.drawBitmap(rewardDot, null, new RectF(0, 0, getWidth(), getHeight()), paint);
                            } else {
                                paint.setColor(0xFFFF4040);
                                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                                        Math.min(getWidth(), getHeight()) / 2f, paint);
                            }
                        }
                    };
                    FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(
                            Math.round(menu.dotSize * density), Math.round(menu.dotSize * density),
                            Gravity.END | Gravity.TOP);
                    // Anchors the marker 3 dp inside the button's top-right corner.
                    dotLp.topMargin = dotLp.rightMargin = Math.round(3 * density);
                    dot.setVisibility(View.INVISIBLE);
                    dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    button.addView(dot, dotLp);
                    rewardDots.add(dot);
                }
            }
            grid.addView(row);
        }

        // The close button takes the last column of the final row, or a new row if that one is full
        int lastSpan = 0;
        // Sums the spans already used in the final row, 0 when there are no rows.
        if (!rows.isEmpty()) {
            for (MobileMenuConfig.Entry item : rows.get(rows.size() - 1)) {
                lastSpan += item.span(small);
            }
        }
        int gridRows = rows.size();
        LinearLayout tail;
        // The close button needs one free column, so a new row is added when there are no rows or
        // the final row is full; rows never sum past 12, so lastSpan > 11 means exactly 12.
        // gridRows counts this extra row for the body height below.
        if (rows.isEmpty() || lastSpan > 11) {
            tail = new LinearLayout(activity);
            tail.setWeightSum(12);
            grid.addView(tail);
            gridRows++;
            lastSpan = 0;
        } else {
            // At this point grid holds only the row views added in the loop, so its last child is
            // the final entry row.
            tail = (LinearLayout) grid.getChildAt(grid.getChildCount() - 1);
        }
        // A spacer of weight 11 - lastSpan pushes the close button into column 12: spans 4 and 4
        // leave a 3-column spacer, and at exactly 11 no spacer is needed.
        if (lastSpan < 11) {
            tail.addView(new View(activity), new LinearLayout.LayoutParams(0, cell + maxGap, 11 - lastSpan));
        }
        FrameLayout closeHost = new FrameLayout(activity);
        tail.addView(closeHost, new LinearLayout.LayoutParams(0, cell + maxGap, 1));
        ImageButton close = new ImageButton(activity);
        // The close button always draws the built-in cross at 28 dp, and CENTER_INSIDE shrinks it
        // only when the button is smaller.
        close.setImageBitmap(menuIcon(null, "builtin:close", Math.round(28 * density)));
        close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        close.setPadding(0, 0, 0, 0);
        close.setContentDescription("Đóng");
        GradientDrawable closeBack = new GradientDrawable();
        closeBack.setColor(0xFF2D463C);
        closeBack.setCornerRadius(6 * density);
        closeBack.setStroke(1, 0xFF7A8B68);
        close.setBackground(new RippleDrawable(ColorStateList.valueOf(0x557CAA96), closeBack, null));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(-1, cell);
        int closeLeft = maxGap / 2;
        int closeRight = maxGap - closeLeft;
        closeLp.setMargins(closeLeft, closeLeft, closeRight, 0);
        closeHost.addView(close, closeLp);
        close.setOnClickListener(view -> dialog.dismiss());

        scroll.addView(grid);
        // The scroll body is as tall as all rows, but no taller than the screen minus the panel
        // padding and 24 dp, and never under one cell; longer menus scroll. Five rows of 112 px
        // give 560 px.
        int maxBody = Math.max(cell, screenH - maxPad * 2 - Math.round(24 * density));
        int bodyHeight = Math.min(gridRows * (cell + maxGap), maxBody);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, bodyHeight));
        // Zero spacing so the panel's own padding is the only inset.
        dialog.setView(panel, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // These window calls follow show so they act on the window as shown; the transparent
        // background leaves the panel colour as the only frame, and the width is pinned to the
        // computed width.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        if (!rewardDots.isEmpty()) {
            // Poll the reward state while the dialog is open
            Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    if (!dialog.isShowing()) {
                        return;
                    }
                    boolean claimable = rewardClaimable.getAsBoolean();
                    for (View dot : rewardDots) {
                        dot.setVisibility(claimable ? View.VISIBLE : View.INVISIBLE);
                    }
                    panel.postDelayed(this, 500);
                }
            };
            dialog.setOnDismissListener(gone -> panel.removeCallbacks(refresh));
            // The first check is queued on the UI thread rather than run inline, so the markers
            // update just after show returns.
            panel.post(refresh);
        }
    }
}
