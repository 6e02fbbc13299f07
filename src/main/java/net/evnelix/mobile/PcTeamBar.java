/*
 * Draws a collapsible team panel. Its layout comes from an ini asset, and its faction icons and
 * experience thresholds come from two TSV assets. update() rebuilds the member rows, the
 * per-member status rows and the captain id from the latest team snapshot. draw() renders that
 * state scaled to fit the available height and stores the scale in factor. hit() and touch() map
 * touches back through that stored factor, so touch results follow the geometry of the last draw.
 * The header is 23 units tall, each member row is 45 units tall and the bar is 195 units wide;
 * draw and hit must keep these values the same.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Team manage bar rendered from {@code UiTeamManageBar.ini}.
 */
final class PcTeamBar {
    final PreviewActivity activity;
    final PcSprites sprites;
    final PcUiRenderer ui;
    final Map<String, PcUi.Control> controls;
    /**
     * Faction number to sprite id, filled from "F" rows of status-assets.tsv.
     */
    final Map<Integer, Integer> factions = new HashMap<>();
    final long[][] experience;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Tab-split "M" rows of the snapshot. Field 1 is the member id, compared with captain and used
     * as the stats key. Field 3 selects the faction icon, and field 4 is the displayed name.
     */
    final List<String[]> members = new ArrayList<>();
    /**
     * "B" rows keyed by member id. Fields 3 to 6 feed the life and mana meters, and fields 7 and 8
     * feed the experience percentage.
     */
    final Map<String, String[]> stats = new HashMap<>();
    int captain;
    boolean collapsed, capturing;
    /**
     * -2 means no target, -1 means the header band, and 0 or more is a member row index, as
     * returned by hit().
     */
    int pressed = -2;
    /**
     * Scale used by the last draw(); hit() divides by it to return to layout units.
     */
    float factor = 1f;

    PcTeamBar(PreviewActivity activity) throws IOException {
        this.activity = activity;
        sprites = activity.pcSprites();
        ui = new PcUiRenderer(sprites);
        try (Reader reader = new InputStreamReader(activity.getAssets().open("UiTeamManageBar.ini"), StandardCharsets.UTF_8)) {
            controls = PcUi.read(reader, "");
        }
        // TempLife and TempMana are bound as windows, and their _Image children become the meter
        // tracks used by meter().
        PcUi.bind(controls, "Main", PcUi.Kind.WINDOW, null);
        for (String name : new String[]{"TempBox", "TempIconFaction", "CaptainFlag"}) {
            PcUi.bind(controls, name, PcUi.Kind.IMAGE, "Main");
        }
        for (String name : new String[]{"TempRoleName", "TempLevel", "TempExp", "TextExpInfo"}) {
            PcUi.bind(controls, name, PcUi.Kind.TEXT, "Main");
        }
        PcUi.bind(controls, "ButtonShowHide", PcUi.Kind.BUTTON, "Main");
        for (String name : new String[]{"TempLife", "TempMana"}) {
            PcUi.bind(controls, name, PcUi.Kind.WINDOW, "Main");
            PcUi.bind(controls, name + "_Image", PcUi.Kind.IMAGE, name);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("status-assets.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] row = line.split("\t");
                // Only rows with exactly three fields that start with "F" count. Parsing through
                // long and then casting lets a value above the int range wrap instead of throwing.
                if (row.length == 3 && row[0].equals("F")) {
                    factions.put(Integer.parseInt(row[1]), (int) Long.parseLong(row[2]));
                }
            }
        }
        try (Reader reader = new InputStreamReader(activity.getAssets().open("level-exp.tsv"), StandardCharsets.ISO_8859_1)) {
            experience = PcHudLayout.experience(reader);
        }
    }

    // Refresh the cached team state from the latest snapshot.
    void update() {
        // State is cleared before the snapshot is checked, so an empty or absent team leaves
        // captainExists() false, and draw() and hit() then do nothing.
        members.clear();
        stats.clear();
        captain = 0;
        String[] rows = PreviewActivity.teamSnapshot();
        if (rows == null || rows.length == 0) {
            return;
        }
        String[] head = rows[0].split("\t");
        // A header with fewer than three fields, or one that starts with "0", means there is no
        // team. Otherwise field 2 holds the captain id.
        if (head.length < 3 || head[0].equals("0")) {
            return;
        }
        captain = (int) Long.parseLong(head[2]);
        for (String row : rows) {
            // The -1 limit keeps trailing empty fields, so field indices stay fixed even when the
            // last values are blank.
            String[] fields = row.split("\t", -1);
            if (fields[0].equals("M")) {
                members.add(fields);
            } else if (fields[0].equals("B")) {
                // If two "B" rows share an id, the later one replaces the earlier one.
                stats.put(fields[1], fields);
            }
        }
    }

    /**
     * Paints a dark track, then clips the image to the filled share. For example, 30 of 120 gives
     * a fraction of 0.25, so only the left quarter is drawn. A negative current or a maximum of
     * zero or less leaves just the dark track.
     */
    void meter(Canvas canvas, String name, int current, int maximum) {
        PcUi.Control track = controls.get(name + "_Image");
        paint.setColor(0xFF343434);
        canvas.drawRect(track.x, track.y, track.x + track.w, track.y + track.h, paint);
        if (current < 0 || maximum <= 0) {
            return;
        }
        float fraction = Math.max(0f, Math.min(1f, (float) current / maximum));
        canvas.save();
        canvas.clipRect(track.x, track.y, track.x + track.w * fraction, track.y + track.h);
        ui.image(canvas, track, track.x, track.y);
        canvas.restore();
    }

