/*
 * Builds the full-screen Auto settings panel and turns touches on it into changes to one shared
 * integer array of settings. The constructor loads that array from SharedPreferences over the
 * DEFAULTS values and clamps it. It reads the control layout from UiAutoPlayMobile.ini, the item
 * lists from auto-items.tsv and skill icons from skills.tsv, then binds each control to a parent
 * and a kind. The inner Panel view draws the sidebar tabs and the current page from the array, and
 * maps each tap to a value edit, a picker dialog or a toggle. Edits go through apply(), which
 * passes the array to PreviewActivity.updateAutoSettings and saves it only if that call accepts
 * it.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnelix.mobile.preview.R;

/**
 * Vẽ và xử lý bảng thiết lập Auto. Bố cục và điểm neo lấy từ UiAutoPlayMobile.ini.
 */
final class PcAutoPlay {

    /**
     * Controls bound directly under "Main". The ones that have a tabLabel are the sidebar tabs,
     * which scroll and are clipped. CloseText and m_ActiveBtn have no label, so they stay fixed in
     * the footer. onSizeChanged, onDraw and hit all split this array by the same tabLabel test.
     */
    private static final String[] ROOT = {
            "CloseText", "m_ActiveBtn", "RecoveryBtn", "FightBtn", "HoatDongBtn",
            "ExpandPKBtn", "MovingBtn", "KeoXeBtn", "TeamBtn", "PickBtn", "DaTauBtn"
    };

    /**
     * Controls of page 0. recoveryButton picks the kind of each one. Names that end in "Guide" or
     * contain "Edit" bind as TEXT, and all others bind as BUTTON, which draws as a checkbox backed
     * by toggleIndex. CamRuongPos is a BUTTON with its own handling.
     */
    private static final String[] RECOVERY = {
            "LifeGuide", "LifeChecker", "LifeEdit1", "LifeEdit2", "LifeEdit3", "LifeEdit4",
            "ManaChecker", "ManaEdit1", "ManaEdit2", "ManaEdit3", "ManaEdit4", "OtherAntiPoisonCK",
            "TownPortalGuide", "TPLifeLessCK", "TPLifeEdit", "TPManaLessCK", "TPManaEdit",
            "TPNotMedicineBloodCK", "TPNotMedicineManaCK", "TPHightMoneyCK", "TPHightMoneyEdit",
            "TPDamageEquipCK", "TPDamageEquipEdit", "TPFullRoom", "OtherRepairEqCK",
            "OtherInventoryMoneyCK", "OtherInventoryItemCK", "SortEquipmentCK",
            "OtherReturnFromPortalCK", "CamRuongPos", "OpenMedicineCK"
    };

    /**
     * Default for every settings slot. Its length of 103 covers the highest slot used, 102, which
     * is the second alternating main skill (101 + 1). Slots not set in the static block start at
     * 0, which the panel treats as off or empty.
     */
    private static final int[] DEFAULTS = new int[103];

    static {
        // Slots 0, 1 and 2 are the toggles for AutoAttackCK, LifeChecker and ManaChecker (see
        // toggleIndex), so all three start enabled.
        DEFAULTS[2] = 1;
        DEFAULTS[1] = 1;
        DEFAULTS[0] = 1;
        // Slot 5 is FightNearEdit. When the editor saves it, the value is clamped to 64..1600, and
        // this default of 800 lies inside that range.
        DEFAULTS[5] = 800;
        // Slots 7 and 10 are the LifeEdit2 and ManaEdit2 percentage fields, which are edited in
        // 0..100 with the slider. Slots 8 and 11 are millisecond intervals, clamped on save to
        // 100..60000.
        DEFAULTS[7] = 60;
        DEFAULTS[8] = 3000;
        DEFAULTS[10] = 20;
        DEFAULTS[11] = 3000;
        // Slots 54 and 55 are the UuTienHeTxt and BoQuaHeTxt toggles, and 32 and 33 are the
        // DebuffGuide and PKSkillTxt toggles. Slots 51..53 hold the quantities printed on the
        // three buy slots of page 1.
        DEFAULTS[55] = 1;
        DEFAULTS[54] = 1;
        DEFAULTS[33] = 1;
        DEFAULTS[32] = 1;
        DEFAULTS[53] = 1;
        DEFAULTS[52] = 1;
        DEFAULTS[51] = 1;
        // Slot 72 is the TPDamageEquipCK toggle and 73 is its threshold field. Slots 84 and 85 are
        // the per-use counts of LifeEdit4 and ManaEdit4, whose saved minimum is 1. Slots 81 and 83
        // are repair and return-from-portal toggles.
        DEFAULTS[72] = 1;
        DEFAULTS[73] = 3;
        DEFAULTS[85] = 1;
        DEFAULTS[84] = 1;
        DEFAULTS[83] = 1;
        DEFAULTS[81] = 1;
        // Slot 87 is RadiusNearEdit, with a saved minimum of 1. Slot 94 is the LifeReplenishEdit
        // percentage. Slot 96 is the index of the "on PK" choice, and its default of 2 is the last
        // allowed value of the 0..2 clamp.
        DEFAULTS[87] = 90;
        DEFAULTS[94] = 50;
        DEFAULTS[96] = 2;
    }

    /**
     * Controls of page 1. Names ending in "Edit" bind as TEXT and all others as BUTTON. As a
     * result, FightGuide, AuraGuide, TuDung_Guide and BuyItem_Guide act as checkboxes through
     * toggleIndex, not as plain text.
     */
    private static final String[] FIGHT = {
            "AutoAttackCK", "FightNearEdit", "FightNearCK", "RadiusNearEdit", "OverTargetCK",
            "DanhToiChet", "TuDung_Guide", "FightGuide", "AuraGuide", "BuffTeam", "LifeReplenishCK",
            "LifeReplenishEdit", "BuyItem_Guide"
    };

    /**
     * Page 2 has no static controls here, so the bind loop and the pageControls loop do nothing
     * for it. activitySettings draws that page and handles its taps.
     */
    private static final String[] ACTIVITY = {};

    /**
     * Controls of page 3. Only the three label and value pairs of the choice popups (SupportP,
     * SupportB, ChonMTP) bind as TEXT. Every other name, including UuTienHeTxt, BoQuaHeTxt and
     * PKSkillTxt, binds as a toggle BUTTON.
     */
    private static final String[] PK = {
            "AttackOnlyPlayer", "SupportPTxt", "SupportPEdit", "SupportPPopupBtn", "SupportBTxt",
            "SupportBEdit", "SupportBPopupBtn", "ChonMTPTxt", "ChonMTPEdit", "ChonMTPopupBtn",
            "UuTienHeTxt", "BoQuaHeTxt", "DebuffGuide", "CheckDoiTuongDebuff_0",
            "CheckDoiTuongDebuff_1", "CheckDoiTuongDebuff_2", "CheckDoiTuongDebuff_3",
            "AutoSwichSkillCK", "BoQuaMT_DoJump", "BoQuaMT_DoRun", "PKSkillTxt"
    };

