/*
 * Shows the native-place picker used before character creation and loads the place list it offers.
 * Places come from an INI-style settings file whose [List] Count entry names numbered sections
 * holding Id, Name and Desc. When the file is missing or yields no places, a built-in list of
 * eight named places is used instead. Confirming opens KUiNewPlayer in the same dialog, with this
 * screen's show() as its back action and the create handler passed through.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.evnelix.mobile.preview.R;

final class KUiSelNativePlace {

    /**
     * Receives the final creation fields; KUiNewPlayer treats a null string given to done as
     * success and any other value as an error message to show.
     */
    interface CreateHandler {
        void create(String name, int gender, int series, int nativePlace, Consumer<String> done);
    }

    /**
     * One selectable place: the id sent to the create handler, the name shown in lists and titles,
     * and a description for the detail pane.
     */
    static final class Place {
        final int id;
        final String name;
        final String description;
        Place(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
        @Override public String toString() {
            return name;
        }
    }

    private final PreviewActivity activity;

    private final Dialog dialog;

    private final Runnable back;

    private final CreateHandler create;

    /**
     * Filled once by the constructor and never empty afterwards, because loadPlaces falls back to
     * the built-in list.
     */
    private final ArrayList<Place> places = new ArrayList<>();

    /**
     * Index into places; it survives rebuilds, so returning from KUiNewPlayer through show() keeps
     * the earlier choice checked.
     */
    private int selected;

    KUiSelNativePlace(PreviewActivity activity, Dialog dialog, Runnable back, CreateHandler create) {
        this.activity = activity;
        this.dialog = dialog;
        this.back = back;
        this.create = create;
        loadPlaces();
    }

    void show() {
        dialog.setContentView(build());
        dialog.getWindow().setLayout(-1, -1);
    }

    /**
     * Splits the card body into a place list and a detail pane at weights 2:3, with a body height
     * and text sizes that shrink when the compact layout applies.
     */
    private View build() {
        boolean compact = LoginScene.compact(activity);
        FrameLayout root = LoginScene.base(activity);
        LinearLayout card = LoginScene.panel(activity);
        LoginScene.heading(activity, card, R.string.native_place_title, R.string.creation_step_place);

        LinearLayout body = new LinearLayout(activity);
        body.setPadding(0, LoginScene.dp(activity, 12), 0, LoginScene.dp(activity, 12));
        RadioGroup places = new RadioGroup(activity);
        places.setOrientation(LinearLayout.VERTICAL);
        ScrollView placeScroll = new ScrollView(activity);
        placeScroll.setFillViewport(true);
        placeScroll.addView(places);

        LinearLayout detailPane = new LinearLayout(activity);
        detailPane.setOrientation(LinearLayout.VERTICAL);
        detailPane.setPadding(LoginScene.dp(activity, 16), LoginScene.dp(activity, 16), LoginScene.dp(activity, 16), LoginScene.dp(activity, 16));
        detailPane.setBackground(LoginTheme.shape(detailPane, 0xff1b3336, 0xff102126, 0xff566b5d, 12));
        TextView origin = LoginScene.text(activity, activity.getString(R.string.creation_origin_label), 11, 0xff9eafb0);
        origin.setLetterSpacing(0.12f);
        detailPane.addView(origin);
        // Requires selected to be a valid index, which holds because places is never empty and
        // selected only takes loop indexes.
        TextView name = LoginScene.title(activity, this.places.get(selected).name);
        name.setGravity(Gravity.START);
        name.setTextSize(compact ? 22 : 28);
        name.setPadding(0, LoginScene.dp(activity, 10), 0, LoginScene.dp(activity, 12));
        detailPane.addView(name);
        TextView description = LoginScene.text(activity, this.places.get(selected).description, compact ? 13 : 15, 0xffeee8dc);
        description.setLineSpacing(LoginScene.dp(activity, 4), 1f);
        ScrollView descriptionScroll = new ScrollView(activity);
        descriptionScroll.addView(description);
        detailPane.addView(descriptionScroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        for (int i = 0; i < this.places.size(); i++) {
            RadioButton option = new RadioButton(activity);
            option.setId(View.generateViewId());
            option.setText(this.places.get(i).name);
            LoginScene.choice(activity, option);
            int index = i;
            ScrollView capturedScroll = descriptionScroll;
            TextView capturedName = name;
            TextView capturedDescription = description;
            // Clicking updates selected and the detail pane and scrolls the description back to
            // the top so a new text does not open part-way down.
            option.setOnClickListener(v -> {
                selected = index;
                capturedName.setText(this.places.get(index).name);
                capturedDescription.setText(this.places.get(index).description);
                capturedScroll.scrollTo(0, 0);
            });
            RadioGroup.LayoutParams optionParams =
                    new RadioGroup.LayoutParams(-1, LoginScene.dp(activity, 46));
            optionParams.bottomMargin = LoginScene.dp(activity, 6);
            places.addView(option, optionParams);
            if (i == selected) option.setChecked(true);
        }
        body.addView(placeScroll, new LinearLayout.LayoutParams(0, -1, 2f));
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, -1, 3f);
        detailParams.leftMargin = LoginScene.dp(activity, 14);
        body.addView(detailPane, detailParams);
        card.addView(body, new LinearLayout.LayoutParams(-1,
                LoginScene.dp(activity, compact ? 208 : 270)));

        TextView hint = LoginScene.text(activity, activity.getString(R.string.native_place_guide), 12, 0xff9eafb0);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 0, 0, LoginScene.dp(activity, 12));
        card.addView(hint);
        LinearLayout actions = new LinearLayout(activity);
        Button next = LoginScene.button(activity, R.string.native_place_confirm);
        Button back = LoginScene.button(activity, R.string.action_back);
        LoginTheme.button(next, true);
        // Each press builds a new creation screen for the currently selected place, which replaces
        // this content in the same dialog.
        next.setOnClickListener(v -> new KUiNewPlayer(activity, dialog, this.places.get(selected),
                this::show, create).show());
        back.setOnClickListener(v -> this.back.run());
        LoginScene.actions(activity, card, actions, back, next);
        LoginScene.attach(activity, root, card);
        return root;
    }

    /**
     * Looks first for the mixed-case file name and then the lower-case one, since file lookups can
     * be case-sensitive.
     */
    private void loadPlaces() {
        File base = activity.getExternalFilesDir(null);
        File candidate = new File(new File(new File(base, "pc-data"), "settings"),
                "NativePlaceList.ini");
        if (!candidate.isFile()) {
            candidate = new File(new File(new File(base, "pc-data"), "settings"),
                    "nativeplacelist.ini");
        }
        try {
            parse(candidate);
        } catch (Exception error) {
            Log.w("JX_ROLE", "Cannot load NativePlaceList.ini", error);
        }
        // Falls back only when nothing usable was parsed, pairing each name with the id at the
        // same position.
        if (places.isEmpty()) {
            String[] names = {
                    "Ba Lăng huyện", "Giang Tân thôn", "Vĩnh Lạc trấn", "Long Môn trấn",
                    "Chu Tiên trấn", "Đạo Hương thôn", "Thạch Cổ trấn", "Long Tuyền thôn"
            };
            int[] ids = {53, 20, 99, 121, 100, 101, 153, 174};
            for (int i = 0; i < names.length; i++) {
                places.add(new Place(ids[i], names[i],
                        activity.getString(R.string.native_place_default_description, names[i])));
            }
        }
    }

    /**
     * Reads the file one byte at a time, splitting lines on '\n' and dropping '\r', so both LF and
     * CRLF files parse the same way. Values stay as raw bytes so names and descriptions can go
     * through decodeLegacy later. For example, [List] Count=3 makes it read sections "0", "1" and
     * "2".
     */
    private void parse(File file) throws IOException {
        if (!file.isFile()) return;
        LinkedHashMap<String, LinkedHashMap<String, byte[]>> sections = new LinkedHashMap<>();
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
             ByteArrayOutputStream line = new ByteArrayOutputStream()) {
            String section = "";
            int next;
            while ((next = input.read()) != -1) {
                if (next == '\n') {
                    section = parseLine(line.toByteArray(), section, sections);
                    line.reset();
                } else if (next != '\r') {
                    line.write(next);
                }
            }
            // Handles a last line that has no trailing newline.
            if (line.size() > 0) parseLine(line.toByteArray(), section, sections);
        }
        int count = parseInt(sections.get("List"), "Count", 0);
        for (int i = 0; i < count; i++) {
            Map<String, byte[]> row = sections.get(String.valueOf(i));
            if (row == null) continue;
            int id = parseInt(row, "Id", 0);
            String name = decode(row.get("Name"));
            String description = decode(row.get("Desc"));
            // Rows with a missing or non-positive Id or an empty Name are skipped, and a row that
            // is missing entirely is skipped too.
            if (id <= 0 || name.isEmpty()) continue;
            if (description.isEmpty())
                description = activity.getString(R.string.native_place_default_description, name);
            places.add(new Place(id, name, description));
        }
    }

    /**
     * Returns the current section name so the caller can carry it to the next line. ISO-8859-1
     * maps each byte to one char, so the header and key text keeps the same bytes.
     */
    private String parseLine(byte[] bytes, String section,
                             Map<String, LinkedHashMap<String, byte[]>> sections) {
        String line = new String(bytes, StandardCharsets.ISO_8859_1).trim();
        if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) return section;
        if (line.startsWith("[") && line.endsWith("]")) {
            section = line.substring(1, line.length() - 1).trim();
            // A repeated header reuses the existing map, so its keys merge into it, and a later
            // duplicate key replaces the earlier value.
            sections.putIfAbsent(section, new LinkedHashMap<>());
            return section;
        }
        int equals = -1;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '=') {
                equals = i;
                break;
            }
        }
        // Lines before any section header, and lines whose first byte is '=', are ignored.
        if (equals > 0 && !section.isEmpty()) {
            String key = new String(bytes, 0, equals, StandardCharsets.ISO_8859_1).trim();
            int start = equals + 1;
            int end = bytes.length;
            while (start < end && (bytes[start] & 0xff) <= ' ') start++;
            while (end > start && (bytes[end - 1] & 0xff) <= ' ') end--;
            sections.get(section).put(key, Arrays.copyOfRange(bytes, start, end));
        }
        return section;
    }

    /**
     * Any failure returns the fallback, including a missing section map, a missing key or
     * non-numeric text: " 8 " gives 8, and "abc" gives the fallback.
     */
    private static int parseInt(Map<String, byte[]> row, String key, int fallback) {
        try {
            return Integer.parseInt(new String(row.get(key), StandardCharsets.ISO_8859_1).trim());
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * A missing value becomes an empty string, which the caller treats as an absent name or
     * description.
     */
    private static String decode(byte[] bytes) {
        return bytes == null ? "" : PreviewActivity.decodeLegacy(bytes).trim();
    }
}
