/*
 * Shows a window with eight meridians, each with sixteen points, and lets the user open the next
 * point through a server action. The constructor reads meridian names, point labels and tips from
 * meridians.tsv, and tab icons from skills.tsv. It then clones template controls into eight tabs
 * and sixteen point buttons. update stores the latest service state and requests a redraw. draw
 * and connections paint progress from that state for the selected meridian, and activate switches
 * tabs or shows a confirmation dialog for a point.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.evnelix.mobile.preview.R;

final class PcMeridians extends PcServiceWindow {
    /**
     * Starts as an empty state, so drawing works before the first update arrives.
     */
    private PcServices.State state = new PcServices.State();
    /**
     * Index of the shown meridian, from 0 to 7; it picks the row of points and tips and the level
     * in state.levels.
     */
    private int selected;
    private final int[] icons = new int[8];
    private final String[] names = new String[8];
    /**
     * Indexed by meridian, then point from 0 to 15; tips has the same layout.
     */
    private final String[][] points = new String[8][16];
    private final String[][] tips = new String[8][16];

    PcMeridians(PreviewActivity a) throws IOException {
        super(a, "UiKinhMach");
        bind(PcUi.Kind.TEXT, "Title", "TitleChanNguyen", "TitleChanHoMach");
        bind(PcUi.Kind.BUTTON, "CloseBtn", "BtnPoint", "BgTab");
        try (var r = new BufferedReader(new InputStreamReader(a.getAssets().open("meridians.tsv"),
                StandardCharsets.UTF_8))) {
            for (String s; (s = r.readLine()) != null; ) {
                // The limit of -1 keeps trailing empty fields, so columns are not lost when the
                // last ones are blank.
                String[] p = s.split("\t", -1);
                // Rows marked T give a meridian name; any other row gives a point label and tip,
                // with the point index in column 2.
                int m = num(p[1]);
                if (p[0].equals("T")) names[m] = p[2];
                else {
                    int q = num(p[2]);
                    points[m][q] = p[3];
                    tips[m][q] = p[4];
                }
            }
        }
        try (var r = new BufferedReader(new InputStreamReader(a.getAssets().open("skills.tsv"),
                StandardCharsets.UTF_8))) {
            for (String s; (s = r.readLine()) != null; ) {
                String[] p = s.split("\t", -1);
                // Meridian skills are numbered from 1850 onward
                int m = num(p[0]) - 1850;
                // The icon id is parsed as a long and then cast, which keeps only its low 32 bits.
                if (m >= 0 && m < 8 && p.length > 7) icons[m] = (int) Long.parseLong(p[7]);
            }
        }
        PcUi.Control setting = controls.get("Setting");
        PcUi.Control button = controls.get("BtnTab");
        String[] padding = setting.value("PADDING_START", "0,0").split(",");
        String[] spacing = setting.value("PADDING_TAB", "0,92").split(",");
        // Tabs sit in two columns 50 apart, with rows spaced by the second PADDING_TAB value; for
        // example, tab 3 lands at column 1 and row 1, so x is button.x + padding + 50 - 3 and y is
        // button.y + padding + 92 - 2 with the default spacing.
        for (int i = 0; i < 8; i++) {
            PcUi.Control c = copy("BgTab", "Tab" + i,
                    button.x + num(padding[0]) + (i % 2) * 50f - 3,
                    button.y + num(padding[1]) + (i / 2) * num(spacing[1]) - 2);
            if (c != null) {
                c.w = c.h = 42;
            }
        }
        for (int i = 0; i < 16; i++) copy("BtnPoint", "Point" + i, 0, 0);
        // The templates are only sources for the copies and are hidden, so they are not drawn
        // themselves.
        controls.get("BtnPoint").visible = controls.get("BgTab").visible = false;
        position();
    }

    void update(PcServices.State s) {
        state = s;
        if (!s.online) dismiss();
        invalidate();
    }

    private void position() {
        for (int i = 0; i < 16; i++) {
            // Layout controls are named from Mer2 upward, so meridian 0 takes its point positions
            // from Mer2Point_0 and following.
            PcUi.Control source = controls.get("Mer" + (selected + 2) + "Point_" + i);
            PcUi.Control c = controls.get("Point" + i);
            if (source != null && c != null) {
                c.x = source.x + 20;
                c.y = source.y + 27;
            }
        }
    }

    @Override
    String value(String key) {
        return switch (key) {
            case "TitleChanNguyen" -> "Chân Nguyên: " + state.chanNguyen + " điểm";
            case "TitleChanHoMach" -> "Hộ Mạch Đơn: " + state.hoMach;
            default -> null;
        };
    }

    private void connections(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xFFF9FAF5);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(12);
        paint.clearShadowLayer();
        for (int i = 0; i < 16; i++) {
            PcUi.Control c = controls.get("Point" + i);
            float width = paint.measureText(points[selected][i]);
            // Even points have labels ending at x 305 and odd points have labels starting at x
            // 105, so the leader line runs to the near edge of its label.
            float x = i % 2 == 0 ? 305 - width + 5 : 105 + width + 1;
            canvas.drawLine(c.x + 5, c.y + 5, x, c.y + 5, paint);
        }
        for (int i = 0; i + 1 < 16; i++) {
            PcUi.Control a = controls.get("Point" + i), b = controls.get("Point" + (i + 1));
            float dx = b.x - a.x, dy = b.y - a.y;
            // Thicken the segment across its main direction
            float offsetX = Math.abs(dx) >= Math.abs(dy) ? 0 : 1;
            float offsetY = offsetX == 0 ? 1 : 0;
            // A segment turns cyan only once both of its ends are open; for example, level 3
            // lights the segments 0–1 and 1–2.
            paint.setColor(state.levels[selected] > i + 1 ? 0xFF00E5FF : 0xFF0D0F0A);
            for (int offset = -1; offset <= 1; offset++)
                canvas.drawLine(a.x + 5 + offset * offsetX, a.y + 5 + offset * offsetY,
                        b.x + 5 + offset * offsetX, b.y + 5 + offset * offsetY, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // Buttons are painted after the lines so they cover the line ends.
        for (int i = 0; i < 16; i++) ui.button(canvas, controls.get("Point" + i));
    }

    @Override
    void draw(Canvas canvas) {
        // The checked flags must be set before drawBase, which draws the buttons from them.
        for (int i = 0; i < 8; i++) controls.get("Tab" + i).checked = selected == i;
        for (int i = 0; i < 16; i++)
            controls.get("Point" + i).checked = state.levels[selected] > i;
        drawBase(canvas);
        connections(canvas);
        for (int i = 0; i < 8; i++) {
            PcUi.Control c = controls.get("Tab" + i);
            if (selected == i)
                outline(canvas, new RectF(c.x, c.y, c.x + 42, c.y + 42), 0xFF00E5FF);
            icon(canvas, icons[i], new RectF(c.x + 3, c.y + 2, c.x + 39, c.y + 38));
            // The count includes bonus levels, and the colour changes whenever a bonus is present.
            label(canvas, (state.levels[i] + state.adds[i]) + "/16", c.x + 3, c.y + 43, 42, 14, 12,
                    state.adds[i] != 0 ? 0xFF6464FF : 0xFFDAFFA5);
        }
        for (int i = 0; i < 16; i++) {
            PcUi.Control c = controls.get("Point" + i);
            String text = points[selected][i];
            paint.setTextSize(12);
            float width = paint.measureText(text);
            label(canvas, text, i % 2 == 0 ? 305 - width : 105, c.y - 2, width + 1, 15, 12,
                    state.levels[selected] > i ? 0xFF00E5FF : 0xFFF9FAF5);
        }
        if (state.pending)
            label(canvas, "Đang chờ server…", 110, 358, 195, 18, 12, 0xFFFFDC82);
    }

    @Override
    void activate(String key) {
        if (key.equals("CloseBtn")) dismiss();
        else if (key.startsWith("Tab")) {
            selected = num(key.substring(3));
            position();
        } else if (key.startsWith("Point")) {
            int index = num(key.substring(5));
            // Only the next closed point can be opened; for example, at level 3 point 3 opens,
            // points 0–2 report they are already open, and points 4 and above report a
            // prerequisite.
            boolean open = index == state.levels[selected] && !state.pending && ready();
            // The server expects the skill id 1850 plus the meridian index and a point number
            // counted from 1.
            int id = 1850 + selected, point = index + 1;
            int text = open ? R.string.meridian_open_confirm
                    : index < state.levels[selected] ? R.string.meridian_opened : R.string.meridian_prerequisite;
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle(names[selected] + " • " + points[selected][index])
                    .setMessage(activity.getString(text, tips[selected][index]))
                    .setNegativeButton(R.string.action_close, null);
            if (open)
                dialog.setPositiveButton(R.string.ui_khai_thong, (_dialog, _id) -> sent(
                        PreviewActivity.serviceAction(5, state.serial, id, point)));
            dialog.show();
        }
    }
}
