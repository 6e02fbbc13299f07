/*
 * Guild skill panel built on PcProgression. The constructor clones template controls into three
 * titled groups of ten skill slots (ids 1800–1829) and three extra slots (1830–1832). show() sends
 * request 9/20 only for guild members. draw() re-evaluates button state each frame, labels every
 * slot and renders scrollable notes. touch() opens a skill dialog that allows upgrades only for
 * ids 1800–1829 and only under the same conditions that enable the reset button, plus points left.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;

import net.evnelix.mobile.preview.R;

/** {@code UiTongSkill.ini}: guild skill panel. */
final class PcTongSkill extends PcProgression {
    /**
     * Vertical offset of the notes text, kept between 0 and 100 by scroll().
     */
    private float noteScroll;

    PcTongSkill(PreviewActivity activity) throws IOException {
        super(activity, "UiTongSkill");
        activity.ensureCharacterStats();
        bind(PcUi.Kind.TEXT, "Title", "SubTitle", "TitleRemainPoint", "RemainPoint", "TitleCountTayTuy", "CountTayTuy");
        bind(PcUi.Kind.BUTTON, "CloseBtn", "ButtonTongManager", "ButtonTayTuy", "TitleGroupSkill", "CongTrinhTitle");
        bind(PcUi.Kind.IMAGE, "ImgSkill_Bg");
        // Lay out three skill groups from the Skill_Setting origin and spacing.
        int[] first = pair("Skill_Setting", "Start", 18, 70);
        int[] step = pair("Skill_Setting", "Padding", 55, 70);
        int[] group = pair("Skill_Setting", "PaddingGroup", 200, 50);
        String[] names = {"Chiến Đấu", "Luyện Công", "Kinh Tế"};
        for (int kind = 0; kind < 3; ++kind) {
            // Each group title is shifted 28 right and 40 down from the group origin, and becomes
            // a disabled 118×22 window.
            PcUi.Control title = copy("TitleGroupSkill", "Group" + kind, first[0] + group[0] * kind + 28, first[1] + 40);
            title.kind = PcUi.Kind.WINDOW;
            title.w = 118f;
            title.h = 22f;
            title.enabled = false;
            for (int item = 0; item < 10; ++item) {
                // Items 0 to 8 form a 3×3 grid, and item 9 sits under the middle column. With
                // Start (18,70), Padding (55,70) and PaddingGroup 200, group 1 item 4 lands at x =
                // 18 + 55 + 200 = 273, y = 70 + 2 × 70 = 210.
                copy("ImgSkill_Bg", "Skill" + (1800 + kind * 10 + item),
                        first[0] + item % 3 * step[0] + group[0] * kind + (item == 9 ? step[0] : 0),
                        first[1] + (item / 3 + 1) * step[1]);
            }
        }
        for (int index = 0; index < 3; ++index) {
            // Extra slots 1830–1832 sit in a fixed row at x 220, 270 and 320, y 430.
            copy("ImgSkill_Bg", "Skill" + (1830 + index), 220 + index * 50, 430);
        }
        // The templates are hidden so only their copies are drawn.
        controls.get("TitleGroupSkill").visible = false;
        controls.get("ImgSkill_Bg").visible = false;
        controls.get("CongTrinhTitle").enabled = false;
        // The notes start at y 493 or lower, clear of the extra row at y 430.
        controls.get("ContentList").y = Math.max(controls.get("ContentList").y, 493f);
    }

    @Override
    void show() {
        super.show();
        if (state.guildJoined) {
            send(9, 20, 0);
        } else {
            toast(activity.getString(R.string.ui_ban_chua_gia_nhap_bang_hoi));
        }
    }

    /**
     * Only ids 1800–1829 count toward spent points, and negative levels count as zero. For
     * example, guild level 4 with 1 bonus point and 18 spent gives 20 + 1 − 18 = 3.
     */
    int remaining() {
        int spent = 0;
        for (int id = 1800; id < 1830; ++id) {
            spent += Math.max(0, skill(id)[0]);
        }
        // Five points per guild level plus bonus points, minus the points already spent.
        return state.guildLevel * 5 + state.tongAddPoints - spent;
    }