    void draw(Canvas canvas, float height) {
        if (!captainExists()) {
            return;
        }
        PcUi.Control root = controls.get("Main");
        // The scale shrinks to fit the rows above a 235-pixel bottom margin and is clamped to the
        // range 0.6 to 1. For example, with height 400, root.y 40 and 4 members, 125 / 203 ≈ 0.62.
        // The full member count is used even when the bar is collapsed.
        factor = Math.min(1f, Math.max(.6f, (height - 235f - root.y) / (45f * members.size() + 23f)));
        canvas.save();
        canvas.translate(root.x, root.y);
        canvas.scale(factor, factor);
        PcUi.Control button = controls.get("ButtonShowHide");
        button.checked = collapsed;
        ui.button(canvas, button);
        // Two percent per member beyond the first; three members show "Exp +4%".
        ui.text(canvas, controls.get("TextExpInfo"), "Exp +" + 2 * Math.max(0, members.size() - 1) + "%");
        if (!collapsed) {
            for (int row = 0; row < members.size(); ++row) {
                String[] member = members.get(row);
                String[] status = stats.get(member[1]);
                canvas.save();
                // Each row sits 45 units lower in scaled space, matching the row height in hit().
                canvas.translate(0, 45 * row);
                PcUi.Control box = controls.get("TempBox");
                ui.image(canvas, box, box.x, box.y);
                ui.text(canvas, controls.get("TempRoleName"), member[4]);
                PcUi.Control faction = controls.get("TempIconFaction");
                // An unknown faction falls back to sprite 0, and a missing bitmap is skipped.
                Bitmap icon = sprites.bitmap(factions.getOrDefault(Integer.parseInt(member[3]), 0));
                if (icon != null) {
                    canvas.drawBitmap(icon, null, new RectF(faction.x, faction.y, faction.x + faction.w,
                            faction.y + faction.h), paint);
                }
                if ((int) Long.parseLong(member[1]) == captain) {
                    PcUi.Control flag = controls.get("CaptainFlag");
                    ui.image(canvas, flag, flag.x, flag.y);
                }
                String currentExp = "—";
                // Without a status row of at least nine fields, no meters are drawn and the
                // experience text stays a dash.
                if (status != null && status.length >= 9) {
                    meter(canvas, "TempLife", Integer.parseInt(status[3]), Integer.parseInt(status[4]));
                    meter(canvas, "TempMana", Integer.parseInt(status[5]), Integer.parseInt(status[6]));
                    long current = Long.parseLong(status[7]);
                    long required = PcHudLayout.fullExperience(experience, Integer.parseInt(member[2]),
                            Integer.parseInt(status[8]));
                    // A current value of -1 or a requirement of zero or less leaves the dash. For
                    // example, 500 of 2000 gives "25.0%". Locale.ROOT keeps the decimal point a
                    // dot.
                    if (current != -1 && required > 0) {
                        currentExp = String.format(Locale.ROOT, "%.1f%%", current * 100.0 / required);
                    }
                }
                ui.text(canvas, controls.get("TempExp"), member[2] + " / " + currentExp);
                canvas.restore();
            }
        }
        canvas.restore();
    }

    /**
     * Converts a point to layout units. Y from 0 up to 23 is the header, and below that each 45
     * units is one row. For example, localY 100 gives (100 - 23) / 45 = 1, so row 1. Points
     * outside the bar return -2.
     */
    int hit(float x, float y) {
        if (!captainExists()) {
            return -2;
        }
        PcUi.Control root = controls.get("Main");
        float localX = (x - root.x) / factor;
        float localY = (y - root.y) / factor;
        if (localX < 0 || localX > 195) {
            return -2;
        }
        if (localY >= 0f && localY < 23) {
            return -1;
        }
        // When collapsed, only the header band responds.
        if (collapsed) {
            return -2;
        }
        int row = (int) ((localY - 23) / 45);
        return localY >= 23 && row < members.size() ? row : -2;
    }

    boolean captainExists() {
        return captain != 0 && !members.isEmpty();
    }

    /**
     * The scale turns view pixels into the units draw() uses. A DOWN on the bar starts capturing,
     * and every event is then consumed until UP or CANCEL. An UP acts only on the same target as
     * the DOWN. Returns false when not capturing so other handlers can take the event.
     */
    boolean touch(MotionEvent event, float scale) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = hit(event.getX() / scale, event.getY() / scale);
            capturing = pressed != -2;
        }
        if (!capturing) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            int row = hit(event.getX() / scale, event.getY() / scale);
            if (row == pressed) {
                if (row == -1) {
                    collapsed = !collapsed;
                } else if (row >= 0 && row < members.size()) {
                    activity.teamMemberMenu((int) Long.parseLong(members.get(row)[1]));
                }
            }
            capturing = false;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            capturing = false;
        }
        return true;
    }
}
