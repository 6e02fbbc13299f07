/*
 * Owns the service windows, each created on first request and then reused, and feeds them the
 * snapshot that `State.read` parses. `poll` compares the snapshot serial with the last one seen,
 * so a room window is rebuilt only when the serial changes. It then pushes the same state to every
 * room, meridian, life-skill, companion, guild-skill and rise window that exists. `stop` dismisses
 * all windows and resets the serial so that the next change opens a fresh room.
 */
package net.evnelix.mobile;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.evnelix.mobile.preview.R;

final class PcServices {
    private final PreviewActivity activity;
    private PcServiceRoom room;
    private PcMeridians meridians;
    private PcLifeSkill life;
    private PcDongHanh companion;
    private PcTongSkill tongSkills;
    private PcRise rise;
    private PcShopOnline shopOnline;
    private PcWorldMap worldMap;
    /**
     * Guard so that `showCompanion` does not start again while it is already opening the companion
     * window.
     */
    private boolean openingCompanion;
    /**
     * Serial of the last snapshot acted on; 0 after `stop` or while offline, so any later non-zero
     * serial counts as a change.
     */
    private int serial;

    PcServices(PreviewActivity activity) {
        this.activity = activity;
    }

    /**
     * Offline closes everything. A new serial with kind 1 or 2 replaces the room and closes the
     * inventory first, and kind 0 closes the room. Other kinds keep the current room. Updates then
     * reach windows whether or not they are showing.
     */
    void poll() {
        State state = State.read();
        if (!state.online) {
            stop();
            serial = 0;
            return;
        }
        if (state.serial != serial) {
            serial = state.serial;
            if (state.kind == 1 || state.kind == 2) {
                if (room != null) room.dismiss();
                activity.closeInventoryForService();
                try {
                    room = new PcServiceRoom(activity, state);
                    room.show();
                } catch (IOException error) {
                    Log.e("JX_SERVICE", "Room assets", error);
                    Toast.makeText(activity, R.string.ui_khong_tai_duoc_giao_dien_dich_vu, Toast.LENGTH_LONG).show();
                }
            } else if (state.kind == 0 && room != null) {
                room.dismiss();
                room = null;
            }
        }
        if (room != null) room.update(state);
        if (meridians != null) meridians.update(state);
        if (life != null) life.update(state);
        if (companion != null) companion.update(state);
        if (tongSkills != null) tongSkills.update(state);
        if (rise != null) rise.update(state);
    }

    /**
     * Creates the window once, then loads a fresh snapshot before each `show` so that it opens
     * with current values. Asset failure logs and shows a toast.
     */
    void showMeridians() {
        try {
            if (meridians == null) meridians = new PcMeridians(activity);
            meridians.update(State.read());
            meridians.show();
        } catch (IOException error) {
            Log.e("JX_SERVICE", "Meridian assets", error);
            Toast.makeText(activity, R.string.ui_khong_tai_duoc_bang_kinh_mach, Toast.LENGTH_LONG).show();
        }
    }

