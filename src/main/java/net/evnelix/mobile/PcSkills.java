/*
 * Shows a skills dialog that lays out a grid of skills, a scrollable detail pane, and buttons to
 * assign or upgrade skills, either for browsing or as a picker that returns a chosen id. The
 * constructor loads the skill catalogs and the INI layouts once; show, showJoystick, showFiltered,
 * showCatalog and showSkillCatalog set the mode flags and then call open. open takes a snapshot
 * from PreviewActivity.skillsSnapshot, passes it through catalogState and update to fill the grid
 * cells, and creates or reuses the dialog. The refresh runnable polls the snapshot every 150 ms
 * while the dialog shows, and the Panel view draws from the shared state and handles touches.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evnelix.mobile.preview.R;

/** Skills dialog: grouped skill grid with a detail pane and skill pickers. */
final class PcSkills {
    private static final int KHINH_CONG_SKILL = 210;
    private final PreviewActivity activity;
    private final PcSprites sprites;
    private final PcUiRenderer ui;

    /**
     * Controls from all three INI sheets, keyed by name with the sheet's prefix ("", "Fight." or
     * "Grid."), so names from different sheets cannot collide.
     */
    private final Map<String, PcUi.Control> layout = new LinkedHashMap<>();
    /**
     * Rows from skills.tsv keyed by skill id; column 7 holds the icon sprite id, column 8 the
     * display name and column 9 the plain description.
     */
    private final Map<Integer, String[]> metadata = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SkillCooldowns cooldowns = new SkillCooldowns();
    private Dialog dialog;
    private Panel panel;
    private IntConsumer pick;
    private String pickerTitle;
    private PcGetString upgradeDialog;
    /**
     * Snapshot as six header ints and then one six-int record per skill: id, level, bonus, two
     * values passed to the detail text, and flags. Header index 0 must be non-zero for the
     * snapshot to count, 1 holds the unspent points and 4 marks whether the data is synced.
     */
    private int[] state;
    /**
     * Non-null only in the two catalog modes; the grid then lists these ids in place of the
     * snapshot's own skills.
     */
    private int[] catalogIds;
    private boolean skillCatalog;
    private boolean joystickPicker;
    private boolean joystickSlotPicker;
    private final RectF missileToggle = new RectF();
    private boolean showMissiles;
    private int selected;
    private int detailId;
    private PcSkillDetails detail;
    /**
     * Time the description cache was last cleared; it is compared against
     * SystemClock.uptimeMillis.
     */
    private long descriptionStamp;
    private final Map<String, String> descriptionCache = new HashMap<>();

    /** Resolves description tokens, caching the results for a short interval. */
    private String resolveSkillDetails(String description) {
        // The whole cache is dropped at most 300 ms after it was last cleared, so damage text that
        // depends on changing values is never more than about 300 ms old.
        long now = SystemClock.uptimeMillis();
        if (now - descriptionStamp > 300) {descriptionCache.clear();descriptionStamp = now;}
        String cached = descriptionCache.get(description);
        if (cached == null) {
            cached = resolveSkillText(description);
            descriptionCache.put(description, cached);
        }
        return cached;
    }

    /** Replaces {damage:a:b} tokens with their damage descriptions. */
    static String resolveSkillText(String description) {
        // Each {damage:a:b} token is swapped for the result of skillDamageDescription(a, b); for
        // example "{damage:12:3}" becomes the text returned for 12 and 3, and text outside the
        // tokens is kept as it is.
        Matcher token = Pattern.compile("\\{damage:(\\d+):(\\d+)\\}").matcher(description);
        StringBuffer out = new StringBuffer();
        // quoteReplacement stops any '$' or '\' in the generated description from being read as a
        // group reference by appendReplacement.
        while (token.find()) token.appendReplacement(out, Matcher.quoteReplacement(
                PreviewActivity.skillDamageDescription(
                Integer.parseInt(token.group(1)), Integer.parseInt(token.group(2)))));
        token.appendTail(out);
        return out.toString();
    }

