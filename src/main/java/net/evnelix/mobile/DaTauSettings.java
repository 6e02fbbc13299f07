/*
 * Keeps the DaTau auto settings as 28 ints, persisted in the pc-auto-datau preferences as value0
 * to value27, and draws and edits them on a page of bound controls. The constructor loads and
 * repairs the stored values, binds the controls and pushes the array to
 * PreviewActivity.configureDaTau. draw renders checkboxes, texts, the two fallback choices and
 * four reward cards from values; tap maps a touch to a change, and every change goes through
 * apply, which saves all values and pushes them again before the caller's refresh redraws.
 */
package net.evnelix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Map;

import net.evnelix.mobile.preview.R;

final class DaTauSettings {
    private static final String[] REWARD_NAMES = {
            "Kinh nghiệm", "Ngẫu nhiên", "Tiền vạn", "Cơ hội",
            "Thuốc Lag", "Dược phẩm"
    };
    /**
     * Consecutive ids 636 to 641, so a skill id minus 636 is its index in this array.
     */
    private static final int[] REWARD_SKILLS = {
            636, 637, 638, 639, 640, 641
    };
    /**
     * Checkbox controls; a flag's position here is its index in values.
     */
    private static final String[] FLAGS = {
            "CheckActiveAutoDaTau", "CheckTrangBi", "CheckDiaDoChi",
            "CheckKinhNghiem", "CheckPhucDuyen", "CheckNganLuong", "R1",
            "R2", "R3", "R4", "R5", "R6", "RVH", "REX", "DaTauLayTatCa",
            "KiemTraFull2h"
    };
    private static final String[] TEXT = {
            "TextRuongChuaDo", "UuTienPhanThuong",
            "m_XuLyKhongHoanThanh", "m_XuLyHoanThanh"
    };
    /**
     * Choices 3 and 4 in FAIL and DONE ask for coordinates before they are stored.
     */
    private static final String[] FAIL = {
            "Trở lại địa điểm cũ luyện công", "Hủy nhiệm vụ bằng SHXT",
            "Dùng LB hoàn thành nhanh", "Lên tọa độ bí cảnh luyện công",
            "Lên tọa độ khi chết luyện công"
    };
    private static final String[] DONE = {
            "Trở lại địa điểm cũ luyện công", "Dùng LB Hoạt Động",
            "Dùng LB làm mới Dã Tẩu", "Lên tọa độ bí cảnh luyện công",
            "Lên tọa độ khi chết luyện công"
    };
    // 0-15 flags, 16-19 reward priorities, 20-21 fallback modes, 22-27 coordinates.
    final int[] values = {
            0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };
    private final PreviewActivity activity;
    private final Map<String, PcUi.Control> controls;
    private final PcUiRenderer ui;
    private final PcSprites sprites;
    private final SharedPreferences prefs;

    DaTauSettings(PreviewActivity activity,
                  Map<String, PcUi.Control> controls,
                  PcUiRenderer ui, PcSprites sprites) {
        this.activity = activity;
        this.controls = controls;
        this.ui = ui;
        this.sprites = sprites;
        // Missing keys keep the defaults already in values.
        prefs = activity.getSharedPreferences("pc-auto-datau", Context.MODE_PRIVATE);
        for (int i = 0; i < values.length; i++) {
            values[i] = prefs.getInt("value" + i, values[i]);
        }
        SharedPreferences.Editor repair = null;
        // Reward priorities index REWARD_SKILLS, so stored values outside 0 to 5 are reset to 0
        // and only those keys are written back.
        for (int i = 16; i < 20; i++) {
            if (values[i] < 0 || values[i] >= REWARD_SKILLS.length) {
                values[i] = 0;
                if (repair == null) {
                    repair = prefs.edit();
                }
                repair.putInt("value" + i, values[i]);
            }
        }
        if (repair != null) {
            repair.apply();
        }
        for (String flag : FLAGS) {
            PcUi.bind(controls, flag, PcUi.Kind.BUTTON, "Page");
        }
        for (String text : TEXT) {
            PcUi.bind(controls, text, PcUi.Kind.TEXT, "Page");
            // Keeps each text control at least its font size plus 5 tall.
            controls.get(text).h = Math.max(controls.get(text).h,
                    controls.get(text).font + 5);
        }
        // CheckMatChi has no slot of its own; it shows and toggles values[2], the same value as
        // CheckDiaDoChi.
        PcUi.bind(controls, "CheckMatChi", PcUi.Kind.BUTTON, "Page");
        String[] ids = {
                "m_EditKhiKhongHoanThanh", "m_EditKhiDaHT50nv",
                "m_PopupKhiKhongHoanThanh", "m_PopupKhiDaHT50nv"
        };
        for (String id : ids) {
            PcUi.bind(controls, id, PcUi.Kind.BUTTON, "Page");
            controls.get(id).enabled = true;
        }
        PreviewActivity.configureDaTau(values);
    }