    void showLifeSkill() {
        try {
            if (life == null) life = new PcLifeSkill(activity);
            life.update(State.read());
            life.show();
        } catch (IOException error) {
            Log.e("JX_SERVICE", "Life skill assets", error);
            Toast.makeText(activity, R.string.ui_khong_tai_duoc_bang_che_tao, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the companion only when the `dongHanhDual` preference is set (default false), nothing
     * is already opening, and the window is not open.
     */
    void showCompanionIfDual() {
        if (!openingCompanion && activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("dongHanhDual", false)
                && (companion == null || !companion.opened())) showCompanion();
    }

    /**
     * The `finally` clears the guard even if creation fails. Failures are only logged, with no
     * toast.
     */
    void showCompanion() {
        if (openingCompanion) return;
        openingCompanion = true;
        try {
            if (companion == null) companion = new PcDongHanh(activity);
            companion.update(State.read());
            activity.showCompanionInInventory(companion);
        } catch (IOException error) {
            Log.e("JX_SERVICE", "Companion assets", error);
        } finally {
            openingCompanion = false;
        }
    }

    /**
     * Same create-once, update-then-show order as the other windows; asset failures are only
     * logged.
     */
    void showTongSkills() {
        try {
            if (tongSkills == null) tongSkills = new PcTongSkill(activity);
            tongSkills.update(State.read());
            tongSkills.show();
        } catch (IOException error) {
            Log.e("JX_SERVICE", "Guild skill assets", error);
        }
    }

    void showRise() {
        try {
            if (rise == null) rise = new PcRise(activity);
            rise.update(State.read());
            rise.show();
        } catch (IOException error) {
            Log.e("JX_SERVICE", "Horse assets", error);
        }
    }
    /**
     * Closes the inventory before showing. This window gets no state from `poll`.
     */
    void showShopOnline() {
        try {
            activity.closeInventoryForService();
            if (shopOnline == null) shopOnline = new PcShopOnline(activity);
            shopOnline.show();
        } catch (IOException error) {
            Log.e("JX_SERVICE", "Online market assets", error);
            Toast.makeText(activity, R.string.ui_khong_tai_duoc_giao_dien_cho_online, Toast.LENGTH_LONG).show();
        }
    }

    void showWorldMap() {
        try {
            if (worldMap == null) worldMap = new PcWorldMap(activity);
            worldMap.show();
        } catch (IOException error) {
            Log.e("JX_WORLD_MAP", "World map assets", error);
            Toast.makeText(activity, R.string.ui_khong_tai_duoc_ban_do_the_gioi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only `room` is released; the other windows are kept for reuse once dismissed.
     */
    void stop() {
        serial = 0;
        if (room != null) room.dismiss();
        room = null;
        if (meridians != null) meridians.dismiss();
        if (life != null) life.dismiss();
        if (companion != null) companion.dismiss();
        if (tongSkills != null) tongSkills.dismiss();
        if (rise != null) rise.dismiss();
        if (shopOnline != null) shopOnline.dismiss();
        if (worldMap != null) worldMap.dismiss();
    }

    /**
     * Parsed form of one snapshot; fields the snapshot lacks keep zero, false or empty defaults.
     */
    static final class State {
        boolean online;
        int serial;
        int kind;
        int recipe;
        boolean pending;
        int saleType;
        int balance;
        int world;
        int tradeSequence;
        int tradeStatus;
        int tax;
        int inflation;
        int tradeRequest;
        int specialReply;
        int specialPending;
        boolean tongLoaded;
        int tongResets;
        int tongAddPoints;
        boolean guildJoined;
        int guildFigure;
        int guildLevel;
        int chanNguyen;
        int hoMach;
        boolean lifePending;
        int lifeReply;
        int lifeResult;
        String companionSelect = "";
        final Map<Integer, int[]> skills = new TreeMap<>();
        final Map<Integer, int[]> equipment = new HashMap<>();
        final Map<Integer, Integer> tasks = new HashMap<>();
        final Map<String, int[]> materials = new HashMap<>();
        String title = "";
        String text = "";
        final int[] levels = new int[8];
        final int[] adds = new int[8];
        final Map<Integer, int[]> items = new HashMap<>();

        /**
         * The first line is a tab-separated header of at least 8 fields; otherwise a default,
         * offline state is returned. Fields 8–11 are read only with 12 or more fields, and field
         * 12 only with 13. Each later line is a record chosen by its first field.
         */
        static State read() {
            State state = new State();
            String snapshot = PreviewActivity.serviceSnapshot();
            if (snapshot == null || snapshot.isEmpty()) return state;
            String[] lines = snapshot.split("\n");
            String[] header = lines[0].split("\t");
            if (header.length < 8) return state;
            state.online = parseNumber(header[0]) != 0;
            state.serial = parseNumber(header[1]);
            state.kind = parseNumber(header[2]);
            state.recipe = parseNumber(header[3]);
            state.pending = parseNumber(header[4]) != 0;
            state.saleType = parseNumber(header[5]);
            state.balance = parseNumber(header[6]);
            state.world = parseNumber(header[7]);
            if (header.length >= 12) {
                state.tradeSequence = parseNumber(header[8]);
                state.tradeStatus = parseNumber(header[9]);
                state.tax = parseNumber(header[10]);
                state.inflation = parseNumber(header[11]);
            }
            if (header.length >= 13) {
                state.tradeRequest = parseNumber(header[12]);
            }
            for (int i = 1; i < lines.length; i++) {
                // The -1 limit keeps trailing empty fields, so the length checks count them.
                String[] parts = lines[i].split("\t", -1);
                // Scalar records such as `S`, `T`, `D`, `C` and `L` overwrite earlier values, so
                // the last occurrence wins.
                if (parts[0].equals("S") && parts.length >= 9) {
                    state.specialReply = parseNumber(parts[1]);
                    state.specialPending = parseNumber(parts[2]);
                    state.tongLoaded = parseNumber(parts[3]) != 0;
                    state.tongResets = parseNumber(parts[4]);
                    state.tongAddPoints = parseNumber(parts[5]);
                    state.guildJoined = parseNumber(parts[6]) != 0;
                    state.guildFigure = parseNumber(parts[7]);
                    state.guildLevel = parseNumber(parts[8]);
                } else if (parts[0].equals("P") && parts.length >= 2) {
                    state.companionSelect = parts[1];
                } else if (parts[0].equals("Q") && parts.length >= 5) {
                    // The `TreeMap` keeps entries ordered by the numeric key in field 1.
                    state.skills.put(parseNumber(parts[1]), new int[] {parseNumber(parts[2]), parseNumber(parts[3]), parseNumber(parts[4])});
                } else if (parts[0].equals("E") && parts.length >= 11) {
                    // Ten values keyed by the first one. Each is parsed as a long and cast, so
                    // "4294967295" becomes -1.
                    int[] equip = new int[10];
                    for (int j = 1; j <= 10; j++) equip[j - 1] = (int) Long.parseLong(parts[j]);
                    state.equipment.put(equip[0], equip);
                } else if (parts[0].equals("T")) {
                    state.title = parts[1];
                } else if (parts[0].equals("D")) {
                    state.text = parts[1];
                } else if (parts[0].equals("C")) {
                    state.chanNguyen = parseNumber(parts[1]);
                    state.hoMach = parseNumber(parts[2]);
                } else if (parts[0].equals("K")) {
                    // Ids 1850–1857 map to slots 0–7, for example 1853 to slot 3; ids outside that
                    // range are ignored.
                    int index = parseNumber(parts[1]) - 1850;
                    if (index >= 0 && index < 8) {
                        state.levels[index] = parseNumber(parts[2]);
                        state.adds[index] = parseNumber(parts[3]);
                    }
                } else if (parts[0].equals("L") && parts.length >= 4) {
                    state.lifePending = parseNumber(parts[1]) != 0;
                    state.lifeReply = parseNumber(parts[2]);
                    state.lifeResult = parseNumber(parts[3]);
                } else if (parts[0].equals("V") && parts.length >= 3) {
                    // A repeated key keeps the last value.
                    state.tasks.put(parseNumber(parts[1]), parseNumber(parts[2]));
                } else if (parts[0].equals("M") && parts.length >= 5) {
                    // Lines with the same two key fields combine: counts are summed and flags
                    // ORed. Counts 3 and 2 with flags 1 and 4 give {5, 5}.
                    int[] value = state.materials.computeIfAbsent(parts[1] + ":" + parts[2], key -> new int[2]);
                    value[0] += parseNumber(parts[3]);
                    value[1] |= parseNumber(parts[4]);
                } else if (parts[0].equals("I") && parts.length >= 5) {
                    state.items.put(parseNumber(parts[1]), new int[] {parseNumber(parts[2]), parseNumber(parts[3]), parseNumber(parts[4])});
                }
            }
            return state;
        }

        /**
         * Non-numeric or missing text parses as 0.
         */
        static int parseNumber(String text) {
            return PcServiceWindow.num(text);
        }
    }
}