    @Override
    String value(String name) {
        if (name.equals("SubTitle")) {
            // Not joined takes precedence over loading, which takes precedence over a pending
            // request.
            return !state.guildJoined ? "Chưa gia nhập bang hội" : !state.tongLoaded ? "Đang tải kỹ năng bang…"
                    : state.specialPending != 0 ? "Đang chờ server…" : "";
        }
        if (name.equals("RemainPoint")) {
            return !state.guildJoined ? "—" : state.tongLoaded ? remaining() + "" : "…";
        }
        if (name.equals("CountTayTuy")) {
            return !state.guildJoined ? "—" : state.tongLoaded ? state.tongResets + "" : "…";
        }
        return null;
    }

    @Override
    void draw(Canvas canvas) {
        // Reset is offered only to guildFigure 3, and only after loading with no request pending.
        controls.get("ButtonTayTuy").enabled = state.guildJoined && state.guildFigure == 3 && state.tongLoaded
                && state.specialPending == 0;
        drawBase(canvas);
        String[] groups = {"Chiến Đấu", "Luyện Công", "Kinh Tế"};
        for (int index = 0; index < 3; ++index) {
            ui.button(canvas, controls.get("Group" + index), groups[index]);
        }
        for (int id = 1800; id <= 1832; ++id) {
            PcUi.Control slot = controls.get("Skill" + id);
            icon(canvas, skillIcon(id), new RectF(slot.x + 3, slot.y + 3,
                    slot.x + slot.w - 3, slot.y + slot.h - 3));
            int[] status = skill(id);
            PcSkillDetails info = detail(id);
            // Shows the sum of both status values over the maximum, only when the first is
            // positive. For example, (3, 2) with a maximum of 10 gives "5/10". A nonzero second
            // value turns the text blue.
            String text = status[0] > 0 ? (status[0] + status[1]) + "/"
                    + (info == null ? "?" : info.maximum) : "";
            paint.setTextSize(12);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setColor(status[1] != 0 ? 0xFF6464FF : 0xFFDAFFA5);
            canvas.drawText(text, slot.x + (slot.w - paint.measureText(text)) / 2f, slot.y + slot.h + 14f, paint);
        }
        PcUi.Control content = controls.get("ContentList");
        // The clip is also cut to the panel edges minus small margins.
        float clipW = Math.min(content.w, width - content.x - 12f);
        float clipH = Math.min(content.h, height - content.y - 8f);
        canvas.save();
        canvas.clipRect(content.x, content.y, content.x + clipW, content.y + clipH);
        label(canvas, "1. Chỉ Bang Chủ được nâng và tẩy kỹ năng.\n2. Mỗi cấp bang nhận 5 điểm, tối đa cấp 50.\n"
                        + "3. Thắng CTC Bang Hội nhận thêm 1 điểm.\n4. Tất cả thành viên nhận cùng thuộc tính.\n"
                        + "5. Kỹ năng được cân bằng mỗi tháng.\n6. Tẩy miễn phí, tăng 10% phí nâng mỗi lần tẩy.",
                content.x, content.y - noteScroll, clipW, 180f, content.font, 0xFFB0B0B0);
        canvas.restore();
    }

    @Override
    void scroll(float dx, float dy) {
        // Subtracting dy makes the notes follow the finger, and the offset is clamped to 0–100.
        noteScroll = Math.max(0f, Math.min(100f, noteScroll - dy));
    }

    @Override
    void activate(String name) {
        if (name.equals("CloseBtn")) {
            dismiss();
        } else if (name.equals("ButtonTongManager")) {
            dismiss();
            activity.showGuild();
        } else if (name.equals("ButtonTayTuy")) {
            popup = new AlertDialog.Builder(activity).setTitle(R.string.ui_tay_ky_nang_bang_hoi)
                    .setMessage(R.string.ui_hoan_lai_diem_ky_nang_moi_lan_tay_tang_10_phi_nang_ky_nang_ve_sa)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.ui_tay_tuy, (dialog, which) -> send(9, 22, 0)).show();
        }
    }

    @Override
    void touch(float x, float y, boolean details) {
        for (int id = 1800; id <= 1832; ++id) {
            if (box(controls.get("Skill" + id)).contains(x, y)) {
                // Extra slots always open their dialog with upgrading disabled.
                skillDialog(id, id < 1830 && state.guildJoined && state.guildFigure == 3 && state.tongLoaded
                        && remaining() > 0 && state.specialPending == 0);
                return;
            }
        }
    }
}