    PcSkills(PreviewActivity activity) throws IOException {
        // The experience table and character stats are prepared before any catalog is parsed, and
        // the catalogs are read through the parameter because the activity field is set later.
        PcSkillDetails.loadExperience(activity);
        activity.ensureCharacterStats();
        try (InputStream catalogInput = activity.getAssets().open("skill-cast.tsv");
             ByteArrayOutputStream casts = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int count; -1 != (count = catalogInput.read(buffer));) {
                casts.write(buffer, 0, count);
                // Reading stops with an IOException once the cast catalog passes 16 MiB, rather
                // than buffering input of any size.
                if (casts.size() > 16 * 1024 * 1024) throw new IOException("Cast catalog budget");
            }
            if (!PreviewActivity.loadCastSkills(casts.toByteArray())) throw new IOException("Cast skill catalog");
        }
        this.activity = activity;
        sprites = activity.pcSprites();
        ui = new PcUiRenderer(sprites);
        // Three sheets are merged into one map, each sheet's names getting the prefix at the same
        // index.
        String[] sheets = {"UiSkillsSheet", "UiSkillsLive", "UiSkillsFightSub"};
        String[] prefixes = {"", "Fight.", "Grid."};
        for (int i = 0; i < 3; i++) {
            try (Reader iniReader = new InputStreamReader(
                    activity.getAssets().open(sheets[i] + ".ini"), StandardCharsets.UTF_8)) {
                layout.putAll(PcUi.read(iniReader, prefixes[i]));
            }
        }
        // PcSkillLayout.bind runs after all three sheets are merged, so it sees every control.
        PcSkillLayout.bind(layout);
        // These controls are dereferenced without null checks when drawing and handling touches,
        // so a missing one fails construction here instead.
        for (String name : new String[]{"Main", "CloseBtn", "Grid.Skill_Icon", "Grid.ImgSkill_Bg",
                "Grid.SkillModeCK"})
            if (!layout.containsKey(name)) throw new IOException("Skill INI: " + name);
        if (layout.containsKey("RestoreBtn")) layout.get("RestoreBtn").enabled = false;
        try (InputStream in = activity.getAssets().open("skills.tsv");
             ByteArrayOutputStream binary = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int count; -1 != (count = in.read(buffer));) {
                binary.write(buffer, 0, count);
                // The skill catalog has its own cap of 8 MiB.
                if (binary.size() > 8 * 1024 * 1024) throw new IOException("Skill budget");
            }
            byte[] bytes = binary.toByteArray();
            // The same bytes are passed to the native loader and then parsed again here for
            // display metadata.
            if (!PreviewActivity.loadSkills(bytes)) throw new IOException("Skill catalog");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new ByteArrayInputStream(bytes), StandardCharsets.UTF_8))) {
                for (String line; null != (line = reader.readLine()); ) {
                    // The -1 limit keeps trailing empty fields, so a row with empty final columns
                    // still reaches the ten-field minimum; the id in column 0 must parse as an int
                    // or construction fails.
                    String[] item = line.split("\t", -1);
                    if (item.length >= 10) metadata.put(Integer.parseInt(item[0]), item);
                }
            }
        }
    }

    void close() {
        // The upgrade prompt is closed along with the dialog, and clearing dialogParallel stops
        // the next open from trying to reuse a dismissed window.
        if (upgradeDialog != null) upgradeDialog.close();
        handler.removeCallbacks(refresh);
        dialogParallel = false;
        if (dialog != null) {dialog.dismiss();dialog = null;}
    }

    void show(String title, int current, IntConsumer assign) {
        // Each entry point resets every mode flag that open, update and the Panel read, so no
        // setting leaks over from the last picker.
        catalogIds = null;
        skillCatalog = false;
        joystickPicker = false;
        parallelPicker = false;
        pickerFilter = null;
        open(title, current, assign);
    }

    void showJoystick(String title, int current, boolean explicitSkillOnly, IntConsumer assign) {
        catalogIds = null;
        skillCatalog = false;
        joystickPicker = true;
        joystickSlotPicker = explicitSkillOnly;
        parallelPicker = false;
        pickerFilter = null;
        open(title, current, assign);
    }

    /**
     * The predicate decides which learned skills may be picked; the dialog docks to the side and
     * stays open after a pick.
     */
    void showFiltered(String title, int current, IntPredicate allowed, IntConsumer assign) {
        catalogIds = null;
        skillCatalog = false;
        joystickPicker = false;
        parallelPicker = true;
        pickerFilter = allowed;
        open(title, current, assign);
    }

    /** Picker over a fixed catalog of item ids. */
    void showCatalog(String title, int current, int[] ids, IntConsumer assign) {
        // The ids are copied so that changes the caller makes to its array later do not affect the
        // open picker.
        catalogIds = ids.clone();
        skillCatalog = false;
        joystickPicker = false;
        parallelPicker = true;
        pickerFilter = null;
        open(title, current, assign);
    }

    /** Picker over a fixed catalog of skill ids, showing their live state. */
    void showSkillCatalog(String title, int current, int[] ids, IntConsumer assign) {
        catalogIds = ids.clone();
        skillCatalog = true;
        joystickPicker = false;
        parallelPicker = true;
        pickerFilter = null;
        open(title, current, assign);
    }

    /** Builds a state table for the catalog ids so the skill detail cards can be reused. */
    private int[] catalogState(int[] source) {
        // Outside catalog mode the snapshot is returned unchanged.
        if (null == catalogIds) return source;
        // For two catalog ids the result has 6 + 12 = 18 ints: the source header, then one record
        // for each id.
        int[] out = new int[6 + 6 * catalogIds.length];
        System.arraycopy(source, 0, out, 0, 6);
        // Header values 2 and 3 are zeroed so the built table does not carry them over from the
        // source.
        out[2] = out[3] = 0;
        for (int i = 0; i < catalogIds.length; ++i) {
            int at = 6 + i * 6;
            out[at] = catalogIds[i];
            // Item catalogs get level 1 so assignable accepts them; skill catalogs start at level
            // 0 and take the live level from the matching snapshot record.
            out[at + 1] = skillCatalog ? 0 : 1;
            out[at + 5] = 1 | 2 | 4; // every catalog entry is listed and assignable
            // A matching snapshot record overwrites the whole six-int entry, level and flags
            // included; a skill with no record keeps level 0, so assignable rejects it.
            if (skillCatalog) for (int source_at = 6; source_at + 5 < source.length; source_at += 6)
                if (source[source_at] == catalogIds[i]) {System.arraycopy(source, source_at, out, at, 6);break;}
        }
        return out;
    }

    /**
     * parallelPicker is the mode being opened; dialogParallel records whether the dialog now on
     * screen was opened in that docked mode.
     */
    private boolean parallelPicker, dialogParallel;

    private void open(String title, int current, IntConsumer assign) {
        // The window is reused only when both the old and the new picker are docked and the dialog
        // is still showing, so switching between side pickers keeps one window.
        boolean reuse = parallelPicker && dialogParallel && dialog != null && dialog.isShowing() &&
                panel != null;
        if (!reuse) close();
        pickerTitle = title;
        pick = assign;
        state = PreviewActivity.skillsSnapshot();
        selected = current;
        // If the snapshot is missing or not ready, the call returns with no dialog; any dialog
        // that was not reused has already been closed.
        if (state == null || state.length < 6 || state[0] == 0) return;
        state = catalogState(state);
        // The grouping checkbox is enabled only for the skill grid, since catalog cells keep the
        // catalog's order.
        layout.get("Grid.SkillModeCK").enabled = catalogIds == null;
        cooldowns.update();
        update();
        // With no current choice, the first non-empty cell is selected, so the detail pane has
        // something to show.
        if (selected == 0) for (int id : cells) if (id != 0) {selected = id;break;}
        // Clearing detailId makes the Panel reload the detail file for whatever is selected.
        detailId = 0;detail = null;
        if (reuse) {panel.reset();panel.invalidate();return;}
        panel = new Panel();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setOnDismissListener(dialogInterface -> handler.removeCallbacks(refresh));
        dialog.show();
        // The assignment is deliberate: it records the mode of the new window and picks the layout
        // branch in one step.
        if (dialogParallel = parallelPicker) {
                PcUi.Control main = layout.get("Main");
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                // Scale fits the main panel plus a 10-unit margin to the screen. For a 400x300
                // panel on a 2000x1000 screen, scale = min(2000/410, 1000/310) ≈ 3.226, and the
                // width becomes ceil(410 × 3.226) = 1323 px.
                float scale = Math.min(screenWidth / (main.w + 10f), screenHeight / (main.h + 10f));
                int width = Math.min(screenWidth, (int) Math.ceil((main.w + 10f) * scale));
                // FLAG_NOT_TOUCH_MODAL passes touches outside the docked window to the activity
                // behind it, so the screen stays usable while the picker is open.
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                window.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
            } else window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // The first refresh is posted here; each run posts the next one, and close or dismissal
        // removes it.
        handler.postDelayed(refresh, 150);
    }

    // Keeps the skill snapshot live while the dialog is showing and closes it once
    // the snapshot becomes unavailable.
    private final Runnable refresh = new Runnable() {@Override public void run() {
        // A refresh still queued after dismissal does nothing and does not repost itself.
        if (dialog == null || !dialog.isShowing()) return;
        int[] current = PreviewActivity.skillsSnapshot();
        if (current == null || current.length < 6 || current[0] == 0) {
            close();
            return;
        }
        // The live snapshot goes through catalogState so that it compares like-for-like with the
        // stored state.
        current = catalogState(current);
        if (!Arrays.equals(state, current)) {
            state = current;
            update();
            panel.invalidate();
        }
        cooldowns.update();
        // The view is redrawn every tick even when the state has not changed, so that cooldown
        // overlays keep animating.
        panel.invalidate();
        handler.postDelayed(this, 150);
    }};

    /**
     * Skill id for each of the 28 grid cells, with 0 for an empty cell; it is replaced in full by
     * update.
     */
    private int[] cells = new int[28];
    /**
     * Group header text for the four grid groups; an empty string hides that header.
     */
    private final String[] titles = new String[4];
    /**
     * joystickSkills holds every learned skill, meaning level above 0; filteredSkills is the
     * subset accepted by pickerFilter.
     */
    private final Set<Integer> joystickSkills = new HashSet<>();
    private final Set<Integer> filteredSkills = new HashSet<>();
    private void update() {
        joystickSkills.clear();
        filteredSkills.clear();
        for (int i = 6; i + 5 < state.length; i += 6) if (state[i + 1] > 0) {
            joystickSkills.add(state[i]);
            if (pickerFilter != null && pickerFilter.test(state[i])) filteredSkills.add(state[i]);
        }
        if (catalogIds != null) {
            cells = new int[28];
            // Catalog ids beyond 28 are dropped, since the grid has only 28 cells.
            System.arraycopy(catalogIds, 0, cells, 0, Math.min(cells.length, catalogIds.length));
            Arrays.fill(titles, "");
            titles[0] = pickerTitle;
            if (find(selected) < 0) selected = 0;
            return;
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = 6; i + 5 < state.length; i += 6)
            if ((state[i + 5] & 1) != 0 && ids.size() < 28) ids.add(state[i]);
        // PcSkillLayout.arrange places the ids into cells and fills titles, with grouping
        // controlled by the checkbox.
        cells = PcSkillLayout.arrange(ids, metadata, layout.get("Grid.SkillModeCK").checked, titles);
        // A selection that has vanished from the snapshot is reset to 0, so the detail pane falls
        // back to its prompt.
        if (find(selected) < 0) selected = 0;
    }

    /**
     * Returns the array index of the record whose id matches, stepping six ints at a time, or -1;
     * record fields are read at that index plus 1 to 5.
     */
    private int find(int id) {
        for (int i = 6; i + 5 < state.length; i += 6) if (state[i] == id) return i;
        return -1;
    }

    /**
     * Filtering applies when browsing with no picker, in the joystick picker, and whenever a
     * predicate was given; a plain picker with no predicate is unfiltered.
     */
    private boolean filteredMode() {return pick == null || joystickPicker || pickerFilter != null;}
    private IntPredicate pickerFilter;
    /**
     * With a predicate, only skills that passed it are allowed; otherwise any learned skill is.
     */
    private boolean allowed(int id) {return (pickerFilter != null ? filteredSkills : joystickSkills).contains(id);}

    private boolean assignable(int offset) {
        // The skill must exist and be learned. Browsing and the joystick picker need nothing more;
        // other pickers also need flag bit 2 or 4 and, when filtering, membership in the allowed
        // set.
        return offset >= 0 && state[offset + 1] > 0 && (pick == null || joystickPicker ||
                (state[offset + 5] & 6) != 0 && (!filteredMode() || allowed(state[offset])));
    }

    private boolean assignableMain(int offset) {
        return assignable(offset);
    }

    private String name(int id) {
        String[] item = metadata.get(id);
        // Id 0 and ids missing from the metadata each get a fixed placeholder text in place of
        // column 8.
        return id == 0 ? "Chưa chọn" : item == null ? "Kỹ năng " + id : item[8];
    }

    private final class Panel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float scale, left, top, detailX;

        Panel() {
            super(activity);
            // The view draws in a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Called when the window is reused, so scroll position, cached detail text and any press
         * from the last picker do not carry over.
         */
        void reset() {scroll = maxScroll = 0;detailText = "";detailLayout = null;pressed = null;moved = scrolling = false;}
        private String detailText = "";
        private int detailPlayerLevel = -1;
        private StaticLayout detailLayout;
        private final android.text.TextPaint detailPaint = new android.text.TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Detail pane width and the text column inside it, in layout units; the text wraps at 272
         * - 40 = 232 units.
         */
        private static final int DETAIL_WIDTH = 280, TEXT_LEFT = 40, TEXT_RIGHT = 272;
        private final RectF assignButton = new RectF(), clearButton = new RectF();
        private final RectF upgradeButton = new RectF(), mainButton = new RectF();
        private final RectF[] slotButtons = {new RectF(), new RectF(), new RectF(), new RectF()};
        private float scroll, maxScroll, downY, startScroll;
        private boolean scrolling, moved;
        private float contentBottom;
        private PcUi.Control pressed;

        private void label(Canvas canvas, String text, float x, float y, int color, int size){
            paint.setColor(color);paint.setTextSize(size);paint.setStyle(Paint.Style.FILL);
            canvas.drawText(text,x,y,paint);
        }

        private void skillLevel(Canvas canvas,String text,PcUi.Control icon,int dx,int dy,
                                int color,int size){
            Paint.Align align=paint.getTextAlign();paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(color);paint.setTextSize(size);paint.setStyle(Paint.Style.FILL);
            // Subtracting the negative ascent puts the top of the text at icon.y + dy, centred
            // over the icon plus dx.
            canvas.drawText(text,icon.x+icon.w/2f+dx,icon.y+dy-paint.getFontMetrics().ascent,paint);
            paint.setTextAlign(align);
        }

        private void control(Canvas canvas, String name) {
            PcUi.Control value = layout.get(name);
            if (value == null) return;
            if (value.kind == PcUi.Kind.BUTTON) ui.button(canvas, value);
            else if (value.kind == PcUi.Kind.TEXT) ui.text(canvas, value, null);
            else ui.image(canvas, value, value.x, value.y);
        }

        private void action(Canvas canvas,RectF r,String text,boolean on){
            paint.setColor(on?0xff695531:0xff353535);canvas.drawRoundRect(r,3,3,paint);
            label(canvas,text,r.left+10,r.top+22,on?0xffffe798:0xff888888,13);
        }

        private void centeredAction(Canvas canvas,RectF r,String text,boolean on){
            paint.setColor(on?0xff695531:0xff353535);canvas.drawRoundRect(r,3,3,paint);
            Paint.Align a=paint.getTextAlign();paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(on?0xffffe798:0xff888888);paint.setTextSize(13);paint.setStyle(Paint.Style.FILL);
            Paint.FontMetrics f=paint.getFontMetrics();
            // The baseline is moved by half of ascent plus descent so the text sits in the
            // vertical centre of the rectangle.
            canvas.drawText(text,r.centerX(),r.centerY()-(f.ascent+f.descent)/2,paint);
            paint.setTextAlign(a);
        }

        /** Points that can still be added to the skill at the given offset. */
        private int upgradeMaximum(int offset){
            // No points can be added when there is no record or detail, no unspent points, a
            // negative level, or the skill is already at its maximum.
            if(offset<0||detail==null||state[1]<=0||state[offset+1]<0||
                    detail.maximum<=state[offset+1])return 0;
            // For example, with 5 unspent points, maximum 20 and level 18, the result is min(5, 2)
            // = 2.
            return Math.min(state[1],detail.maximum-state[offset+1]);
        }

        private void chooseUpgrade(int offset){
            int maximum=upgradeMaximum(offset);
            if(maximum<=0)return;
            // The id is captured now because the selection may change while the prompt is open.
            int id=selected;
            try{
                if(upgradeDialog==null)upgradeDialog=new PcGetString(activity);
                upgradeDialog.showSkillPoints(name(id),maximum,text->{
                // The record is found again because refresh may replace the state while the prompt
                // is open; the request is then checked against the current maximum and not the one
                // first offered.
                int request=Integer.parseInt(text),current=find(id);
                if(current<0||request<1||request>upgradeMaximum(current)){
                    Toast.makeText(activity,R.string.skills_upgrade_failed,
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                boolean ok=PreviewActivity.upgradeSkill(id,request);
                if(!ok)Toast.makeText(activity,R.string.skills_upgrade_failed,
                        Toast.LENGTH_SHORT).show();
                return ok;
            });}catch(IOException exception){
                Toast.makeText(activity,R.string.skills_upgrade_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            PcUi.Control main = layout.get("Main");
            // The detail pane starts at the main panel's right edge, in layout units.
            detailX = main.w;
            float width = parallelPicker ? main.w + 10f : main.w + DETAIL_WIDTH;
            // Scale fits the grid plus the detail pane, or in docked mode the grid plus a margin.
            // A 400x300 panel in a 1400x700 view gives min(1400/680, 700/310) ≈ 2.059, and top =
            // (700 - 617.6)/2 ≈ 41.2.
            scale = Math.min(getWidth() / width, getHeight() / (main.h + 10f));
            // The grid is anchored at the left edge of the view.
            left = 0;
            top = (getHeight() - main.h * scale) / 2f;
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            ui.image(canvas, main, 0, 0);
            // In catalog mode the title shows fixed text for the catalog kind and the
            // remaining-points title is left out; docked pickers always leave that title out.
            for (String name : new String[]{"Title", "CloseBtn", "ButtonTongSkill",
                        "ButtonLifeSkill", "RestoreBtn", "Fight.TitleRemainPoint"})
                if (!parallelPicker || !name.equals("Fight.TitleRemainPoint"))
                    if (catalogIds != null && name.equals("Title"))ui.text(canvas,layout.get(name),
                            skillCatalog ? "Ngũ hành Auto" : "Vật phẩm Auto");
                    else if (catalogIds != null && name.equals("Fight.TitleRemainPoint")) {
                    } else control(canvas, name);
            if (catalogIds == null && !parallelPicker)
                ui.text(canvas, layout.get("Fight.RemainPoint"), state[4] != 0 ? Integer.toString(state[1]) : "—");
            if (!parallelPicker) control(canvas, "Grid.SkillModeCK");

            PcUi.Control text = layout.get("Grid.SkillText");
            // The level text offset comes from the control's "Offset" value, as "dx,dy",
            // defaulting to 0,42.
            String[] parts = text.value("Offset", "0,42").split(",");
            int textDx = Integer.parseInt(parts[0]), textDy = Integer.parseInt(parts[1]);
            for (int i = 0; i < cells.length; ++i) {
                PcUi.Control background = PcSkillLayout.cell(layout.get("Grid.ImgSkill_Bg"), i);
                PcUi.Control icon = PcSkillLayout.cell(layout.get("Grid.Skill_Icon"), i);
                // Cell backgrounds are drawn even for empty cells, so the grid keeps its shape.
                ui.image(canvas, background, background.x, background.y);
                int id = cells[i], offset = find(id);
                String[] item = metadata.get(id);
                if (id == 0 || offset < 0 || item == null) continue;
                // Skills the current filter rejects are drawn faded at alpha 70, and assignable
                // rejects them as well.
                boolean disabled = filteredMode() && !allowed(id);
                // The sprite id is parsed as a long and then cast to int, so the column may hold
                // values beyond the int range.
                Bitmap bitmap = sprites.bitmap((int) Long.parseLong(item[7]));
                if (bitmap != null) {
                    paint.setAlpha(disabled ? 70 : 255);
                    canvas.drawBitmap(bitmap, null, new RectF(icon.x, icon.y,
                            icon.x + icon.w, icon.y + icon.h), paint);
                    paint.setAlpha(255);
                }
                if (catalogIds == null)cooldowns.draw(canvas,id,
                        new RectF(icon.x,icon.y,icon.x+icon.w,icon.y+icon.h),false,
                        1000L);
                String count = Integer.toString(state[offset + 1]);
                // A non-zero bonus is added to the label with its sign: level 5 with bonus 2 shows
                // "5+2", and with bonus -1 shows "5-1", since the negative number brings its own
                // minus.
                if (state[offset + 2] != 0)
                    count += (state[offset + 2] > 0 ? "+" : "") + state[offset + 2];
                if (catalogIds == null && state[offset + 1] > 0)
                    skillLevel(canvas,count,icon,textDx,textDy,text.color,text.font);
                if (id == selected) {
                    paint.setColor(0xffffd85d);
                    paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f);
                    canvas.drawRect(background.x, background.y, background.x + background.w,
                            background.y + background.h, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            for (int group = 0; group < titles.length; ++group) if (!titles[group].isEmpty()) {
                PcUi.Control title = layout.get("Grid.GroupSkill");
                float ignoredTop = title.y;
                canvas.save();
                // Each group header is shifted down 85 layout units per group from the one header
                // control.
                canvas.translate(0, group * 85);
                ui.button(canvas, title, titles[group]);
                canvas.restore();
            }

            int offset = find(selected);
            // All button rectangles are emptied every frame, so a touch can only hit buttons drawn
            // in the most recent frame.
            assignButton.setEmpty();clearButton.setEmpty();upgradeButton.setEmpty();
            mainButton.setEmpty();for(RectF r:slotButtons)r.setEmpty();
            if (parallelPicker) {
                float top = main.h - 42, bottom=main.h-8;
                // Two equal buttons share the width, with 9-unit margins and a 7-unit gap; a
                // 400-unit panel gives each (400 - 25)/2 = 187.5.
                float half=(main.w-18-7)/2f;
                assignButton.set(9,top,9+half,bottom);
                clearButton.set(9+half+7,top,main.w-9,bottom);
                centeredAction(canvas,assignButton,catalogIds != null && !skillCatalog ? "Gán vật phẩm" :
                        "Gán kỹ năng", assignable(offset));
                centeredAction(canvas,clearButton,"Để trống",true);
                contentBottom=main.h;maxScroll=scroll=0;
                // The save at the top of onDraw is balanced here; the side picker never draws the
                // detail pane.
                canvas.restore();return;
            }

            paint.setColor(0xd51a2c20);
            canvas.drawRoundRect(detailX, 0, detailX + DETAIL_WIDTH, main.h, 5, 5, paint);
            canvas.save();
            // Everything drawn in the detail pane is clipped 3 units inside its rounded edge.
            canvas.clipRect(detailX + 3, 0, detailX + DETAIL_WIDTH - 3, main.h);

            String[] chosen=metadata.get(selected);
            Bitmap chosenBitmap=null;
            if(chosen!=null)chosenBitmap=sprites.bitmap((int)Long.parseLong(chosen[7]));
            if(chosenBitmap!=null){
                paint.setColor(0xffffffff);
                canvas.drawBitmap(chosenBitmap,null,new RectF(detailX+5,8,detailX+35,38),paint);
            }
            missileToggle.set(detailX+5,44,detailX+35,74);
            centeredAction(canvas,missileToggle,showMissiles?"M✓":"M",true);
            // Space kept at the bottom for the picker buttons: none beyond the margin when
            // browsing, one row for the joystick picker's clear button, and two rows when both
            // assign and clear are shown.
            contentBottom = pick == null ? main.h - 8
                    : main.h - (joystickPicker ? 48 : 88);
            if (offset >= 0) {
                // The detail file is read only when the selection changes, and scrolling resets
                // with it; a missing file leaves detail null and the pane shows the fallback text.
                if (detailId != selected) {
                    detailId = selected;
                    detail = null;
                    scroll = 0;
                    try (Reader reader = new InputStreamReader(
                            activity.getAssets().open("skill-details/" + selected + ".tsv"),
                            StandardCharsets.UTF_8)) {
                        detail = new PcSkillDetails(reader, selected);
                    } catch (IOException missing) {
                        Log.w("JX_SKILLS", "Missing detail for " + selected, missing);
                    }
                }
                String[] descriptions=metadata.get(selected);
                final String detailBody;{
                    if(detail==null)detailBody=name(selected)+"\n\n"+(descriptions==null?"":
                            descriptions[9])+"\n\nChưa có dữ liệu chi tiết.";
                    else detailBody=detail.text(name(selected),state[offset+1],state[offset+2],
                            state[offset+3],state[offset+4]!=0,showMissiles);
                }
                // Item catalogs, unless missiles are toggled on, show just the name and the
                // level-1 description and not the full per-level detail.
                String viewText=catalogIds!=null&&!skillCatalog&&!showMissiles?
                        name(selected)+"\n\n"+(detail==null?(descriptions==null?"":descriptions[9]):
                        detail.levels.getOrDefault(1,descriptions==null?"":descriptions[9])):detailBody;
                // Tokens are resolved through the short-lived cache, and each run of blank lines
                // collapses to a single line break.
                String next = resolveSkillDetails(viewText).replaceAll("[\\t ]*\\r?\\n(?:[\\t ]*\\r?\\n)+", "\n").trim();
                int currentPlayerLevel=PreviewActivity.skillTooltipPlayerLevel();
                // The StaticLayout is rebuilt only when the text or the tooltip player level
                // changes, or after the missile toggle clears it.
                if (!next.equals(detailText)||detailLayout==null||detailPlayerLevel!=currentPlayerLevel) {
                    detailPlayerLevel=currentPlayerLevel;
                    detailText=next;
                    detailPaint.setTextSize(11);detailPaint.setColor(0xffffffff);
                    detailPaint.setShadowLayer(1.2f,1,1,0xff000000);
                    CharSequence lineText=PcSkillDescriptionStyle.format(next,currentPlayerLevel);
                    detailLayout=StaticLayout.Builder.obtain(lineText,0,lineText.length(),detailPaint,
                                    TEXT_RIGHT-TEXT_LEFT).setAlignment(Layout.Alignment.ALIGN_CENTER).
                            setIncludePad(false).setLineSpacing(1,1).build();
                }
                float visible=contentBottom-8;
                // Scroll is clamped after every layout, so a shorter new text cannot leave the
                // view scrolled past its end.
                maxScroll=Math.max(0,detailLayout.getHeight()-visible);
                scroll=Math.max(0,Math.min(scroll,maxScroll));
                canvas.save();
                canvas.clipRect(detailX+TEXT_LEFT,8,detailX+TEXT_RIGHT,contentBottom);
                canvas.translate(detailX+TEXT_LEFT,8-scroll);
                detailLayout.draw(canvas);
                canvas.restore();
                if (maxScroll > 0) {
                    paint.setColor(0xff9b8a5b);
                    // The scrollbar thumb is visible²/height, at least 20 units. With 200 visible
                    // and 500 total, the thumb is 80 and maxScroll 300; at scroll 150 its top is 8
                    // + 120 × 0.5 = 68.
                    float heightPer = Math.max(20, visible * visible / detailLayout.getHeight());
                    float y = 8 + (visible - heightPer) * scroll / maxScroll;
                    canvas.drawRect(detailX + TEXT_RIGHT, y, detailX + TEXT_RIGHT + 3, y + heightPer, paint);
                }
                // The upgrade, main-skill and four slot buttons appear only when browsing or in
                // the joystick picker, as a column under the missile toggle 36 units apart.
                if (pick == null || joystickPicker) {
                    int upgradePoints=upgradeMaximum(offset);
                    upgradeButton.set(detailX+5,80,detailX+35,110);
                    centeredAction(canvas,upgradeButton,"+",upgradePoints>0);
                    mainButton.set(detailX+5,116,detailX+35,146);
                    centeredAction(canvas,mainButton,"0",assignableMain(offset));
                    for(int slot=0;slot<4;++slot){
                        float y=152+slot*36;
                        slotButtons[slot].set(detailX+5,y,detailX+35,y+30);
                        centeredAction(canvas,slotButtons[slot],Integer.toString(slot+1),
                                assignable(offset));
                    }
                }
            } else {
                label(canvas,state[4]==0?"Đang đồng bộ kỹ năng…":"Chạm kỹ năng để xem",
                        detailX+10,90,0xffffffff,13);
                // The extra notice appears only once the data is synced and the grid has no
                // skills.
                boolean empty=true;for(int id:cells)if(id!=0)empty=false;
                if(empty&&state[4]!=0)label(canvas,"Chưa có võ công trong bảng",
                        detailX+10,120,0xffbbbbbb,12);
            }
            if (pick != null) {
                // The joystick picker has no assign button, since its picks go through the slot
                // buttons; its assign rectangle stays empty.
                if (!joystickPicker) assignButton.set(
                        detailX + 10, main.h - 82, detailX + 272, main.h - 48);
                clearButton.set(detailX + 10, main.h - 42, detailX + 272, main.h - 8);
                if(!joystickPicker)action(canvas,assignButton,"Gán vào "+pickerTitle,
                        assignable(offset));
                action(canvas,clearButton,catalogIds!=null&&!skillCatalog?
                        "Hủy vật phẩm (để trống)":"Huỷ kỹ năng (để trống)"
                        ,true);
            }
            // The first restore undoes the detail-pane clip and the second undoes the translate
            // and scale from the top of onDraw.
            canvas.restore();
            canvas.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Before the first draw the scale is 0, so touches are consumed without mapping.
            if (scale <= 0) return true;
            // Touch points are mapped back into layout units by reversing the translate and scale
            // used in onDraw.
            float x = (event.getX() - left) / scale;
            float y = (event.getY() - top) / scale;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A drag can scroll only if it starts inside the detail text column, which docked
                // pickers do not draw.
                scrolling = !parallelPicker && x >= detailX + TEXT_LEFT && x <= detailX + DETAIL_WIDTH &&
                        y >= 8 && y < contentBottom;downY = y;startScroll = scroll;moved = false;
                // The grouping checkbox is not pressable in docked mode, where it is not drawn.
                for (String name : parallelPicker?new String[]{"CloseBtn","ButtonTongSkill",
                        "ButtonLifeSkill"}:
                        new String[]{"CloseBtn", "Grid.SkillModeCK",
                                "ButtonTongSkill", "ButtonLifeSkill"})
                    if (ui.hit(layout.get(name), x, y)) {
                        pressed = layout.get(name);pressed.pressed = true;invalidate();
                        break;
                    }
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && scrolling) {
                // More than 4 layout units of travel makes the gesture a drag, and its release is
                // then not treated as a tap.
                moved |= Math.abs(y - downY) > 4;
                // Dragging upward raises scroll, moving the text up, clamped between 0 and
                // maxScroll.
                scroll = Math.max(0, Math.min(maxScroll, startScroll + downY - y));
                invalidate();return true;
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                scrolling = false;
                if (pressed != null) pressed.pressed = false;
                pressed = null;invalidate();return true;
            } else if (event.getAction() != MotionEvent.ACTION_UP) return true;
            // A tap inside the text column that did not move goes on to the other hit tests below.
            if (scrolling) {scrolling = false;if (moved) return true;}
            if (pressed != null) {
                pressed.pressed = false;
                PcUi.Control button = pressed;pressed = null;
                // A pressed control acts only if the finger is released still over it.
                if (ui.hit(button, x, y)) {
                    if (button.name.equals("CloseBtn")) {close();return true;}
                    if (button.name.equals("ButtonTongSkill")){
                        close();activity.showTongSkills();return true;
                    }
                    if (button.name.equals("ButtonLifeSkill")) {
                        close();activity.showLifeSkill();return true;
                    }
                    // The only other pressable control is the grouping checkbox; toggling it
                    // rebuilds the cells through update.
                    button.checked = !button.checked;update();
                }
                invalidate();
                return true;
            }
            for (int i = 0; i < cells.length; ++i) {
                PcUi.Control background = PcSkillLayout.cell(layout.get("Grid.ImgSkill_Bg"), i);
                if (cells[i] != 0 && background.contains(x, y)) {
                    selected = cells[i];scroll = 0;invalidate();return true;
                }
            }
            if(!parallelPicker&&missileToggle.contains(x,y)){
                // Clearing detailLayout forces the detail text to be rebuilt with or without
                // missile data.
                showMissiles=!showMissiles;scroll=0;detailLayout=null;invalidate();return true;
            }
            int current = find(selected);
            boolean deselect=clearButton.contains(x,y);
            if (pick != null) {
                // Clearing always picks id 0; assigning needs the selection to pass assignable.
                if (deselect || assignButton.contains(x, y) && assignable(current)) {
                    IntConsumer target = pick;
                    int picked = deselect ? 0 : selected;
                    // A full-screen picker closes before the callback runs, while a docked picker
                    // stays open for further picks.
                    if (!parallelPicker) close();
                    target.accept(picked);invalidate();
                }
                // Only the joystick picker, when not clearing, goes on to the main-skill and slot
                // buttons below.
                if(!joystickPicker||deselect)return true;
            }
            if (assignableMain(current) && mainButton.contains(x, y)) {
                // The main skill is stored in the "mobile-controls" preferences with the
                // "configured" flag, and also applied live through setAutoMainSkill.
                activity.getSharedPreferences("mobile-controls", 0).edit()
                        .putInt("mainSkill", selected).putBoolean("configured", true).apply();
                PreviewActivity.setAutoMainSkill(selected);
                Toast.makeText(activity, activity.getString(
                        R.string.skills_assigned_main, name(selected)), Toast.LENGTH_SHORT).show();
                invalidate();return true;
            }
            // Checking upgradeMaximum again means a tap on a disabled "+" button does nothing.
            if(upgradeButton.contains(x,y)&&upgradeMaximum(current)>0){
                chooseUpgrade(current);return true;
            }
            if (assignable(current)) for (int slot = 0; slot < 4; ++slot)
                if (slotButtons[slot].contains(x, y)) {
                    // Slot keys are 0-based ("slot0" to "slot3"), while the toast shows the
                    // 1-based slot number.
                    activity.getSharedPreferences("mobile-controls", 0).edit()
                            .putInt("slot" + slot, selected).putBoolean("configured", true).apply();
                    Toast.makeText(activity, activity.getString(R.string.skills_assigned,
                            name(selected), slot + 1), Toast.LENGTH_SHORT).show();
                    invalidate();return true;
                }
            // Every other touch is consumed, so nothing passes through the dialog.
            return true;
        }
    }
}
