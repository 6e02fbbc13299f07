/*
 * Runs a per-character beginner walkthrough as a dialog, built from a fixed table of steps and a
 * cursor into that table saved in private SharedPreferences. bind() builds the storage key from
 * the activity's identity and the current character name, then loads the saved cursor. show()
 * rebinds and then rebuilds the whole dialog from the cursor each time it is called. Every cursor
 * change goes through save(), which writes the value and fires the changed callback so the owner
 * can refresh summary(). Navigation actions close the dialog before handing off to the navigate
 * consumer or to the activity's inventory, skills or auto-play screens.
 */
package net.evnelix.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class PcBeginnerGuide {
    /**
     * One walkthrough entry. group is the chapter number shown as "group/6", and target or page
     * selects what the step's action button opens.
     */
    static final class Step {
        /**
         * Chapter number from 1 to 6. Several consecutive steps share one chapter, so the header
         * can repeat a chapter while the progress bar still advances one step at a time.
         */
        final int group;
        final String title;
        final String text;
        final String action;
        final int target;
        final int page;
        Step(int group, String title, String text, String action, int target, int page) {
            this.group = group; this.title = title; this.text = text; this.action = action; this.target = target; this.page = page;
        }
    }

    // target > 0 navigates to an NPC; otherwise page -2 opens the inventory, -3 the skills, others an auto-play tab
    static final Step[] STEPS = new Step[] {
            new Step(1, "Nhận code tân thủ và gift code Fanpage",
                    "Tìm NPC Gift Code, mở đối thoại và chọn mục nhập code. Nhập code tân thủ và code Fanpage bạn đang có, sau đó kiểm tra quà trong hành trang.\n\nCode và điều kiện nhận quà do server quy định. Xem code đang được công bố tại Fanpage chính thức.",
                    "Tới NPC Gift Code", 2, -1),
            new Step(2, "Nhận vật phẩm hỗ trợ",
                    "Tới NPC Hỗ Trợ (Tân Thủ), chọn mục hỗ trợ dành cho người mới và nhận các vật phẩm phù hợp. Kiểm tra hành trang sau khi nhận.",
                    "Tới NPC Hỗ Trợ", 1, -1),
            new Step(2, "Đặt vật phẩm vào phím tắt",
                    "Mở Hành trang, chọn vật phẩm hỗ trợ hoặc thuốc, chọn đặt vào phím tắt rồi chọn ô Z/X/C. Các ô đã có vật phẩm vẫn hiển thị để bạn đổi vị trí hoặc đưa vật phẩm về hành trang.\n\nSau khi gán, chạm ô phím tắt để sử dụng vật phẩm.",
                    "Mở Hành trang", 0, -2),
            new Step(3, "Gia nhập môn phái",
                    "Tới NPC Môn Phái, đọc giới thiệu và chọn môn phái muốn gia nhập. Thực hiện các lựa chọn trong đối thoại của NPC để hoàn tất.",
                    "Tới NPC Môn Phái", 3, -1),
            new Step(3, "Tăng điểm kỹ năng",
                    "Mở Kỹ năng, chọn kỹ năng đã học rồi bấm nút +. Nhập số điểm hoặc dùng các nút 5, 10, 15, 20; kiểm tra số điểm trước khi xác nhận.",
                    "Mở Kỹ năng", 0, -3),
            new Step(3, "Gán kỹ năng xuống joystick",
                    "Trong thông tin kỹ năng, chọn vị trí 0–4. Ô 0 là kỹ năng chính, các ô 1–4 là kỹ năng phụ. Bạn cũng có thể nhấn giữ ô kỹ năng trên joystick để đổi kỹ năng.\n\nGán vào ô không bỏ qua yêu cầu nội lực, hồi chiêu hay điều kiện thi triển.",
                    "Mở Kỹ năng", 0, -3),
            new Step(4, "Nhận nhiệm vụ Dã Tẩu",
                    "Tới NPC Dã Tẩu, mở đối thoại và nhận nhiệm vụ. Đọc yêu cầu nhiệm vụ trong khung nhiệm vụ trước khi thực hiện.",
                    "Tới NPC Dã Tẩu", 4, -1),
            new Step(4, "Xem thưởng mốc nhiệm vụ Dã Tẩu",
                    "Đối thoại với NPC Dã Tẩu và chọn mục phần thưởng mốc nhiệm vụ nếu đang được server cung cấp. Xem số nhiệm vụ cần hoàn thành và điều kiện nhận từng mốc.\n\nPhần ưu tiên phần thưởng trong Auto Dã Tẩu là thiết lập riêng; không thay thế bảng thưởng mốc của NPC.",
                    "Tới NPC Dã Tẩu", 4, -1),
            new Step(5, "Đến bản đồ luyện công",
                    "Tới NPC Xa Phu, mở đối thoại và chọn bản đồ luyện công phù hợp với cấp độ hiện tại. Chuẩn bị thuốc HP/MP và chỗ trống hành trang trước khi đi.",
                    "Tới NPC Xa Phu", 5, -1),
            new Step(6, "Auto • Phục hồi",
                    "Bật bơm sinh lực và nội lực; chọn ngưỡng số điểm hoặc phần trăm, khoảng thời gian và số thuốc mỗi lần. Auto dùng tổng HP/MP như thanh trạng thái. Chuẩn bị thuốc trong hành trang hoặc phím tắt.\n\nKiểm tra thêm điều kiện về thành và mở túi thuốc theo nhu cầu.",
                    "Mở tab Phục hồi", 0, 0),
            new Step(6, "Auto • Luyện công",
                    "Chọn tự đánh, phạm vi tìm mục tiêu và các kỹ năng hỗ trợ, aura hoặc vật phẩm tự dùng phù hợp. Gán kỹ năng chính vào ô 0 trước khi bắt đầu luyện công.",
                    "Mở tab Luyện công", 0, 1),
            new Step(6, "Auto • Hoạt động",
                    "Xem các lựa chọn tự tham gia và di chuyển trong hoạt động. Chỉ bật hoạt động bạn muốn tham gia; điều kiện và lịch do server quyết định.",
                    "Mở tab Hoạt động", 0, 2),
            new Step(6, "Auto • Chiến đấu",
                    "Thiết lập đối tượng, ưu tiên mục tiêu, ngũ hành và kỹ năng chiến đấu. Kiểm tra lựa chọn chỉ đánh người chơi để tránh cấu hình không phù hợp khi luyện công.",
                    "Mở tab Chiến đấu", 0, 3),
            new Step(6, "Auto • Di chuyển",
                    "Thiết lập khu vực hoặc điểm di chuyển, quay lại vị trí và các tùy chọn liên quan. Chọn điểm phù hợp với bản đồ luyện công đang đứng.",
                    "Mở tab Di chuyển", 0, 5),
            new Step(6, "Auto • Kéo xe",
                    "Xem lựa chọn đi theo nhân vật dẫn đường. Kiểm tra tên người dẫn và điều kiện di chuyển trước khi bật.",
                    "Mở tab Kéo xe", 0, 8),
            new Step(6, "Auto • Tổ đội",
                    "Thiết lập các lựa chọn tổ đội và đi theo đội trưởng phù hợp với nhóm của bạn. Đọc kỹ từng tùy chọn trước khi bật.",
                    "Mở tab Tổ đội", 0, 6),
            new Step(6, "Auto • Nhặt đồ",
                    "Chọn loại vật phẩm muốn nhặt và bộ lọc trang bị. Kiểm tra tùy chọn bán hoặc bỏ đồ nếu có; giữ chỗ trống hành trang để tiếp tục nhặt.",
                    "Mở tab Nhặt đồ", 0, 7),
            new Step(6, "Auto • Dã Tẩu",
                    "Xem thiết lập tự làm nhiệm vụ, vật phẩm và ưu tiên phần thưởng. Khi đã kiểm tra xong các tab, bạn có thể bật Auto bằng nút Auto nhanh ngoài màn hình.\n\nHướng dẫn không tự bật hoặc thay đổi cấu hình Auto. Sau khi hoàn thành, mở Menu hệ thống → Giúp Đỡ để xem lại.",
                    "Mở tab Dã Tẩu", 0, 9),
    };

    private final PreviewActivity activity;
    private final SharedPreferences prefs;
    /**
     * Receives the NPC target number from steps whose target is above zero.
     */
    private final IntConsumer navigate;
    /**
     * Runs after every save so the owner can redraw summary().
     */
    private final Runnable changed;
    /**
     * Empty until bind() succeeds, and show() does nothing while it stays empty. It is also the
     * SharedPreferences key under which the cursor is stored.
     */
    private String key = "";
    /**
     * Cursor into STEPS, kept within 0..STEPS.length. The value STEPS.length means the walkthrough
     * is finished.
     */
    private int index;
    /**
     * At most one dialog is open at a time; close() and show() replace it.
     */
    private Dialog dialog;

    PcBeginnerGuide(PreviewActivity activity, IntConsumer navigate, Runnable changed) {
        this.activity = activity; this.navigate = navigate; this.changed = changed;
        prefs = activity.getSharedPreferences("beginner-walkthrough", Activity.MODE_PRIVATE);
    }

    /**
     * Returns true only when a new character key was loaded. It returns false when no name is
     * available or the same key is already bound, and in both cases the current state is left
     * untouched.
     */
    boolean bind() {
        String name = PreviewActivity.characterName();
        if (name == null || name.isEmpty()) return false;
        // progress is stored per identity and character
        String newKey = activity.beginnerGuideIdentity() + "|" + name;
        if (newKey.equals(key)) return false;
        // The open dialog belongs to the previous character, so it is dismissed before the key
        // switches.
        close();
        key = newKey;
        // Clamps the stored value: with the 18 steps here, a saved 25 becomes 18 (complete) and a
        // negative value becomes 0. A missing key starts at the first step.
        index = Math.max(0, Math.min(STEPS.length, prefs.getInt(key, 0)));
        return true;
    }

    boolean complete() { return index >= STEPS.length; }

    /**
     * STEPS[index] is read only after complete() rules out index equal to STEPS.length.
     */
    String summary() {
        return complete()
                ? "Đã hoàn thành • Chạm để xem lại"
                : "Bước " + STEPS[index].group + "/6: " + STEPS[index].title + " • Chạm để mở";
    }

    void close() {
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    /**
     * apply() writes asynchronously, so the in-memory index is the value that takes effect right
     * away.
     */
    private void save() {
        prefs.edit().putInt(key, index).apply();
        changed.run();
    }

    /**
     * Primary buttons hold a single glyph at text size 26, with a fixed 48dp width and no weight.
     * The others get width 0 and weight 1, so they split the remaining footer width evenly.
     */
    private void addFooterButton(LinearLayout footer, String label, String description,
                                 boolean primary, Runnable action) {
        float density = activity.getResources().getDisplayMetrics().density;
        Button button = button(label, action);
        button.setContentDescription(description);
        // Both minimum widths are cleared so the default button minimum cannot push the row wider
        // than the dialog.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        int horizontalPadding = Math.round(4 * density);
        button.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        button.setTextSize(primary ? 26 : 13);
        button.setMaxLines(2);
        int width = primary ? Math.round(48 * density) : 0;
        int height = Math.round(52 * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, height, primary ? 0 : 1);
        // Only buttons after the first get a 4dp gap, so the row starts flush with the edge.
        if (footer.getChildCount() > 0) params.leftMargin = Math.round(4 * density);
        footer.addView(button, params);
    }

    /**
     * Rebinds first so a changed character loads its own cursor, then rebuilds the dialog. The
     * button handlers call show() again after moving the cursor, which redraws it.
     */
    void show() {
        bind();
        // Without a bound key there is no cursor to show, and a finishing or destroyed activity
        // cannot host a dialog.
        if (key.isEmpty() || activity.isFinishing() || activity.isDestroyed()) return;
        close();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding here and on the text views is in raw pixels, unlike the footer, which scales by
        // density.
        root.setPadding(14, 10, 14, 10);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xf51d2b25); bg.setCornerRadius(12); bg.setStroke(2, 0xffa89b67);
        root.setBackground(bg);
        boolean done = complete();
        // step stays null when done, so every later use of it is guarded by done.
        Step step = done ? null : STEPS[index];
        root.addView(text(done ? "Hướng dẫn đã hoàn thành"
                : "Bước " + step.group + "/6 • " + step.title, 18, 0xffffd778));
        ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        // The bar counts finished steps: index 0 shows an empty bar and index 18 a full one.
        progress.setMax(STEPS.length); progress.setProgress(index);
        root.addView(progress, new LinearLayout.LayoutParams(-1, 8));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text(done
                ? "Bạn đã xem hết hướng dẫn khởi đầu. Hướng dẫn đã được ẩn khỏi khung nhiệm vụ. Mở Menu hệ thống → Giúp Đỡ để xem lại."
                : step.text + "\n\nSau khi thao tác, mở lại Hướng dẫn tân thủ trong khung nhiệm vụ để tiếp tục. Chỉ bấm Đã xong khi bạn muốn chuyển bước.",
                15, 0xffffffff));
        // Height 0 with weight 1 lets the scrolling text take whatever space the title, bar and
        // footer leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        // The back button appears only past the first step, so index never drops below 0.
        if (index > 0) addFooterButton(footer, "‹", "Bước trước", true, () -> {
            index--; save(); show();
        });
        if (!done) {
            // step was captured when the dialog was built, so the action matches the text the user
            // read even if the cursor changes later.
            addFooterButton(footer, step.action, step.action, false, () -> {
                // The dialog closes before navigating so it does not cover the target screen.
                close();
                // Every step with page -1 has a target above zero, so only pages 0 and higher
                // reach showAutoPlayPage.
                if (step.target > 0) navigate.accept(step.target);
                else if (step.page == -2) activity.showInventory();
                else if (step.page == -3) activity.showSkills();
                else activity.showAutoPlayPage(step.page);
            });
            // Offered only on the first step, whose text asks for codes announced on that page.
            if (index == 0) addFooterButton(footer, "Mở Fanpage", "Mở Fanpage", false,
                    () -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/example.fanpage/"))));
        }
        // Closes without saving, so the same step reopens next time.
        addFooterButton(footer, "Để sau", "Để sau", false, this::close);
        addFooterButton(footer, done ? "↺" : "›", done ? "Xem lại hướng dẫn" : "Đã xong, bước tiếp theo", true, () -> {
            // When done, the button restarts at 0. Otherwise it advances one step, capped at
            // STEPS.length, so confirming the final step leads to the completed view.
            index = done ? 0 : Math.min(STEPS.length, index + 1);
            save();
            show();
        });
        root.addView(footer);
        dialog.setContentView(root);
        // A transparent window background leaves only root's rounded, bordered drawable visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, a screen 1080px wide at density 2.75 gives min(1056, 1540) = 1056px; on
        // wider screens the dialog caps at 560dp.
        int width = Math.min(metrics.widthPixels - 24, (int) (560 * metrics.density));
        // Nearly full screen height, with a 200px floor for very short displays.
        int height = Math.max(200, metrics.heightPixels - 32);
        dialog.getWindow().setLayout(width, height);
    }

    /**
     * Text size is in sp, while the padding is 8 raw pixels on every side.
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity); view.setText(value);
        view.setTextSize(sp); view.setTextColor(color); view.setPadding(8, 8, 8, 8); return view;
    }

    /**
     * All caps is turned off so labels show exactly as written, including the single-glyph arrows.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(activity); button.setText(label); button.setAllCaps(false);
        button.setOnClickListener(view -> action.run()); return button;
    }
}
