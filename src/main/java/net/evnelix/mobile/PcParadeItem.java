package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PcParadeItem extends PcServiceWindow {
    static final class Item {
        int slot, id, nature, genre, detail, particular, series, level, luck, locked, expire, seed;
        int[] magic = new int[16];
    }
    /**
     * The H row's values plus the items keyed by their slot number; name and account stay empty
     * strings until a header is parsed.
     */
    static final class State {
        int serial, target, level, rebirth, sex, faction, rank, pk;
        int strength, dexterity, vitality, energy, life, mana;
        String name = "", account = "";
        Map<Integer, Item> items = new HashMap<>();
    }
    /**
     * An item's slot number is its index here: draw and touch look up state.items by index, so
     * slot 0 lands in Cap and 14 in Shipin, and items with other slot numbers are parsed but never
     * shown.
     */
    private static final String[] SLOT = {"Cap", "Cloth", "Sash", "Weapon", "Shoes",
            "Bangle", "Necklace", "Ring1", "Ring2", "Pendant", "Horse", "Mask",
            "Mantle", "Signet", "Shipin"};
    private final InventoryUi catalog;
    private final Map<Integer, Integer> factions = new HashMap<>();
    private final PcItemDetails details;
    private State state;
    private Item selected;
    private String title = "";
    private List<PcItemDetails.Line> lines = Collections.emptyList();
    /**
     * Holds the tooltip rectangle from the last drawOverlay, which overlayTouch uses to tell taps
     * inside from outside; tooltipScroll stays between 0 and tooltipMax.
     */
    private final RectF tooltip = new RectF();
    private float tooltipScroll, tooltipMax, lastY;
    private boolean tooltipTouch;

    PcParadeItem(PreviewActivity activity) throws IOException {
        super(activity, "UiParadeItem");
        width = 330;
        catalog = activity.itemCatalog();
        // Each slot is bound as a WINDOW control whose rectangle draw and touch use for the icon
        // and hit test.
        for (String name : SLOT) bind(PcUi.Kind.WINDOW, name);
        bind(PcUi.Kind.TEXT, "Name", "TransLife", "WorldRank", "PKValue", "AccInfo");
        bind(PcUi.Kind.IMAGE, "FactionIcon");
        bind(PcUi.Kind.BUTTON, "Close");
        try (Reader magic = new InputStreamReader(activity.getAssets().open("item-magic-desc.ini"), StandardCharsets.UTF_8);
             Reader skills = new InputStreamReader(activity.getAssets().open("skills.tsv"), StandardCharsets.UTF_8)) {
            details = new PcItemDetails(magic, skills);
        }
        try (BufferedReader status = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("status-assets.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = status.readLine()) != null) {
                String[] cell = line.split("\t");
                // An F row maps a faction number to a sprite id; the id is parsed as long and
                // cast, so 3000000000 keeps its low 32 bits and becomes -1294967296.
                if (cell.length == 3 && cell[0].equals("F")) {
                    try {
                        factions.put(Integer.parseInt(cell[1]),
                                (int) Long.parseLong(cell[2]));
                    } catch (Exception ignored) {
                        // Malformed faction rows are skipped.
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when nothing is loaded; parse never returns a state with serial 0 or below, so 0
     * always means none.
     */
    int serial() { return state == null ? 0 : state.serial; }

    void update(String response) {
        State parsed = parse(response);
        // A null result or a repeated serial leaves the current state, selection and tooltip
        // untouched.
        if (parsed == null || parsed.serial == serial()) return;
        state = parsed;
        selected = null;
        show();
        invalidate();
    }

    static State parse(String response) {
        if (response == null || response.isEmpty()) return null;
        State parsed = new State();
        for (String line : response.split("\n")) {
            // The -1 limit keeps trailing empty cells, so an empty name or account still counts
            // toward the 17 or 29 columns required.
            String[] cell = line.split("\t", -1);
            try {
                if (cell.length >= 17 && cell[0].equals("H")) {
                    parsed.serial = parseIntField(cell, 1);
                    parsed.target = parseIntField(cell, 2);
                    parsed.level = parseIntField(cell, 3);
                    parsed.faction = parseIntField(cell, 4);
                    parsed.rank = parseIntField(cell, 5);
                    parsed.rebirth = parseIntField(cell, 6);
                    parsed.pk = parseIntField(cell, 7);
                    parsed.sex = parseIntField(cell, 8);
                    parsed.name = cell[9];
                    parsed.account = cell[10];
                    parsed.strength = parseIntField(cell, 11);
                    parsed.dexterity = parseIntField(cell, 12);
                    parsed.vitality = parseIntField(cell, 13);
                    parsed.energy = parseIntField(cell, 14);
                    parsed.life = parseIntField(cell, 15);
                    parsed.mana = parseIntField(cell, 16);
                } else if (cell.length >= 29 && cell[0].equals("I")) {
                    Item item = new Item();
                    item.slot = parseIntField(cell, 1);
                    item.id = parseIntField(cell, 2);
                    item.nature = parseIntField(cell, 3);
                    item.genre = parseIntField(cell, 4);
                    item.detail = parseIntField(cell, 5);
                    item.particular = parseIntField(cell, 6);
                    item.series = parseIntField(cell, 7);
                    item.level = parseIntField(cell, 8);
                    item.luck = parseIntField(cell, 9);
                    item.locked = parseIntField(cell, 10);
                    item.expire = parseIntField(cell, 11);
                    item.seed = parseIntField(cell, 12);
                    for (int index = 0; index < 16; index++) {
                        item.magic[index] = parseIntField(cell, 13 + index);
                    }
                    parsed.items.put(item.slot, item);
                }
            } catch (Exception ignored) {
                // Malformed rows are skipped.
            }
        }
        // A response with no H row, or one whose serial is 0 or less, yields null and so is
        // ignored by update.
        return parsed.serial > 0 ? parsed : null;
    }

    /**
     * A missing or non-numeric cell reads as 0 instead of dropping the row.
     */
    private static int parseIntField(String[] cell, int index) {
        try {
            return Integer.parseInt(cell[index]);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String name(Item item) {
        return catalog.name(item.nature, item.genre, item.detail,
                item.particular, item.level);
    }

    /**
     * Takes the sprite id from column 4 of the catalog metadata; an uncatalogued item, short
     * metadata or a non-numeric cell gives null, and callers then draw no icon.
     */
    private Bitmap bitmap(Item item) {
        String[] metadata = catalog.metadata.get(catalog.key(item.nature,
                item.genre, item.detail, item.particular, item.level));
        if (metadata == null || metadata.length < 5) return null;
        try {
            return sprites.bitmap((int) Long.parseLong(metadata[4]));
        } catch (Exception ignored) {
            return null;
        }
    }

    private void text(Canvas canvas, String value, float x, float y, float w, float h, int color) {
        // Uses h as the text size inside a box 4 units taller than h.
        label(canvas, value, x, y, w, h + 4, (int) h, color);
    }

    @Override
    void draw(Canvas canvas) {
        // A nonzero sex value switches to a separate background sprite file, falling back to the
        // layout's Main image when that file yields no bitmap.
        Bitmap fixed = state != null && state.sex != 0
                ? sprites.bitmapFile("\\spr\\ui_hh\\UiParadeItem\\tintucnu.spr", 0)
                : null;
        if (fixed != null) canvas.drawBitmap(fixed, 0, 0, paint);
        else ui.image(canvas, controls.get("Main"), 0, 0);
        // Until a state arrives only the background is drawn.
        if (state == null) return;
        Integer faction = factions.get(state.faction);
        if (faction != null) {
            ui.icon(canvas, sprites.bitmap(faction), box(controls.get("FactionIcon")));
        }
        text(canvas, state.name, 12, 45, 112, 14, 0xff65ff74);
        text(canvas, state.rebirth > 0 ? "TS " + state.rebirth : "", 12, 62, 112, 12, 0xffffd94e);
        text(canvas, state.rank > 0 ? "Hạng " + state.rank : "", 162, 114, 65, 11, 0xff65ff74);
        text(canvas, state.pk > 0 ? "PK " + state.pk : "", 35, 112, 55, 11, 0xffff7060);
        // Each filled slot gets a translucent backdrop, an outline whose colour depends on nature
        // (2 or more, 1, or other), then its icon if one loads.
        for (int index = 0; index < SLOT.length; index++) {
            Item item = state.items.get(index);
            PcUi.Control cell = controls.get(SLOT[index]);
            if (item == null || cell == null) continue;
            RectF rect = box(cell);
            paint.setColor(0x66050908);
            canvas.drawRect(rect, paint);
            outline(canvas, rect, item.nature >= 2 ? 0xffffd74d
                    : item.nature == 1 ? 0xffa45aff : 0xff81775b);
            Bitmap image = bitmap(item);
            if (image != null) ui.icon(canvas, image, rect);
        }
        // Level and the four attribute values share one line near the bottom.
        text(canvas, "Cấp " + state.level
                + "   SM " + state.strength + "  TP " + state.dexterity
                + "  SK " + state.vitality + "  NC " + state.energy,
                8, 408, 310, 11, 0xffffd94e);
        ui.button(canvas, controls.get("Close"));
    }

    /**
     * A missing control gives an empty rectangle, so callers need no null check.
     */
    private static RectF box(PcUi.Control control) {
        return control == null ? new RectF()
                : new RectF(control.x, control.y, control.x + control.w, control.y + control.h);
    }

    /**
     * Builds the tooltip from the slot's description, genre, nature, the locked flag and metadata
     * column 7 when present, adds star lines, and starts scrolled to the top.
     */
    private void select(Item item) {
        selected = item;
        title = name(item);
        String[] metadata = catalog.metadata.get(catalog.key(item.nature,
                item.genre, item.detail, item.particular, item.level));
        lines = details.lines(PreviewActivity.paradeItemDescription(item.slot),
                item.genre, item.nature, 1, -1, item.locked != 0,
                metadata != null && metadata.length > 7 ? metadata[7] : "");
        PcItemDetails.addStars(lines, PreviewActivity.paradeItemDescription(item.slot),
                metadata, item.genre, item.detail, item.nature);
        tooltipScroll = 0;
        invalidate();
    }

    @Override
    void drawOverlay(Canvas canvas) {
        // Draws only while an item is selected; the tooltip is inset 10 units sideways and 12
        // vertically.
        if (selected == null) return;
        paint.setColor(0x99000000); // Dim the window behind the tooltip.
        canvas.drawRect(0, 0, width, height, paint);
        PcItemTooltip.Result result = PcItemTooltip.draw(canvas, paint, title,
                selected.nature == 1 ? 0xff8a9dff : selected.nature >= 2 ? 0xffffdb4a : 0xffeeeeee,
                lines, 10, 12, width - 20, height - 24, tooltipScroll, bitmap(selected),
                selected.genre == 0, sprites);
        // Keeps the drawn rectangle for overlayTouch and adopts the clamped scroll and its limit.
        tooltip.set(result.rect);
        tooltipScroll = result.scroll;
        tooltipMax = result.maxScroll;
    }

    @Override
    boolean overlayTouch(MotionEvent event, float x, float y) {
        // Returns false with no selection so normal window touch handling runs; otherwise every
        // event is consumed.
        if (selected == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A tap outside the tooltip closes it; a tap inside starts drag tracking.
            if (!tooltip.contains(x, y)) {
                selected = null;
                invalidate();
            } else {
                tooltipTouch = true;
                lastY = y;
            }
            return true;
        } else if (action == MotionEvent.ACTION_MOVE && tooltipTouch) {
            // Dragging scrolls the tooltip with the finger.
            tooltipScroll = Math.max(0, Math.min(tooltipMax,
                    tooltipScroll + lastY - y));
            lastY = y;
            invalidate();
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            tooltipTouch = false;
        }
        return true;
    }

    @Override
    void touch(float x, float y, boolean drag) {
        // Selects the first slot whose control contains the point and holds an item; touches on
        // empty slots do nothing.
        for (int index = 0; index < SLOT.length; index++) {
            PcUi.Control cell = controls.get(SLOT[index]);
            Item item = state.items.get(index);
            if (item != null && cell != null && cell.contains(x, y)) {
                select(item);
                return;
            }
        }
    }

    @Override
    void activate(String name) {
        if ("Close".equals(name)) dismiss();
    }

    @Override
    void dismiss() {
        selected = null;
        super.dismiss();
    }
}