    private final PreviewActivity activity;
    private final PcSprites sprites;
    private final PcUiRenderer ui;
    private final Map<String, PcUi.Control> controls;
    private final SharedPreferences prefs;
    /**
     * The one mutable settings array, indexed by fixed slot numbers. The same array object is
     * given to AutoActivitySettings and to the PreviewActivity calls, so a write from either side
     * is seen by the other.
     */
    private final int[] values = DEFAULTS.clone();
    /**
     * Four fixed lists, one per item group 0..3, filled from auto-items.tsv. The list of a group
     * becomes the choice set when a slot of that group is tapped.
     */
    private final List<List<Integer>> itemCatalog = Arrays.asList(
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /**
     * Maps a skill id to the sprite id of its icon, taken from column 7 of skills.tsv. slot()
     * looks up the stored setting value here and uses 0 when the key is absent.
     */
    private final Map<Integer, Integer> icons = new HashMap<>();
    private final AutoTravelSettings travelSettings;
    private final AutoActivitySettings activitySettings;
    private final AutoLootSettings lootSettings;
    private final DaTauSettings daTauSettings;

    /**
     * The dialog currently shown, or null. show() always closes the old one before it builds a new
     * one, so there is at most one.
     */
    private Dialog dialog;
    /**
     * Index of the visible page. showPage and the tab handlers only ever set 0..3 or 5..9. Page 4
     * maps to 0.
     */
    private int page;

    /**
     * The steps run in an order that matters. Stored values are clamped before onDraw uses slots
     * 96, 97 and 99 as array indexes. The five required controls are checked before bind reads
     * them. AutoMobileLayout.apply runs only after every bind and every helper constructor, and
     * then the touch-height passes may only enlarge controls. A missing asset or a malformed
     * catalog line makes the constructor throw.
     */
    PcAutoPlay(PreviewActivity activity) throws IOException {
        this.activity = activity;
        this.sprites = activity.pcSprites();
        this.ui = new PcUiRenderer(sprites, true);
        prefs = activity.getSharedPreferences("pc-auto-play", Context.MODE_PRIVATE);
        PreviewActivity.loadAutoShop(ShopCatalog.load(activity));
        // Each slot is read from the key "value" plus its index, for example "value87". A missing
        // key keeps the DEFAULTS entry.
        for (int i = 0; i < values.length; i++) values[i] = prefs.getInt("value" + i, values[i]);
        // Slots 58..63 hold three priority series and three ignored series. 0 means empty and 1..5
        // map to skill icons 1390..1394, so stored values are forced into 0..5.
        for (int i = 58; i < 64; i++) values[i] = Math.max(0, Math.min(5, values[i]));
        // Slots 96, 97 and 99 index label arrays of length 3, 3 and 5 in onDraw. Clamping stops a
        // stored out-of-range number from throwing there. For example, a stored 7 in slot 99
        // becomes 4.
        values[96] = Math.max(0, Math.min(2, values[96]));
        values[97] = Math.max(0, Math.min(2, values[97]));
        values[99] = Math.max(0, Math.min(4, values[99]));

        try (Reader reader = new InputStreamReader(
                activity.getAssets().open("UiAutoPlayMobile.ini"), StandardCharsets.UTF_8)) {
            controls = PcUi.read(reader, "");
        }
        // If any of these five names is missing from the ini, construction stops with an
        // IOException that names the control.
        for (String required : new String[]{"Main", "Page", "TempObjectSkill", "LifeChecker", "AutoAttackCK"})
            if (!controls.containsKey(required)) throw new IOException("Auto control missing: " + required);
        // Builds the hierarchy: "Main" is the image root, "Page" is a window inside it, and the
        // ROOT buttons hang off "Main". Page controls are bound under "Page".
        PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
        PcUi.bind(controls, "Page", PcUi.Kind.WINDOW, "Main");
        for (String root : ROOT) PcUi.bind(controls, root, PcUi.Kind.BUTTON, "Main");
        for (String c : RECOVERY) {
            PcUi.bind(controls, c, recoveryButton(c) ? PcUi.Kind.BUTTON : PcUi.Kind.TEXT, "Page");
        }
        // The width of TPFullRoom is fixed at 105, whatever the ini gives.
        controls.get("TPFullRoom").w = 105;
        for (String c : FIGHT) PcUi.bind(controls, c, c.endsWith("Edit") ? PcUi.Kind.TEXT : PcUi.Kind.BUTTON, "Page");
        for (String c : ACTIVITY) PcUi.bind(controls, c, PcUi.Kind.BUTTON, "Page");
        for (String c : PK) PcUi.bind(controls, c,
                c.equals("SupportPTxt") || c.equals("SupportPEdit") ||
                        c.equals("SupportBTxt") || c.equals("SupportBEdit") ||
                        c.equals("ChonMTPTxt") || c.equals("ChonMTPEdit")
                        ? PcUi.Kind.TEXT : PcUi.Kind.BUTTON, "Page");
        travelSettings = new AutoTravelSettings(activity, () -> {}, controls, ui);
        // AutoActivitySettings gets the shared values array and this::apply, so its edits are
        // stored and pushed through the same path as the edits made here.
        activitySettings = new AutoActivitySettings(activity, controls, ui, values, this::apply);
        lootSettings = new AutoLootSettings(activity, controls, ui);
        daTauSettings = new DaTauSettings(activity, controls, ui, sprites);
        // The mobile layout pass runs after all controls are bound. The loops below only enlarge
        // heights that it set.
        AutoMobileLayout.apply(controls);
        for (PcUi.Control button : controls.values()) {
            // Only BUTTON and TEXT controls get the minimum touch height. For example, a checkbox
            // 20 units tall becomes 28.
            if (button.kind != PcUi.Kind.BUTTON && button.kind != PcUi.Kind.TEXT) continue;
            // Không cho vùng chạm thấp hơn 28 điểm.
            button.h = Math.max(button.h, 28f);
        }
        // Dòng gợi ý cao tối thiểu bằng cỡ chữ cộng 4.
        for (String guide : new String[]{"FightGuide", "AuraGuide", "TuDung_Guide",
                "UseLagItem_Guide", "DebuffGuide", "PKSkillTxt", "BuyItem_Guide"}) {
            // For example, a guide line with font 12 and height 14 grows to 16, so the text is not
            // clipped.
            PcUi.Control c = controls.get(guide);
            c.h = Math.max(c.h, c.font + 4);
        }

        // Each line of auto-items.tsv must have exactly four tab-separated fields. Field 0 is the
        // group, 0..3, and field 1 is the item id. Any other field count, including an empty line,
        // and any group outside 0..3 throw. Ids are appended in file order, and repeats are kept.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("auto-items.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.split("\t");
                if (parts.length != 4) throw new IOException("Invalid Auto item catalog");
                int group = Integer.parseInt(parts[0]);
                if (group < 0 || group > 3) throw new IOException("Auto item group");
                itemCatalog.get(group).add(Integer.parseInt(parts[1]));
            }
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("skills.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit of -1 keeps empty trailing fields, so field 7 is found even when later
                // columns are blank. Lines with seven fields or fewer, and lines whose numbers
                // fail to parse, are skipped. Column 7 is parsed as a long and narrowed to int. A
                // later line for the same skill replaces the earlier one.
                String[] parts = line.split("\t", -1);
                if (parts.length <= 7) continue;
                try {
                    icons.put(Integer.parseInt(parts[0]), (int) Long.parseLong(parts[7]));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /**
     * Gives the Vietnamese caption of a sidebar tab. It returns null for CloseText and
     * m_ActiveBtn, and that null is what marks them as footer buttons, not tabs.
     */
    private static String tabLabel(String tab) {
        switch (tab) {
            case "RecoveryBtn":
                return "Phục hồi";
            case "FightBtn":
                return "Luyện công";
            case "MovingBtn":
                return "Di chuyển";
            case "HoatDongBtn":
                return "Hoạt động";
            case "ExpandPKBtn":
                return "Chiến đấu";
            case "TeamBtn":
                return "Tổ đội";
            case "KeoXeBtn":
                return "Kéo xe";
            case "DaTauBtn":
                return "Dã tẩu";
            case "PickBtn":
                return "Nhặt đồ";
            default:
                return null;
        }
    }

    /**
     * For example, "LifeChecker" and "TPFullRoom" give true (BUTTON), while "LifeEdit1",
     * "TPLifeEdit" and "TownPortalGuide" give false (TEXT).
     */
    private static boolean recoveryButton(String name) {
        return !name.endsWith("Guide") && !name.contains("Edit");
    }

    /**
     * Maps a checkbox name to the slot that a tap flips between 0 and 1. -1 means the name is not
     * a toggle: onDraw then draws it unchecked and a tap does nothing, unless another branch
     * handles it.
     */
    private int toggleIndex(String name) {
        switch (name) {
            case "AutoAttackCK":
                return 0;
            case "FightNearCK":
                return 86;
            case "AttackOnlyPlayer":
                return 98;
            case "OverTargetCK":
                return 88;
            case "DanhToiChet":
                return 89;
            case "AuraGuide":
                return 90;
            case "BuffTeam":
                return 95;
            case "LifeReplenishCK":
                return 93;
            case "LagTKCK":
                return 17;
            case "UuTienHeTxt":
                return 54;
            case "BoQuaHeTxt":
                return 55;
            case "BoQuaMT_DoJump":
                return 56;
            case "BoQuaMT_DoRun":
                return 57;
            case "AutoSwichSkillCK":
                return 100;
            case "LifeChecker":
                return 1;
            case "ManaChecker":
                return 2;
            case "FightGuide":
                return 3;
            case "TuDung_Guide":
                return 16;
            case "UseLagItem_Guide":
                return 18;
            case "CheckDoiTuongDebuff_0":
                return 35;
            case "CheckDoiTuongDebuff_1":
                return 36;
            case "CheckDoiTuongDebuff_2":
                return 37;
            case "CheckDoiTuongDebuff_3":
                return 38;
            case "DebuffGuide":
                return 32;
            case "PKSkillTxt":
                return 33;
            case "OtherAntiPoisonCK":
                return 75;
            case "BuyItem_Guide":
                return 34;
            case "TPLifeLessCK":
                return 64;
            case "TPManaLessCK":
                return 66;
            case "TPNotMedicineBloodCK":
                return 68;
            case "TPNotMedicineManaCK":
                return 69;
            case "TPHightMoneyCK":
                return 70;
            case "TPDamageEquipCK":
                return 72;
            case "TPFullRoom":
                return 74;
            case "OtherReturnFromPortalCK":
                return 83;
            case "SortEquipmentCK":
                return 82;
            case "OtherRepairEqCK":
                return 81;
            case "OtherInventoryMoneyCK":
                return 77;
            case "OtherInventoryItemCK":
                return 76;
            case "OpenMedicineCK":
                return 15;
            default:
                return -1;
        }
    }

    /**
     * Passes the follow target to travelSettings, then enables Auto again with the current values.
     * It returns whatever configureAuto reports.
     */
    boolean follow(String unit, boolean active) {
        travelSettings.follow(unit, active);
        return PreviewActivity.configureAuto(values, true);
    }

    // Bật Auto khi nhân vật vào thế giới.
    boolean enableOnWorldEntry() {
        return PreviewActivity.configureAuto(values, true);
    }

    /** Bật/tắt Auto nhanh mà không mở bảng cấu hình. */
    boolean toggleQuick() {
        // Saves first, so the stored settings match what configureAuto receives. The requested
        // state is the opposite of the current autoState.
        save();
        return PreviewActivity.configureAuto(values, !PreviewActivity.autoState());
    }

    boolean opened() {
        return dialog != null && dialog.isShowing();
    }

    void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Writes every slot under the same "value" plus index keys that the constructor reads.
     * SharedPreferences.Editor.apply updates memory at once and writes to disk in the background.
     */
    private void save() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < values.length; i++) editor.putInt("value" + i, values[i]);
        editor.apply();
    }

    /**
     * The values are persisted only when updateAutoSettings accepts them. When it refuses, the
     * change stays in the in-memory array, is not saved, and a short toast is shown.
     */
    private void apply() {
        if (PreviewActivity.updateAutoSettings(values)) save();
        else android.widget.Toast.makeText(activity, "Không thể áp dụng thiết lập Auto.",
                android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Any target outside 0..9, and page 4, opens page 0. For example, showPage(4) shows the
     * recovery page and showPage(7) shows the loot page.
     */
    void showPage(int targetPage) {
        page = targetPage < 0 || targetPage > 9 || targetPage == 4 ? 0 : targetPage;
        show();
    }

    /**
     * Each call builds a new Panel, so the scroll offsets of the sidebar and the pages start from
     * zero every time the panel opens. The window dimming is cleared, and Panel paints its own
     * translucent backdrop over the whole window.
     */
    void show() {
        close();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new Panel());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Opens a numeric input dialog for values[index]. When max is 100 it also shows ±1% buttons
     * and a slider that stay in sync with the text. On save, the input is clamped to a minimum
     * that depends on the slot and to the given max, then applied. Input that is not a number is
     * dropped and nothing changes.
     */
    private void edit(int index, String title, int max) {
        EditText edit = new EditText(activity);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setText(Integer.toString(values[index]));
        edit.selectAll();
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(padding, 0, padding, 0);
        body.addView(edit);
        // Ô phần trăm có thêm nút ±1%, chữ to và thanh kéo.
        if (max == 100) {
            edit.setTextSize(22f);
            LinearLayout row = new LinearLayout(activity);
            // Each button parses the current text, adds its step and clamps to 0..100. For
            // example, 100 plus 1 stays 100. Text that is not a number leaves the field as it is.
            for (int step : new int[]{-1, 1}) {
                Button button = new Button(activity);
                button.setText(step < 0 ? "− 1%" : "+ 1%");
                LoginTheme.button(button, false);
                row.addView(button, new LinearLayout.LayoutParams(0, padding * 3, 1));
                button.setOnClickListener(v -> {
                    try {
                        edit.setText(Integer.toString(Math.max(0, Math.min(100,
                                Integer.parseInt(edit.getText().toString()) + step))));
                    } catch (NumberFormatException ignored) {
                    }
                });
            }
            body.addView(row);
            SeekBar seek = new SeekBar(activity);
            seek.setMax(100);
            seek.setProgress(Math.max(0, Math.min(100, values[index])));
            seek.setMinimumHeight(padding * 3);
            body.addView(seek);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // The fromUser check prevents a loop. Setting the text fires onTextChanged,
                    // which moves the slider, and that programmatic move must not write the text
                    // again.
                    if (fromUser) edit.setText(Integer.toString(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Empty or non-numeric text leaves the slider where it is.
                        seek.setProgress(Integer.parseInt(s.toString()));
                    } catch (NumberFormatException ignored) {
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        KeyboardDialogs.builder(activity)
                .setTitle(title).setView(body)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_save, (dialogInterface, id) -> {
                    // Minimum per slot: 100 ms for the intervals 8 and 11, 64 for slot 5, 1 for
                    // slots 87, 84 and 85, and 0 otherwise. For example, slot 84 with max 9 turns
                    // an input of 0 into 1 and an input of 15 into 9.
                    int min = index == 8 || index == 11 ? 100 : index == 5 ? 64
                            : index == 87 || index == 84 || index == 85 ? 1 : 0;
                    try {
                        values[index] = Math.max(min, Math.min(max,
                                Integer.parseInt(edit.getText().toString())));
                        apply();
                    } catch (NumberFormatException ignored) {
                    }
                }).show();
    }

    /**
     * Draws the whole panel in layout units, with main.w as the width and panelHeight as the
     * height, scaled and centred on screen. Touches are mapped back into those units. The sidebar
     * and each page keep their own vertical scroll, and the page content is clipped to the area
     * between PAGE_Y and contentBottom.
     */
    private final class Panel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One scroll offset for each page index 0..9, kept while switching tabs inside this Panel.
         */
        private final float[] pageScroll = new float[10];
        private float scale, top, left, panelHeight, contentBottom, tabTop, tabBottom, tabScroll, tabMax;
        private float touchX, touchY, downScreenY, startScroll, startTabScroll;
        private String pressed;
        /**
         * autoShortcutTouch is true while a gesture that began on the activity's Auto shortcut is
         * under way. Every event of that gesture is then consumed here.
         */
        private boolean moved, contentGesture, sidebarGesture, autoShortcutTouch;

        Panel() {
            super(PcAutoPlay.this.activity);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * scale is the smaller of two fits: 85% of the width over main.w, and 90% of the height
         * over 300. It is never below 0.1. For example, a 2000×1000 view with main.w 800 gives
         * 2.125, panelHeight ≈ 423.5, contentBottom ≈ 347.5, left 150 and top 50.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            PcUi.Control main = controls.get("Main");
            // Bảng chiếm tối đa 85% chiều rộng và 90% chiều cao màn hình.
            float maxScale = 0.85f * width / main.w;
            float fitHeight = height * 0.9f;
            scale = Math.max(0.1f, Math.min(maxScale, fitHeight / 300f));
            panelHeight = fitHeight / scale;
            contentBottom = panelHeight - 76f;
            left = (width - main.w * scale) / 2f;
            top = (height - panelHeight * scale) / 2f;
            // The footer buttons are placed from panelHeight and override the ini, so they stay 14
            // units above the bottom edge at any height. Close sits to the right of the Auto
            // button.
            PcUi.Control active = controls.get("m_ActiveBtn");
            active.x = main.w - 322f;
            active.y = panelHeight - 60f;
            active.w = 176f;
            active.h = 46f;
            PcUi.Control close = controls.get("CloseText");
            close.x = main.w - 134f;
            close.y = active.y;
            close.w = 116f;
            close.h = 46f;
            tabTop = AutoMobileLayout.HEADER_Y + 4f;
            tabBottom = contentBottom;
            // The sidebar's scrollable range is how far the lowest labelled tab reaches past
            // tabBottom. For example, tabs ending at 420 with tabBottom at 347.5 give tabMax 72.5.
            // The current offset is then clamped into that range.
            float tabBottomContent = tabTop;
            for (String tab : ROOT) {
                if (tabLabel(tab) == null) continue;
                PcUi.Control control = controls.get(tab);
                if (control != null) tabBottomContent = Math.max(tabBottomContent, control.y + control.h);
            }
            tabMax = Math.max(0f, tabBottomContent - tabBottom);
            tabScroll = Math.min(tabScroll, tabMax);
            // After a resize, each page's scroll is clamped, because a taller panel can lower its
            // maximum.
            for (int i = 0; i < pageScroll.length; i++) {
                pageScroll[i] = Math.min(pageScroll[i], maxScroll(i));
            }
        }

        /**
         * Adds to the layout's own maximum for a page whatever this panel's contentBottom lacks
         * from AutoMobileLayout.CONTENT_BOTTOM. A shorter panel therefore allows more scrolling,
         * and a taller one adds nothing.
         */
        private float maxScroll(int pageIndex) {
            return AutoMobileLayout.maxScroll(pageIndex)
                    + Math.max(0f, AutoMobileLayout.CONTENT_BOTTOM - contentBottom);
        }

        /**
         * Page 0 gives RECOVERY, 1 FIGHT, 2 the empty ACTIVITY, 3 PK, and 4 and above nothing,
         * since the helper objects draw pages 5..9.
         */
        private String[] pageControls() {
            return page >= 4 ? new String[0] : page == 3 ? PK : page == 1 ? FIGHT
                    : page == 0 ? RECOVERY : ACTIVITY;
        }

        /**
         * Pages 0..2 use item groups 0..2. Any other page gives group 3, which on the fight page
         * is also reached through the "Item3:" buy-slot token.
         */
        private int group() {
            return page == 0 ? 0 : page == 1 ? 1 : page == 2 ? 2 : 3;
        }

        /**
         * First slot of each item group: group 0 uses 19..21 (three slots), 1 uses 22..26, 2 uses
         * 27..31, and 3 uses 48..50, the same slots drawn on page 1's buy boxes.
         */
        private int itemBase(int group) {
            return group == 0 ? 19 : group == 1 ? 22
                    : group == 2 ? 27 : 48;
        }

        /**
         * The three support-skill slots, whose values are in 12..14. Their anchor comes from
         * SupportSkillSlots in the layout, with 0,193 as the fallback position.
         */
        private RectF skillBox(int index) {
            return AutoMobileLayout.box(controls, "SupportSkillSlots", index, 0, 193, 42, 42, 46, 0);
        }

        /**
         * The two aura slots, whose values are in 91..92, placed 160 units right of the support
         * skills on the same row.
         */
        private RectF auraBox(int index) {
            return AutoMobileLayout.box(controls, "AuraSkillSlots", index, 160, 193, 42, 42, 46, 0);
        }

        private RectF buyBox(int index) {
            return AutoMobileLayout.box(controls, "BuyItemSlots", index, 0, 290, 42, 42, 46, 0);
        }

        /**
         * Fallback positions differ by group. Group 2 instead reads a "x,y" LeftTop from
         * Setting_LagItem (default "-7,260"). Group 3 is pinned at 3,60. The last number before 0
         * differs per group (46, 86 or 56).
         */
        private RectF itemBox(int group, int index) {
            float x = group == 0 ? 3f : -7f;
            float y = group == 0 ? 295f : group == 1 ? 120f : 260f;
            if (group == 2) {
                String[] parts = controls.get("Setting_LagItem").value("LeftTop", "-7,260").split(",");
                x = Float.parseFloat(parts[0]);
                y = Float.parseFloat(parts[1]);
            }
            if (group == 3) {
                y = 60f;
                x = 3f;
            }
            String prefix = group == 0 ? "RecoveryItemSlots" : group == 1 ? "SupportItemSlots"
                    : group == 2 ? "LagItemSlots" : "ShopItemSlots";
            return AutoMobileLayout.box(controls, prefix, index, x, y, 42, 42,
                    group == 0 ? 46 : group == 3 ? 86 : 56, 0);
        }

        /**
         * Priority series slots (values 58..60) sit at x -7, and ignored series slots (61..63) sit
         * at x 136, on the same row.
         */
        private RectF seriesBox(int priority, int index) {
            return AutoMobileLayout.box(controls, priority == 0 ? "PrioritySeriesSlots" : "IgnoreSeriesSlots",
                    index, priority == 0 ? -7f : 136f, 100f, 36f, 36f, 41f, 0);
        }

        /**
         * The five debuff slots map to values 39..43 and the four PK skill slots to 44..47. The pk
         * flag picks the layout prefix and the fallback position.
         */
        private RectF combatBox(boolean pk, int index) {
            return AutoMobileLayout.box(controls, pk ? "PkSkillSlots" : "DebuffSkillSlots",
                    index, pk ? 80f : 15f, pk ? 315f : 170f, 36f, 36f, 46f, 0);
        }

        /**
         * The two alternating main-skill slots, whose values are in 101..102.
         */
        private RectF switchBox(int index) {
            return AutoMobileLayout.box(controls, "SwitchSkillSlots", index, 154f, 225f, 36f, 36f, 46f, 0);
        }

        /**
         * Returns a rectangle at the anchor's top-left corner, sized like the named control. It
         * falls back to 42 for each side when the control is missing or has a side of 0 or less.
         */
        private RectF slotFrame(RectF anchor, String name) {
            PcUi.Control control = controls.get(name);
            float width = control == null || control.w <= 0 ? 42f : control.w;
            float height = control == null || control.h <= 0 ? 42f : control.h;
            return new RectF(anchor.left, anchor.top, anchor.left + width, anchor.top + height);
        }

        /**
         * The square side is min(width − 8, height − 18), but at least 36. A 42×42 rect gives
         * min(34, 24) = 24, which is raised to 36. The icon comes from the icons map with 0 for
         * unknown keys. "+" is drawn only when there is no bitmap and filled is true.
         */
        private void slot(Canvas canvas, RectF rect, String skin, int key, boolean filled) {
            float side = Math.max(36f, Math.min(rect.width() - 8f, rect.height() - 18f));
            RectF box = new RectF(rect.left, rect.top, rect.left + side, rect.top + side);
            paint.setColor(0xff263830);
            canvas.drawRoundRect(box, 4, 4, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xff839280);
            canvas.drawRoundRect(box, 4, 4, paint);
            paint.setStyle(Paint.Style.FILL);
            Bitmap icon = sprites.bitmap(icons.getOrDefault(key, 0));
            if (icon != null) ui.icon(canvas, icon, box);
            else if (filled) centeredLabel(canvas, "+", box, Color.WHITE, 22);
        }

        private void label(Canvas canvas, String value, float x, float y, int color, int size) {
            paint.setColor(color);
            paint.setTextSize(size);
            canvas.drawText(value, x, y, paint);
        }

        /**
         * Centres the text vertically by moving the baseline down by half of (ascent + descent).
         * It resets the alignment to LEFT afterwards, because the shared paint is used by label()
         * too.
         */
        private void centeredLabel(Canvas canvas, String value, RectF rect, int color, int size) {
            paint.setColor(color);
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(value, rect.centerX(), rect.centerY() - (metrics.ascent + metrics.descent) / 2f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Maps each numeric field to its slot. -1 means the control is drawn as plain text and is
         * not editable through the numeric dialog.
         */
        private int valueIndex(String name) {
            switch (name) {
                case "LifeEdit1":
                    return 6;
                case "LifeEdit2":
                    return 7;
                case "LifeEdit3":
                    return 8;
                case "LifeEdit4":
                    return 84;
                case "ManaEdit1":
                    return 9;
                case "ManaEdit2":
                    return 10;
                case "ManaEdit3":
                    return 11;
                case "ManaEdit4":
                    return 85;
                case "FightNearEdit":
                    return 5;
                case "RadiusNearEdit":
                    return 87;
                case "LifeReplenishEdit":
                    return 94;
                case "TPLifeEdit":
                    return 65;
                case "TPManaEdit":
                    return 67;
                case "TPHightMoneyEdit":
                    return 71;
                case "TPDamageEquipEdit":
                    return 73;
                default:
                    return -1;
            }
        }

        /**
         * Accepts exactly the fifteen map ids that storageLabel names. Only these let CamRuongPos
         * store a position.
         */
        private boolean town(int map) {
            return map == 53 || map == 20 || map == 121 || map == 174 || map == 101
                    || map == 99 || map == 100 || map == 153 || map == 1 || map == 11
                    || map == 78 || map == 37 || map == 80 || map == 162 || map == 176;
        }

        /**
         * Slot 78 holds the saved storage map, with 0 for none. A map id not listed is shown by
         * its number.
         */
        private String storageLabel() {
            if (values[78] == 0) return "Lưu rương: không thiết lập";
            switch (values[78]) {
                case 1:
                    return "Lưu rương: Phượng Tường";
                case 11:
                    return "Lưu rương: Thành Đô";
                case 20:
                    return "Lưu rương: Giang Tân thôn";
                case 37:
                    return "Lưu rương: Biện Kinh";
                case 53:
                    return "Lưu rương: Ba Lăng huyện";
                case 78:
                    return "Lưu rương: Tương Dương";
                case 80:
                    return "Lưu rương: Dương Châu";
                case 99:
                    return "Lưu rương: Vĩnh Lạc trấn";
                case 100:
                    return "Lưu rương: Cổ Phong trấn";
                case 101:
                    return "Lưu rương: Đạo Hương thôn";
                case 121:
                    return "Lưu rương: Long Môn trấn";
                case 153:
                    return "Lưu rương: Thạch Cổ trấn";
                case 162:
                    return "Lưu rương: Đại Lý";
                case 174:
                    return "Lưu rương: Long Tuyền thôn";
                case 176:
                    return "Lưu rương: Lâm An";
                default:
                    return "Lưu rương: bản đồ " + values[78];
            }
        }

        /**
         * Paints in layout units: the panel body, the sidebar panel, the page panel with its
         * border, the two titles and a one-unit divider at y 89. Fill and stroke modes are
         * switched back to FILL at the end for later calls.
         */
        private void frame(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xf51a211e);
            canvas.drawRoundRect(new RectF(0, 0, AutoMobileLayout.WIDTH, panelHeight), 10, 10, paint);
            paint.setColor(0xff27312d);
            canvas.drawRoundRect(new RectF(8, AutoMobileLayout.HEADER_Y, AutoMobileLayout.PAGE_X - 8, contentBottom + 4), 7, 7, paint);
            paint.setColor(0xe80f1513);
            canvas.drawRoundRect(new RectF(AutoMobileLayout.PAGE_X - 7, AutoMobileLayout.HEADER_Y,
                    AutoMobileLayout.WIDTH - 9, contentBottom + 4), 7, 7, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(0xff9c8650);
            canvas.drawRoundRect(new RectF(1, 1, AutoMobileLayout.WIDTH - 1, panelHeight - 1), 10, 10, paint);
            paint.setStrokeWidth(1);
            paint.setColor(0xff53655d);
            canvas.drawRoundRect(new RectF(AutoMobileLayout.PAGE_X - 7, AutoMobileLayout.HEADER_Y,
                    AutoMobileLayout.WIDTH - 9, contentBottom + 4), 7, 7, paint);
            paint.setStyle(Paint.Style.FILL);
            label(canvas, "THIẾT LẬP AUTO", AutoMobileLayout.TITLE_X, AutoMobileLayout.TITLE_Y,
                    0xffffe2a0, Math.round(AutoMobileLayout.TITLE_SIZE));
            label(canvas, pageTitle(), AutoMobileLayout.PAGE_TITLE_X,
                    AutoMobileLayout.PAGE_TITLE_Y, 0xffffdf91,
                    Math.round(AutoMobileLayout.PAGE_TITLE_SIZE));
            paint.setColor(0xff4a5c54);
            canvas.drawRect(AutoMobileLayout.PAGE_X + 8, 89, AutoMobileLayout.PAGE_X
                    + AutoMobileLayout.PAGE_W - 8, 90, paint);
        }

        /**
         * Draws a small vector icon centred 16 units in from the tab's left edge. It uses the
         * selected colour when control.checked is set. Tabs not matched by name, here HoatDongBtn,
         * get the last shape. save and restore keep the translate from leaking into later drawing.
         */
        private void tabIcon(Canvas canvas, String tab, PcUi.Control control) {
            canvas.save();
            canvas.translate(control.x + 16, control.y + control.h / 2f);
            paint.setColor(control.checked ? 0xffffdf91 : 0xffa9d3be);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            if (tab.equals("RecoveryBtn")) {
                canvas.drawLine(-8, 0, 8, 0, paint);
                canvas.drawLine(0, -8, 0, 8, paint);
            } else if (tab.equals("FightBtn") || tab.equals("ExpandPKBtn")) {
                canvas.drawLine(-7, 8, 7, -8, paint);
                canvas.drawLine(-7, 1, 0, 7, paint);
                if (tab.equals("ExpandPKBtn")) {
                    canvas.drawLine(-7, -8, 7, 8, paint);
                    canvas.drawLine(0, 7, 7, 1, paint);
                }
            } else if (tab.equals("PickBtn")) {
                canvas.drawRoundRect(new RectF(-8, -4, 8, 9), 3, 3, paint);
                canvas.drawLine(-5, -8, 5, -8, paint);
                canvas.drawLine(-5, -8, 0, -4, paint);
                canvas.drawLine(5, -8, 0, -4, paint);
            } else if (tab.equals("TeamBtn")) {
                canvas.drawCircle(-5, -4, 3, paint);
                canvas.drawCircle(5, -4, 3, paint);
                canvas.drawArc(new RectF(-10, 1, 0, 13), 180, 180, false, paint);
                canvas.drawArc(new RectF(0, 1, 10, 13), 180, 180, false, paint);
            } else if (tab.equals("MovingBtn")) {
                canvas.drawLine(-8, 6, 8, -6, paint);
                canvas.drawLine(0, -7, 8, -6, paint);
                canvas.drawLine(8, -6, 6, 2, paint);
            } else if (tab.equals("KeoXeBtn")) {
                canvas.drawRect(-8, -5, 7, 4, paint);
                canvas.drawCircle(-5, 8, 2, paint);
                canvas.drawCircle(5, 8, 2, paint);
                canvas.drawLine(7, -5, 11, -9, paint);
            } else if (tab.equals("DaTauBtn")) {
                canvas.drawRect(-7, -9, 7, 9, paint);
                canvas.drawLine(-3, -4, 4, -4, paint);
                canvas.drawLine(-3, 1, 4, 1, paint);
                canvas.drawLine(-3, 6, 2, 6, paint);
            } else {
                canvas.drawRect(-8, -7, 8, 9, paint);
                canvas.drawLine(-8, -2, 8, -2, paint);
                canvas.drawLine(-4, -10, -4, -4, paint);
                canvas.drawLine(4, -10, 4, -4, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        /**
         * Page 0, and any page not listed such as 4, shows the recovery title.
         */
        private String pageTitle() {
            switch (page) {
                case 1:
                    return "Thiết lập luyện công";
                case 2:
                    return "Thiết lập hoạt động";
                case 3:
                    return "Thiết lập chiến đấu";
                case 5:
                    return "Thiết lập di chuyển";
                case 6:
                    return "Thiết lập tổ đội";
                case 7:
                    return "Thiết lập nhặt đồ";
                case 8:
                    return "Thiết lập kéo xe";
                case 9:
                    return "Thiết lập Dã Tẩu";
                default:
                    return "Thiết lập phục hồi";
            }
        }

        /**
         * The bounds check returns 0 for a page index outside the array.
         */
        private float scroll() {
            return page >= 0 && page < pageScroll.length ? pageScroll[page] : 0f;
        }

        /**
         * The thumb length is viewport² / (viewport + max), with a minimum of 34. With viewport
         * 250 and max 250 the thumb is 125, and at scroll 125 its top sits 62.5 below PAGE_Y.
         */
        private void scrollBar(Canvas canvas) {
            float max = maxScroll(page);
            if (max <= 0f) return;
            float viewport = contentBottom - AutoMobileLayout.PAGE_Y;
            float thumb = Math.max(34f, viewport * viewport / (viewport + max));
            float y = AutoMobileLayout.PAGE_Y + (viewport - thumb) * scroll() / max;
            float x = AutoMobileLayout.PAGE_X + AutoMobileLayout.PAGE_W + 2f;
            paint.setColor(0xff303a35);
            canvas.drawRoundRect(new RectF(x, AutoMobileLayout.PAGE_Y, x + 6, contentBottom), 3, 3, paint);
            paint.setColor(0xffc3a65f);
            canvas.drawRoundRect(new RectF(x + 1, y, x + 5, y + thumb), 2, 2, paint);
        }

        /**
         * Paints the screen-wide backdrop, then switches to layout units. Tabs are drawn in a
         * clipped region scrolled by tabScroll, page controls and slots in a clipped region
         * scrolled by the page scroll, and the footer status and scrollbars on top. It asks for a
         * redraw every 250 ms so autoState changes show without a tap. Page 9 also asks for one at
         * 500 ms.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (page == 9) postInvalidateDelayed(500L);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x52000000);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            frame(canvas);

            String activeTab = activeTab();
            for (String tab : ROOT) {
                PcUi.Control control = controls.get(tab);
                if (control == null) continue;
                String tabText = tabLabel(tab);
                if (tabText != null) {
                    canvas.save();
                    canvas.clipRect(8, tabTop, AutoMobileLayout.PAGE_X - 8, tabBottom);
                    canvas.translate(0, -tabScroll);
                    // The checked flag of a tab is recomputed on every frame from page, so the
                    // highlight follows tab changes without extra state.
                    control.checked = tab.equals(activeTab);
                    ui.button(canvas, control, "", control.checked ? 0xffff6a00 : 0xffa9d3be);
                    tabIcon(canvas, tab, control);
                    centeredLabel(canvas, tabText, new RectF(control.x + 30, control.y,
                            control.x + control.w - 3, control.y + control.h),
                            control.checked ? 0xffffdf91 : 0xffa9d3be, 15);
                    canvas.restore();
                } else {
                    // The Auto button shows as checked while Auto runs, and its label switches
                    // between turning it off and on.
                    control.checked = tab.equals("m_ActiveBtn") && PreviewActivity.autoState();
                    ui.button(canvas, control, tab.equals("m_ActiveBtn")
                            ? (PreviewActivity.autoState() ? "Tắt Auto" : "Bật Auto")
                            : tab.equals("CloseText") ? "Đóng" : control.value("Label", ""));
                }
            }

            canvas.save();
            canvas.clipRect(AutoMobileLayout.PAGE_X, AutoMobileLayout.PAGE_Y, AutoMobileLayout.PAGE_X
                    + AutoMobileLayout.PAGE_W, contentBottom);
            // The same scroll offset is added to the touch y in onTouchEvent, so hits line up with
            // what is drawn.
            canvas.translate(0, -scroll());
            for (String name : pageControls()) {
                PcUi.Control control = controls.get(name);
                if (control == null) continue;
                if (control.kind == PcUi.Kind.BUTTON) {
                    if (name.equals("CamRuongPos")) {
                        // CamRuongPos appears checked whenever a storage map is saved, and its
                        // label names that map.
                        control.checked = values[78] != 0;
                        ui.checkbox(canvas, control, storageLabel());
                    } else if (name.endsWith("PopupBtn")) {
                        control.checked = false;
                        ui.button(canvas, control);
                    } else {
                        int toggle = toggleIndex(name);
                        control.checked = toggle >= 0 && values[toggle] != 0;
                        ui.checkbox(canvas, control);
                    }
                } else {
                    // The three choice fields show the label at their stored index. The
                    // constructor clamp and the single-choice dialogs keep those indexes inside
                    // 0..2, 0..2 and 0..4.
                    String override = name.equals("SupportPEdit")
                            ? new String[]{"N/A", "Thổ địa phù", "Đánh Trả"}[values[96]]
                            : name.equals("SupportBEdit")
                            ? new String[]{"N/A", "Né Boss", "Ưu Tiên"}[values[97]]
                            : name.equals("ChonMTPEdit")
                            ? new String[]{"N/A", "gần nhất", "click chuột", "máu thấp",
                            "% máu thấp"}[values[99]] : null;
                    if (override != null) {
                        paint.setColor(0xff202526);
                        canvas.drawRect(control.x, control.y, control.x + control.w, control.y + control.h, paint);
                        ui.editText(canvas, control, override);
                    } else {
                        int editIndex = valueIndex(name);
                        if (editIndex >= 0) {
                            paint.setColor(0xff333333);
                            canvas.drawRect(control.x, control.y, control.x + control.w, control.y + control.h, paint);
                            ui.editText(canvas, control, Integer.toString(values[editIndex]));
                        } else ui.text(canvas, control, null);
                    }
                }
            }

            if (page == 1) {
                // Fight page slots: support skills from 12..14, auras from 91..92, and buy items
                // from 48..50, with their quantities from 51..53 printed in blue at each slot's
                // top-left.
                for (int i = 0; i < 3; i++) slot(canvas, skillBox(i), "TempObjectSkill", values[12 + i], true);
                for (int i = 0; i < 2; i++) slot(canvas, auraBox(i), "TempObjectSkill", values[91 + i], true);
                for (int i = 0; i < 3; i++) {
                    RectF rect = buyBox(i);
                    slot(canvas, rect, "TempObjectItem", values[48 + i], true);
                    label(canvas, Integer.toString(values[51 + i]), rect.left + 2, rect.top + 11,
                            0xff80aaff, 11);
                }
            }
            // Page 8 has no settings, only this notice.
            if (page == 8) label(canvas, "Chức năng kéo xe chưa được hỗ trợ.",
                    AutoMobileLayout.PAGE_X + 14, AutoMobileLayout.PAGE_Y + 30, 0xffdedbc4, 16);
            if (page == 9) daTauSettings.draw(canvas, icons);
            if (page == 2) activitySettings.draw(canvas);
            if (page == 7) lootSettings.draw(canvas);
            else if (page >= 5 && page < 7) travelSettings.draw(canvas, page);
            // Pages 0..2 show their group's item slots: three for group 0 and five for groups 1
            // and 2.
            if (page < 3) {
                int group = group();
                int count = group == 0 ? 3 : 5;
                int base = itemBase(group);
                for (int i = 0; i < count; i++) {
                    slot(canvas, itemBox(group, i), "TempObjectItem", values[base + i], true);
                }
            }
            if (page == 3) {
                for (int priority = 0; priority < 2; priority++) {
                    for (int i = 0; i < 3; i++) {
                        RectF rect = seriesBox(priority, i);
                        // Hệ 1..5 được vẽ bằng biểu tượng kỹ năng 1390..1394.
                        int entry = values[58 + priority * 3 + i];
                        // For example, an entry of 3 looks up skill icon 1392. An empty entry
                        // passes key 0 with filled false, so no "+" is drawn.
                        slot(canvas, rect, "TempObjectSkill", entry > 0 ? 1389 + entry : 0, false);
                    }
                }
                for (int i = 0; i < 5; i++) slot(canvas, combatBox(false, i), "TempObjectSkill", values[39 + i], true);
                for (int i = 0; i < 2; i++) slot(canvas, switchBox(i), "TempObjectSkill", values[101 + i], true);
                for (int i = 0; i < 4; i++) slot(canvas, combatBox(true, i), "TempObjectSkill", values[44 + i], true);
            }
            canvas.restore();
            scrollBar(canvas);
            // The town status line appears only on the recovery page while Auto is running.
            if (page == 0 && PreviewActivity.autoState()) {
                label(canvas, PreviewActivity.autoTownState(), 20, panelHeight - 66, 0xffdedbc4, 12);
            }
            label(canvas, PreviewActivity.autoState() ? "● Auto đang bật" : "○ Auto đang tắt",
                    20, panelHeight - 30, PreviewActivity.autoState() ? 0xff84e4a0 : 0xffc8c8bc, 16);
            // The sidebar thumb uses the same proportional formula as the page scrollbar, with a
            // minimum of 24, and is drawn just left of the page area.
            if (tabMax > 0f) {
                float viewport = tabBottom - tabTop;
                float thumb = Math.max(24f, viewport * viewport / (viewport + tabMax));
                float y = tabTop + (viewport - thumb) * tabScroll / tabMax;
                paint.setColor(0xffc3a65f);
                canvas.drawRoundRect(new RectF(AutoMobileLayout.PAGE_X - 12, y,
                        AutoMobileLayout.PAGE_X - 9, y + thumb), 2, 2, paint);
            }
            canvas.restore();
            postInvalidateDelayed(250L);
        }

        /**
         * Inverse of the page numbers that the tab taps set. Pages 0 and 4 highlight RecoveryBtn.
         */
        private String activeTab() {
            return page == 9 ? "DaTauBtn" : page == 8 ? "KeoXeBtn" : page == 7 ? "PickBtn" : page == 6 ? "TeamBtn" : page == 5 ? "MovingBtn" :
                    page == 3 ? "ExpandPKBtn" : page == 2 ? "HoatDongBtn" :
                            page == 1 ? "FightBtn" : "RecoveryBtn";
        }

        /**
         * Returns a token: a control name, or a made-up key such as "Item1:2", "TargetSeries59",
         * "Combat0:3", "MainSkill1", "Skill0", "Aura1" or "BuyNum2", which onTouchEvent parses by
         * prefix. The order is footer buttons, then sidebar tabs, then nothing outside the page
         * area, then slots, then page controls. x and y are scrolled content coordinates, and
         * screenY is unscrolled.
         */
        private String hit(float x, float y, float screenY) {
            List<PcUi.Control> content = new ArrayList<>();
            List<PcUi.Control> tabs = new ArrayList<>();
            for (String name : ROOT) {
                PcUi.Control control = controls.get(name);
                if (control == null) continue;
                (tabLabel(name) == null ? content : tabs).add(control);
            }
            // Turns 44 density-independent pixels into layout units. For example, density 2 at
            // scale 2 gives 44 units of tolerance around the footer buttons and tabs.
            float slop = 44f * getResources().getDisplayMetrics().density / scale;
            PcUi.Control button = MobileTouch.button(content, x, screenY, slop);
            if (button != null) return button.name;
            if (x < AutoMobileLayout.PAGE_X && screenY >= tabTop && screenY < tabBottom) {
                // Tabs are tested at screenY + tabScroll, which undoes the sidebar's drawing
                // translate.
                PcUi.Control tab = MobileTouch.button(tabs, x, screenY + tabScroll, slop);
                return tab == null ? null : tab.name;
            }
            if (x < AutoMobileLayout.PAGE_X || x > AutoMobileLayout.PAGE_X + AutoMobileLayout.PAGE_W
                    || screenY < AutoMobileLayout.PAGE_Y || screenY > contentBottom) return null;
            if (page < 3) {
                int group = group();
                int count = group == 0 ? 3 : 5;
                for (int i = 0; i < count; i++) if (itemBox(group, i).contains(x, y)) return "Item" + group + ":" + i;
            }
            if (page == 3) {
                for (int priority = 0; priority < 2; priority++)
                    for (int i = 0; i < 3; i++)
                        if (seriesBox(priority, i).contains(x, y))
                            return "TargetSeries" + (58 + priority * 3 + i);
                for (int i = 0; i < 5; i++) if (combatBox(false, i).contains(x, y)) return "Combat0:" + i;
                for (int i = 0; i < 2; i++) if (switchBox(i).contains(x, y)) return "MainSkill" + i;
                for (int i = 0; i < 4; i++) if (combatBox(true, i).contains(x, y)) return "Combat1:" + i;
            }
            if (page == 1) {
                // LifeReplenishEdit is checked before the fight slots, so it wins where they
                // overlap.
                PcUi.Control replenish = controls.get("LifeReplenishEdit");
                if (replenish != null && replenish.contains(x, y)) return "LifeReplenishEdit";
                for (int i = 0; i < 3; i++) if (skillBox(i).contains(x, y)) return "Skill" + i;
                for (int i = 0; i < 2; i++) if (auraBox(i).contains(x, y)) return "Aura" + i;
                // The top 15 units of a buy slot open the quantity editor, and the rest opens the
                // item picker for group 3. With a slot top of 290, a tap at y 300 gives "BuyNum".
                for (int i = 0; i < 3; i++) if (buyBox(i).contains(x, y)) return (y < buyBox(i).top + 15 ? "BuyNum" : "Item3:") + i;
            }
            for (String name : pageControls()) {
                PcUi.Control control = controls.get(name);
                if (control != null && control.contains(x, y)) return name;
            }
            return null;
        }

        /**
         * The shortcut check comes first. Then the touch is converted to layout units. DOWN
         * records the start point and the pressed token. MOVE past the slop scrolls the sidebar or
         * the page and cancels the press. UP without movement first offers the tap to the helper
         * of the current page, then acts on the hit token only if it equals the token pressed on
         * DOWN.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Raw coordinates are used because the shortcut belongs to the activity, not this
            // view. A gesture that starts and ends on it closes the panel.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN &&
                    activity.autoShortcutContains(event.getRawX(), event.getRawY())) {
                autoShortcutTouch = true;
                return true;
            }
            if (autoShortcutTouch) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    autoShortcutTouch = false;
                    if (activity.autoShortcutContains(event.getRawX(), event.getRawY())) close();
                } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    autoShortcutTouch = false;
                }
                return true;
            }
            // The touch slop is converted to layout units, so the drag threshold stays the same
            // physical distance at any scale.
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / scale;
            float x = (event.getX() - left) / scale;
            float screenY = (event.getY() - top) / scale;
            // The page scroll is added only when the point is inside the content area. For
            // example, screenY 200 with scroll 50 gives y 250, while sidebar and footer points
            // stay unscrolled.
            float y = screenY + (x >= AutoMobileLayout.PAGE_X
                    && x <= AutoMobileLayout.PAGE_X + AutoMobileLayout.PAGE_W
                    && screenY >= AutoMobileLayout.PAGE_Y
                    && screenY <= contentBottom ? scroll() : 0);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = x;
                touchY = y;
                downScreenY = screenY;
                startScroll = scroll();
                contentGesture = x >= AutoMobileLayout.PAGE_X
                        && x <= AutoMobileLayout.PAGE_X + AutoMobileLayout.PAGE_W
                        && screenY >= AutoMobileLayout.PAGE_Y
                        && screenY <= contentBottom;
                sidebarGesture = x < AutoMobileLayout.PAGE_X && screenY >= tabTop
                        && screenY < tabBottom;
                startTabScroll = tabScroll;
                moved = false;
                // The token pressed on DOWN must match the token on UP. Sliding off a control and
                // lifting elsewhere therefore does nothing.
                pressed = hit(x, y, screenY);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && sidebarGesture) {
                float delta = downScreenY - screenY;
                if (Math.abs(delta) > slop) {
                    moved = true;
                    pressed = null;
                    // delta is positive when the finger moves up. For example, a start offset of
                    // 10 and a 30-unit upward drag give 40, clamped to 0..tabMax.
                    tabScroll = Math.max(0f, Math.min(tabMax, startTabScroll + delta));
                    invalidate();
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && contentGesture) {
                float delta = downScreenY - screenY;
                if (Math.abs(delta) > slop) {
                    moved = true;
                    pressed = null;
                    // Same clamped drag as the sidebar, against this page's maxScroll.
                    pageScroll[page] = Math.max(0, Math.min(maxScroll(page), startScroll + delta));
                    invalidate();
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pressed = null;
                return true;
            }
            // Other actions, such as a MOVE outside both scroll areas, are consumed without
            // effect.
            if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
            if (moved) {
                moved = false;
                return true;
            }
            // The helper pages get a tap only when the finger stayed within the slop. If the
            // helper reports it handled the tap, the generic dispatch below is skipped.
            if (contentGesture && page == 9 && Math.hypot(x - touchX, y - touchY) <= slop &&
                    daTauSettings.tap(x, y, this::invalidate)) {
                invalidate();
                return true;
            }
            if (contentGesture && page == 2 && Math.hypot(x - touchX, y - touchY) <= slop &&
                    activitySettings.tap(x, y)) {
                invalidate();
                return true;
            }
            if (contentGesture && page == 7 && Math.hypot(x - touchX, y - touchY) <= slop &&
                    lootSettings.tap(x, y)) {
                invalidate();
                return true;
            }
            if (contentGesture && page >= 5 && page < 7 &&
                    Math.hypot(x - touchX, y - touchY) <= slop &&
                    travelSettings.tap(page, x, y)) {
                invalidate();
                return true;
            }
            String hit = hit(x, y, screenY);
            if (hit == null || !hit.equals(pressed)) return true;
            pressed = null;
            if (hit.equals("DaTauBtn")) {
                page = 9;
                invalidate();
            } else if (hit.equals("MovingBtn") || hit.equals("TeamBtn") || hit.equals("KeoXeBtn")) {
                page = hit.equals("MovingBtn") ? 5 : hit.equals("TeamBtn") ? 6 : 8;
                // Entering pages 5, 6 or 8 resets travelSettings.offset to 0.
                travelSettings.offset = 0;
                invalidate();
            } else if (hit.startsWith("TargetSeries")) {
                // Drops the "TargetSeries" prefix. For example, "TargetSeries59" gives slot 59,
                // titled priority series 2, and "TargetSeries61" gives ignored series 1. The
                // current value is turned back into an icon id for the picker.
                int index = Integer.parseInt(hit.substring(12));
                int current = values[index] == 0 ? 0 : values[index] + 1389;
                activity.chooseAutoSkillCatalog(index < 61 ? "Hệ ưu tiên " + (index - 57)
                                : "Hệ bỏ qua " + (index - 60), current,
                        new int[]{1390, 1391, 1392, 1393, 1394}, chosen -> {
                            // A chosen id of 1390..1394 is stored as 1..5. Anything else clears
                            // the slot to 0.
                            values[index] = chosen >= 1390 && chosen <= 1394 ? chosen - 1389 : 0;
                            apply();
                        });
            } else if (hit.equals("PickBtn")) {
                page = 7;
                invalidate();
            } else if (hit.startsWith("BuyNum")) {
                // "BuyNum2" edits slot 53 in the range 0..99.
                edit(51 + Integer.parseInt(hit.substring(6)), "Số lượng thuốc cần duy trì", 99);
            } else if (hit.startsWith("Combat")) {
                // "Combat0:2" gives a debuff skill in slot 41. "Combat1:3" gives a PK skill in
                // slot 47. The same flag selects the filter given to autoCombatAllowed.
                String[] parts = hit.substring(6).split(":");
                boolean main = parts[0].equals("0");
                int index = (main ? 39 : 44) + Integer.parseInt(parts[1]);
                activity.chooseFilteredSkill(main ? "Kỹ năng bùa Auto" : "Kỹ năng PK ưu tiên", values[index],
                        skill -> PreviewActivity.autoCombatAllowed(skill, main), chosen -> {
                            values[index] = chosen;
                            apply();
                        });
            } else if (hit.startsWith("MainSkill")) {
                // "MainSkill1" edits slot 102.
                int index = 101 + Integer.parseInt(hit.substring(9));
                activity.chooseFilteredSkill("Kỹ năng chính xen kẽ", values[index],
                        skill -> PreviewActivity.autoCombatAllowed(skill, false), chosen -> {
                            values[index] = chosen;
                            apply();
                        });
            } else if (hit.equals("SupportPPopupBtn") || hit.equals("SupportPEdit")) {
                // The chosen row index is stored as is, so slots 96, 97 and 99 stay within their
                // label arrays. The value is applied before the redraw, and the choice dialog
                // closes itself.
                KeyboardDialogs.builder(activity).setTitle(R.string.ui_khi_gap_pk)
                        .setSingleChoiceItems(new String[]{"N/A", "Thổ địa phù", "Đánh Trả"}, values[96],
                                (dialog, which) -> {
                                    values[96] = which;
                                    apply();
                                    invalidate();
                                    dialog.dismiss();
                                }).show();
            } else if (hit.equals("SupportBPopupBtn") || hit.equals("SupportBEdit")) {
                KeyboardDialogs.builder(activity).setTitle(R.string.ui_xu_ly_boss)
                        .setSingleChoiceItems(new String[]{"N/A", "Né Boss", "Ưu Tiên"}, values[97],
                                (dialog, which) -> {
                                    values[97] = which;
                                    apply();
                                    invalidate();
                                    dialog.dismiss();
                                }).show();
            } else if (hit.equals("ChonMTPopupBtn") || hit.equals("ChonMTPEdit")) {
                KeyboardDialogs.builder(activity).setTitle(R.string.ui_uu_tien_muc_tieu)
                        .setSingleChoiceItems(new String[]{"N/A", "gần nhất", "click chuột",
                                "máu thấp", "% máu thấp"}, values[99], (dialog, which) -> {
                            values[99] = which;
                            apply();
                            invalidate();
                            dialog.dismiss();
                        }).show();
            } else if (hit.equals("CloseText")) {
                close();
            } else if (hit.equals("RecoveryBtn") || hit.equals("FightBtn") || hit.equals("HoatDongBtn")
                    || hit.equals("ExpandPKBtn")) {
                // Maps the four basic tabs to pages 3, 1, 0 and 2.
                page = hit.equals("ExpandPKBtn") ? 3 : hit.equals("FightBtn") ? 1 : hit.equals("RecoveryBtn") ? 0 : 2;
                invalidate();
            } else if (hit.equals("m_ActiveBtn")) {
                // Saves before toggling. If configureAuto refuses, a toast is shown and nothing
                // else changes.
                save();
                if (!PreviewActivity.configureAuto(values, !PreviewActivity.autoState())) {
                    Toast.makeText(activity, R.string.ui_can_vao_the_gioi_va_nhan_vat_con_song, Toast.LENGTH_SHORT).show();
                }
            } else if (hit.equals("CamRuongPos")) {
                // A tap clears the stored map and the two coordinates when one is saved. Otherwise
                // it takes them from HUD snapshot entries 13..15. The snapshot must have at least
                // 16 entries, a nonzero first entry and a town map. If not, a toast is shown and
                // the early return skips apply.
                if (values[78] != 0) {
                    values[80] = values[79] = values[78] = 0;
                } else {
                    int[] snapshot = PreviewActivity.hudSnapshot();
                    if (snapshot.length < 16 || snapshot[0] == 0 || !town(snapshot[13])) {
                        Toast.makeText(activity, R.string.ui_chi_luu_vi_tri_ruong_tai_thanh_thi_hoac_thon_tran, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    values[78] = snapshot[13];
                    values[79] = snapshot[14];
                    values[80] = snapshot[15];
                }
                apply();
                invalidate();
            } else if (hit.equals("btnSaveSetting")) {
                apply();
                Toast.makeText(activity, R.string.ui_da_luu_thiet_lap_auto, Toast.LENGTH_SHORT).show();
            } else if (hit.startsWith("Item")) {
                // "Item2:4" gives group 2 and slot 27 + 4 = 31. The picker lists that group's
                // catalog ids in file order.
                String[] parts = hit.substring(4).split(":");
                int group = Integer.parseInt(parts[0]);
                int index = itemBase(group) + Integer.parseInt(parts[1]);
                int[] ids = itemCatalog.get(group).stream().mapToInt(Integer::intValue).toArray();
                activity.chooseAutoItem(group == 0 ? "Túi máu / mana"
                                : group == 1 ? "Thuốc hỗ trợ"
                                : group == 2 ? "Lag chế tạo" : "Thuốc tự mua", values[index], ids, item -> {
                            values[index] = item;
                            apply();
                        });
            } else if (hit.startsWith("Skill")) {
                // "Skill2" gives slot 14. Candidates are filtered by autoSupportAllowed.
                int index = 12 + Integer.parseInt(hit.substring(5));
                activity.chooseFilteredSkill("Kỹ năng hỗ trợ Auto", values[index],
                        PreviewActivity::autoSupportAllowed,
                        skill -> {
                            values[index] = skill;
                            apply();
                        });
            } else if (hit.startsWith("Aura") && !hit.equals("AuraGuide")) {
                int index = 91 + Integer.parseInt(hit.substring(4));
                activity.chooseFilteredSkill("Kỹ năng vòng sáng Auto", values[index],
                        PreviewActivity::autoAuraAllowed, skill -> {
                            values[index] = skill;
                            apply();
                        });
            } else {
                // Numeric fields open the editor with a title and max chosen by slot. Slots 5 and
                // 87 go to 1600, percentages to 100, intervals to 60000, 73 to 1000, 84 and 85 to
                // 9, and the rest to 1000000. For example, LifeEdit1 edits slot 6 in 0..1000000.
                int edit = valueIndex(hit);
                if (edit >= 0) {
                    edit(edit, edit == 5 ? "Phạm vi tìm mục tiêu"
                                    : edit == 87 ? "Tầm tiếp cận"
                                    : edit == 7 || edit == 10 || edit == 94 ? "Ngưỡng phần trăm"
                                    : edit == 8 || edit == 11 ? "Khoảng cách dùng bình (ms)"
                                    : edit == 71 ? "Ngưỡng vạn lượng"
                                    : edit == 73 ? "Ngưỡng độ bền"
                                    : edit == 84 || edit == 85 ? "Số bình mỗi lần"
                                    : "Ngưỡng điểm tuyệt đối",
                            edit == 5 || edit == 87 ? 1600 : edit == 7 || edit == 10 || edit == 94 ? 100 :
                                    edit == 8 || edit == 11 ? 60000 : edit == 73 ? 1000 : edit == 84 || edit == 85 ? 9 : 1000000);
                    return true;
                }
                int toggle = toggleIndex(hit);
                if (toggle >= 0) {
                    // Any nonzero value becomes 0 and 0 becomes 1, and the new setting is applied
                    // at once.
                    values[toggle] = values[toggle] == 0 ? 1 : 0;
                    apply();
                }
            }
            return true;
        }
    }
}