    /**
     * Writes every slot, not only the changed one, then passes the whole array on.
     */
    void apply() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < values.length; i++) {
            editor.putInt("value" + i, values[i]);
        }
        editor.apply();
        PreviewActivity.configureDaTau(values);
    }

    private RectF reward(int slot) {
        return AutoMobileLayout.box(controls, "DaTauRewardSlots", slot,
                30, 200, 50, 42, 65, 0);
    }

    void draw(Canvas canvas, Map<Integer, Integer> icons) {
        for (int i = 0; i < FLAGS.length; i++) {
            flag(canvas, controls.get(FLAGS[i]), values[i] != 0);
        }
        flag(canvas, controls.get("CheckMatChi"), values[2] != 0);
        for (String text : TEXT) {
            ui.text(canvas, controls.get(text), null);
        }
        ui.text(canvas, controls.get("m_EditKhiKhongHoanThanh"),
                FAIL[values[20]]);
        ui.text(canvas, controls.get("m_EditKhiDaHT50nv"),
                DONE[values[21]]);
        ui.button(canvas, controls.get("m_PopupKhiKhongHoanThanh"));
        ui.button(canvas, controls.get("m_PopupKhiDaHT50nv"));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 4; i++) {
            RectF slot = reward(i);
            // The card side is the slot width minus 8 or the height minus 18, whichever is
            // smaller, but never below 36; a 50x65 slot gives min(42, 47) = 42.
            float size = Math.max(36, Math.min(slot.width() - 8,
                    slot.height() - 18));
            RectF card = new RectF(slot.centerX() - size / 2, slot.top,
                    slot.centerX() + size / 2, slot.top + size);
            paint.setColor(0xff263830);
            canvas.drawRoundRect(card, 4, 4, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xff839280);
            canvas.drawRoundRect(card, 4, 4, paint);
            paint.setStyle(Paint.Style.FILL);
            int selection = values[16 + i];
            // A reward without an icon mapping asks for sprite 0, and nothing is drawn when no
            // bitmap comes back.
            Bitmap icon = sprites.bitmap(
                    icons.getOrDefault(REWARD_SKILLS[selection], 0));
            if (icon != null) {
                ui.icon(canvas, icon, card);
            }
            // Dark badge in the card's top-left corner carrying the priority number 1 to 4.
            paint.setColor(0xe61a211e);
            canvas.drawRoundRect(new RectF(card.left, card.top,
                    card.left + 16, card.top + 17), 3, 3, paint);
            paint.setColor(0xffffdf91);
            paint.setTextSize(12);
            canvas.drawText(Integer.toString(i + 1), card.left + 8,
                    card.top + 13, paint);
        }
    }

    private void flag(Canvas canvas, PcUi.Control control, boolean value) {
        control.checked = value;
        ui.checkbox(canvas, control);
    }

    /**
     * Checks CheckMatChi, then the flags, the reward slots and the two fallback choices, handling
     * only the first hit; returns false when nothing was hit so the caller can handle the touch.
     */
    boolean tap(float x, float y, Runnable refresh) {
        if (controls.get("CheckMatChi").contains(x, y)) {
            values[2] ^= 1;
            apply();
            refresh.run();
            return true;
        }
        for (int i = 0; i < FLAGS.length; i++) {
            if (controls.get(FLAGS[i]).contains(x, y)) {
                values[i] ^= 1;
                apply();
                refresh.run();
                return true;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (reward(i).contains(x, y)) {
                int slot = 16 + i;
                // The chooser opens on the current skill id; only ids 636 to 641 are accepted and
                // turned back into an index, while refresh runs either way.
                activity.chooseAutoItem("Ưu tiên phần thưởng " + (i + 1),
                        values[slot] + 636, REWARD_SKILLS, skill -> {
                    if (skill >= 636 && skill <= 641) {
                        values[slot] = skill - 636;
                        apply();
                    }
                    refresh.run();
                });
                return true;
            }
        }
        for (int i = 0; i < 2; i++) {
            String suffix = i == 0 ? "KhiKhongHoanThanh" : "KhiDaHT50nv";
            if (controls.get("m_Edit" + suffix).contains(x, y)
                    || controls.get("m_Popup" + suffix).contains(x, y)) {
                int slot = 20 + i;
                // Choices 0 to 2 are stored at once; 3 and 4 open the coordinate dialog, and the
                // mode changes only when those coordinates are saved.
                KeyboardDialogs.builder(activity)
                        .setTitle(i == 0 ? "Khi không thể hoàn thành"
                                : "Khi đủ nhiệm vụ mỗi ngày")
                        .setSingleChoiceItems(i == 0 ? FAIL : DONE,
                                values[slot], (dialog, choice) -> {
                    dialog.dismiss();
                    if (choice >= 3) {
                        position(slot, choice, refresh);
                    } else {
                        values[slot] = choice;
                        apply();
                        refresh.run();
                    }
                }).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Both fallback modes share the coordinate triples: choice 3 edits slots 22 to 24 and choice 4
     * edits slots 25 to 27, whichever mode opened the dialog.
     */
    private void position(int mode, int choice, Runnable refresh) {
        int base = choice == 3 ? 22 : 25;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText[] fields = new EditText[3];
        String[] hints = {"Map ID", "Tọa độ X (MPS)",
                "Tọa độ Y (MPS)"};
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(activity);
            fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            fields[i].setHint(hints[i]);
            fields[i].setText(Integer.toString(values[base + i]));
            layout.addView(fields[i]);
        }
        KeyboardDialogs.builder(activity)
                .setTitle(choice == 3 ? "Tọa độ bí cảnh"
                        : "Tọa độ khi chết")
                .setView(layout)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_save, (dialog, which) -> {
                    try {
                        int[] next = new int[3];
                        for (int i = 0; i < next.length; i++) {
                            next[i] = Integer.parseInt(fields[i]
                                    .getText().toString());
                            // Each field must be a number from 1 to 1,000,000; an empty,
                            // non-numeric or out-of-range field shows a toast instead.
                            if (next[i] <= 0 || next[i] > 1000000) {
                                throw new IllegalArgumentException();
                            }
                        }
                        // Values are copied only after all three fields pass, so a rejected entry
                        // leaves the stored coordinates and mode unchanged.
                        System.arraycopy(next, 0, values, base, 3);
                        values[mode] = choice;
                        apply();
                        refresh.run();
                    } catch (Exception error) {
                        Toast.makeText(activity,
                                R.string.ui_toa_do_khong_hop_le,
                                Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }
}
