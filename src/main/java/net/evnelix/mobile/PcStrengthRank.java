/*
 * Builds a full-screen ranking dialog from assets read in the constructor: layout controls, the
 * category list, a level-experience table and icon frame tables, throwing IOException when a
 * required control or every category is missing. show opens the dialog with a Panel view and
 * queries the selected category, and update polls PreviewActivity for a tab-separated snapshot,
 * rebuilding entries only when its revision changes. Panel draws the scrollable category list and
 * up to ten entries in a two-column grid, redrawing every 100 ms while open. Panel shares
 * selected, entries, revision, ready and waiting with the outer class and changes them on taps.
 * stop resets cached entries and query throttling.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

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

import net.evnelix.mobile.PcUi.Control;
import net.evnelix.mobile.preview.R;

final class PcStrengthRank {
  /**
   * Divisor that packs rebirth and level into one value, so 405 means rebirth 2, level 5.
   */
  private static final int MAX_LEVEL = 200;
  private final PreviewActivity activity;
  private final PcSprites sprites;
  private final PcUiRenderer ui;
  private final Map<String, Control> controls;
  /**
   * Categories from RankMap.ini in file order; header rows (node) are kept for display but cannot
   * be selected.
   */
  private final List<Index> indexes = new ArrayList<>();
  private final List<Entry> entries = new ArrayList<>();
  private final long[][] experience;
  private final Map<Integer, Integer> factions = new HashMap<>();
  private final Map<Integer, Integer> sortIcons = new HashMap<>();
  private final Map<Integer, List<Integer>> rebirthIcons = new HashMap<>();
  /**
   * Last query time per category id, used to throttle repeat queries to one per 10 seconds.
   */
  private final Map<Integer, Long> requestedAt = new HashMap<>();

  private Dialog dialog;
  private Panel panel;
  /**
   * Position in indexes, not a category id.
   */
  private int selected;
  /**
   * -1 means no snapshot has been taken yet, so any non-negative revision is accepted.
   */
  private int revision = -1;
  /**
   * Header flag from the latest snapshot; with waiting it picks which empty-list message is drawn.
   */
  private boolean ready;
  /**
   * Set when a query is sent and cleared when a new revision arrives.
   */
  private boolean waiting;

  PcStrengthRank(PreviewActivity activity) throws IOException {
    this.activity = activity;
    sprites = activity.pcSprites();
    ui = new PcUiRenderer(sprites);
    try (Reader reader =
        new InputStreamReader(activity.getAssets().open("UiStrengthRank.ini"),
            StandardCharsets.UTF_8)) {
      controls = PcUi.read(reader, "");
    }
    // All eleven controls must exist because drawing and touch code fetch them with get and use
    // them without null checks.
    for (String name : new String[] {
        "Main", "Title", "BtnClose", "IndexList", "ItemBox", "ItemRankNumber",
        "ItemFaction", "ItemRoleName", "ItemValue", "ItemTranslife", "ItemSort",
    }) {
      if (!controls.containsKey(name)) {
        throw new IOException("Missing rank control " + name);
      }
    }
    PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
    PcUi.bind(controls, "Title", PcUi.Kind.TEXT, "Main");
    PcUi.bind(controls, "BtnClose", PcUi.Kind.BUTTON, "Main");
    for (String name : new String[] {
        "IndexList", "ItemBox", "ItemRankNumber", "ItemFaction", "ItemRoleName",
        "ItemValue", "ItemTranslife", "ItemSort",
    }) {
      PcUi.bind(controls, name, PcUi.Kind.WINDOW, "Main");
    }
    Map<String, Control> map;
    try (Reader reader =
        new InputStreamReader(activity.getAssets().open("RankMap.ini"),
            StandardCharsets.UTF_8)) {
      map = PcUi.read(reader, "");
    }
    // The "List" number in Main gives how many sections named "0" to count-1 are read; absent
    // sections are skipped.
    int count = map.get("Main") == null ? 0 : map.get("Main").number("List", 0);
    for (int i = 0; i < count; ++i) {
      Control control = map.get(Integer.toString(i));
      if (control == null) {
        continue;
      }
      Index index = new Index(control);
      // Keeps named rows that are headers or have a positive id, so a named row with id 0 and Node
      // 0 is dropped.
      if (!index.name.isEmpty() && (index.node || index.id > 0)) {
        indexes.add(index);
      }
    }
    if (indexes.isEmpty()) {
      throw new IOException("Empty RankMap.ini");
    }
    // If no row has a positive id this falls back to 0, whose id is not positive, so request sends
    // nothing.
    selected = firstSelectable();
    try (Reader reader =
        new InputStreamReader(activity.getAssets().open("level-exp.tsv"),
            StandardCharsets.ISO_8859_1)) {
      experience = PcHudLayout.experience(reader);
    }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        activity.getAssets().open("status-assets.tsv"), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null;) {
        // Only lines with exactly three tab-separated fields and a kind of F, R or S are used; a
        // non-numeric id or frame throws NumberFormatException out of the constructor.
        String[] item = line.split("\t", 3);
        if (item.length != 3
            || (!item[0].equals("F") && !item[0].equals("R")
                && !item[0].equals("S"))) {
          continue;
        }
        int id = Integer.parseInt(item[1]);
        // Parsed as long and narrowed to int, so only the low 32 bits of the frame are kept.
        int frame = (int) Long.parseLong(item[2]);
        if (item[0].equals("F")) {
          factions.put(id, frame);
        } else if (item[0].equals("R")) {
          // Several R lines with one id collect in file order into an animation cycled by onDraw.
          rebirthIcons.computeIfAbsent(id, ignored -> new ArrayList<>()).add(frame);
        } else {
          sortIcons.put(id, frame);
        }
      }
    }
  }

  private int firstSelectable() {
    for (int i = 0; i < indexes.size(); ++i) {
      if (indexes.get(i).id > 0) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Returns -1 when selected is out of range, which request and value treat as no category.
   */
  private int selectedId() {
    return selected >= 0 && selected < indexes.size() ? indexes.get(selected).id : -1;
  }

  /**
   * Clearing dialog also ends the redraw loop that Panel.onDraw schedules.
   */
  void close() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
      panel = null;
    }
  }

  /**
   * Dropping requestedAt means the next query for any id is not throttled.
   */
  void stop() {
    close();
    entries.clear();
    requestedAt.clear();
    revision = -1;
    waiting = false;
  }

  /**
   * Acts as a toggle: calling it while the dialog is open closes it instead.
   */
  void show() {
    if (dialog != null) {
      close();
      return;
    }
    selected = firstSelectable();
    entries.clear();
    revision = -1;
    // Forced, so opening always queries even within 10 seconds of the last query for this id.
    request(true);
    panel = new Panel();
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(panel);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    dialog.setCanceledOnTouchOutside(false);
    // Only the current dialog clears the field, so Back leaves the next show free to open it.
    dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; });
    dialog.show();
    // -1 is MATCH_PARENT for both width and height, filling the screen.
    dialog.getWindow().setLayout(-1, -1);
    dialog.getWindow().setDimAmount(0.0f);
  }

  /**
   * Skips ids that are not positive; unforced queries within 10 s of the last one are dropped,
   * e.g. last at 0 ms, a retry at 3000 ms is skipped and at 12000 ms is sent. The time and waiting
   * change only when rankQuery returns true.
   */
  private void request(boolean force) {
    int id = selectedId();
    if (id <= 0) {
      return;
    }
    long now = SystemClock.elapsedRealtime();
    long last = requestedAt.getOrDefault(id, 0L);
    if (!force && now - last < 10_000L) {
      return;
    }
    if (PreviewActivity.rankQuery(id)) {
      requestedAt.put(id, now);
      waiting = true;
    }
  }

  void update() {
    if (dialog == null) {
      return;
    }
    String[] snapshot = PreviewActivity.rankSnapshot(selectedId());
    if (snapshot == null || snapshot.length == 0) {
      return;
    }
    // The header needs at least three fields: a ready flag ("1" means ready) and the revision; a
    // non-numeric revision throws NumberFormatException.
    String[] header = snapshot[0].split("\t", -1);
    if (header.length < 3) {
      return;
    }
    // ready is read before the revision check, so it changes even when the rows are unchanged.
    ready = header[0].equals("1");
    int nextRevision = Integer.parseInt(header[1]);
    if (nextRevision == revision) {
      return;
    }
    revision = nextRevision;
    entries.clear();
    // Rows must have exactly six fields tagged R; the -1 split limit keeps trailing empty fields
    // so an empty last field still counts.
    for (int i = 1; i < snapshot.length; ++i) {
      String[] item = snapshot[i].split("\t", -1);
      if (item.length == 6 && item[0].equals("R")) {
        entries.add(new Entry(item));
      }
    }
    waiting = false;
    if (panel != null) {
      panel.invalidate();
    }
  }

  /**
   * Ids 1 and 10 to 25 show level and experience: value 405 and sub 300 with a full bar of 1200
   * give "Lv.5 - 25% / TS.2". floorMod keeps level in 0..199, and progress is clamped to 0..100.
   */
  private String value(Entry entry) {
    int id = selectedId();
    if (id == 1 || (id >= 10 && id <= 25)) {
      int rebirth = Math.max(0, entry.value / MAX_LEVEL);
      int level = Math.floorMod(entry.value, MAX_LEVEL);
      long full = PcHudLayout.fullExperience(experience, level, rebirth);
      long progress = full <= 0L ? 0L : Math.max(0L,
          Math.min(100L, entry.sub * 100L / full));
      return "Lv." + level + " - " + progress + "%" + (rebirth > 0 ? " / TS." + rebirth : "");
    }
    // Ids 2 and 26 to 41 group value with commas, e.g. 12345 and sub 7 give "12,345 vạn / Lv.7".
    if (id == 2 || (id >= 26 && id <= 41)) {
      return String.format(Locale.ROOT, "%,d v\u1ea1n / Lv.%d", entry.value, entry.sub);
    }
    // Any other id shows the raw value followed by the category's unit when one is set.
    String unit = indexes.get(selected).unit;
    return unit.isEmpty() ? Integer.toString(entry.value) : entry.value + " " + unit;
  }

  /**
   * Reads frame key MobileFrameN from the control; a non-numeric value yields null, which image
   * draws as nothing.
   */
  private Bitmap bitmap(Control control, int index) {
    try {
      return sprites.bitmap((int) Long.parseLong(control.value(
          "MobileFrame" + index, "0")));
    } catch (NumberFormatException error) {
      return null;
    }
  }

  /**
   * Only shrinks, never enlarges: a 40x20 bitmap in a 20x20 box gets scale 0.5 and is drawn 20x10,
   * centred. Filtering is off, so scaled pixels stay sharp.
   */
  private void image(Canvas canvas, Bitmap bitmap, RectF box) {
    if (bitmap == null) {
      return;
    }
    Paint paint = new Paint();
    paint.setFilterBitmap(false);
    float scale = Math.min(1.0f, Math.min(box.width() / bitmap.getWidth(),
        box.height() / bitmap.getHeight()));
    float width = bitmap.getWidth() * scale;
    float height = bitmap.getHeight() * scale;
    canvas.drawBitmap(bitmap, null, new RectF(box.centerX() - width / 2.0f,
        box.centerY() - height / 2.0f, box.centerX() + width / 2.0f,
        box.centerY() + height / 2.0f), paint);
  }

  private final class Panel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scale;
    private float left;
    private float top;
    private float downX;
    private float downY;
    private int scroll;
    private Control pressed;
    private boolean dragging;

    Panel() {
      super(activity);
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      Control main = controls.get("Main");
      // Fits Main with 16 units of horizontal and 24 pixels of vertical margin, e.g. width 1080
      // with Main 784 wide gives 1080 / 800 = 1.35, then centres it.
      scale = Math.min(width / (main.w + 16.0f), (height - 24.0f) / main.h);
      left = (width - main.w * scale) / 2.0f;
      top = (height - main.h * scale) / 2.0f;
    }

    private int rowHeight() {
      return controls.get("IndexList").font + 5;
    }

    private int pageSize() {
      // At least 1, so scrolling and drawing still work when the list is shorter than one row.
      return Math.max(1, (int) controls.get("IndexList").h / rowHeight());
    }

    /**
     * align 0 is left, 1 centre and 2 right within width; y is the text top, and subtracting the
     * negative ascent moves the baseline below it.
     */
    private void label(Canvas canvas, String text, float x, float y, float width,
        int color, float size, int align) {
      paint.setColor(color);
      paint.setTextSize(size);
      paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      float pixelX = x;
      if (align == 1) {
        pixelX += (width - paint.measureText(text)) / 2.0f;
      } else if (align == 2) {
        pixelX += width - paint.measureText(text);
      }
      canvas.drawText(text, pixelX, y - paint.getFontMetrics().ascent, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // All later drawing uses Main's layout units; onTouchEvent reverses the same translate and
      // scale.
      canvas.save();
      canvas.translate(left, top);
      canvas.scale(scale, scale);
      ui.image(canvas, controls.get("Main"), 0.0f, 0.0f);
      ui.text(canvas, controls.get("Title"), null);
      ui.button(canvas, controls.get("BtnClose"));
      Control list = controls.get("IndexList");
      canvas.save();
      // Clipping keeps a partly visible last row inside the list area.
      canvas.clipRect(list.x, list.y, list.x + list.w, list.y + list.h);
      for (int row = 0; row < pageSize() && scroll + row < indexes.size(); ++row) {
        int index = scroll + row;
        Index item = indexes.get(index);
        float y = list.y + row * rowHeight();
        if (index == selected) {
          paint.setColor(PcUi.rgb(list.value("SelItemBgColor", "150,142,105"),
              0xff968e69));
          canvas.drawRect(list.x, y, list.x + list.w, y + rowHeight(), paint);
        }
        // Headers are white, the selected row yellow and other rows grey.
        int color = item.node ? 0xffffffff
            : index == selected ? 0xfffffd7a : 0xffc8c8c8;
        label(canvas, item.name, list.x + 4.0f, y + 1.0f, list.w - 8.0f,
            color, list.font, 0);
      }
      canvas.restore();

      Control box = controls.get("ItemBox");
      Control rankNumber = controls.get("ItemRankNumber");
      Control name = controls.get("ItemRoleName");
      Control value = controls.get("ItemValue");
      Control faction = controls.get("ItemFaction");
      Control rebirth = controls.get("ItemTranslife");
      Control sort = controls.get("ItemSort");
      // At most ten entries, two per row: index 5 gets dx 220 and dy 140.
      for (int index = 0; index < entries.size() && index < 10; ++index) {
        Entry entry = entries.get(index);
        float dx = (index & 1) * 220.0f;
        float dy = (index / 2) * 70.0f;
        ui.image(canvas, box, box.x + dx, box.y + dy);
        RectF numberBox = new RectF(rankNumber.x + dx, rankNumber.y + dy,
            rankNumber.x + dx + rankNumber.w, rankNumber.y + dy + rankNumber.h);
        // Rank 10 is drawn as two digit frames, 1 and 0, shifted apart; ranks 1 to 9 use frame
        // index + 1.
        if (index == 9) {
          RectF first = new RectF(numberBox);
          first.offset(-13.0f, 0.0f);
          image(canvas, bitmap(rankNumber, 1), first);
          RectF second = new RectF(numberBox);
          second.offset(6.0f, 0.0f);
          image(canvas, bitmap(rankNumber, 0), second);
        } else {
          image(canvas, bitmap(rankNumber, index + 1), numberBox);
        }

        int rebirthLevel = Math.max(0, entry.value / MAX_LEVEL);
        List<Integer> frames = rebirthIcons.get(rebirthLevel);
        if (frames != null && !frames.isEmpty()) {
          // Advances one frame every 100 ms and wraps around the list.
          int frame = frames.get((int) ((SystemClock.uptimeMillis() / 100L) % frames.size()));
          image(canvas, sprites.bitmap(frame), new RectF(rebirth.x + dx, rebirth.y + dy,
              rebirth.x + dx + rebirth.w, rebirth.y + dy + rebirth.h));
        }
        // Unknown factions ask for frame -1 and unknown sorts for frame 0; image draws nothing
        // when the bitmap is null.
        image(canvas, sprites.bitmap(factions.getOrDefault(entry.faction, -1)),
            new RectF(faction.x + dx, faction.y + dy, faction.x + dx + faction.w,
                faction.y + dy + faction.h));
        image(canvas, sprites.bitmap(sortIcons.getOrDefault(entry.sort, 0)),
            new RectF(sort.x + dx, sort.y + dy, sort.x + dx + sort.w, sort.y + dy + sort.h));
        label(canvas, entry.name, name.x + dx, name.y + dy, name.w, name.color,
            name.font, name.halign);
        label(canvas, value(entry), value.x + dx, value.y + dy, value.w, value.color,
            value.font, value.halign);
      }
      // Three messages drawn only with no entries; waiting takes priority over ready.
      if (entries.isEmpty()) {
        label(canvas,
            waiting ? activity.getString(R.string.ui_dang_tai_bang_xep_hang)
                : ready ? activity.getString(R.string.ui_chua_co_du_lieu_bang_xep_hang)
                : activity.getString(R.string.ui_bang_xep_hang_chua_san_sang),
            128.0f + 50.0f, 170.0f + 5.0f, 440.0f, 0xffdddddd, 14.0f, 1);
      }
      canvas.restore();
      // Keeps redrawing every 100 ms while open so rebirth animations run; it stops once close
      // clears dialog.
      if (dialog != null) {
        postInvalidateDelayed(100L);
      }
    }

    private boolean inList(float x, float y) {
      Control list = controls.get("IndexList");
      return x >= list.x && x < list.x + list.w && y >= list.y && y < list.y + list.h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Maps screen pixels back into Main's layout units.
      float x = (event.getX() - left) / scale;
      float y = (event.getY() - top) / scale;
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        downX = x;
        downY = y;
        dragging = false;
        // The close button is the only control that takes a press.
        pressed = ui.hit(controls.get("BtnClose"), x, y) ? controls.get("BtnClose") : null;
        if (pressed != null) {
          pressed.pressed = true;
        }
        invalidate();
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        // Scrolls only for gestures that began inside the list and moved more than half a row;
        // with rows 17 units high, a 40-unit upward drag scrolls 2 rows. Resetting downY carries
        // the remainder into later moves, and scroll is clamped to 0..size - pageSize.
        if (inList(downX, downY) && Math.abs(y - downY) > rowHeight() / 2) {
          int delta = (int) ((downY - y) / rowHeight());
          if (delta != 0) {
            scroll = Math.max(0,
                Math.min(Math.max(0, indexes.size() - pageSize()), scroll + delta));
            downY = y;
            dragging = true;
            invalidate();
          }
        }
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        if (pressed != null) {
          pressed.pressed = false;
        }
        pressed = null;
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        if (pressed != null) {
          // The close fires only if the finger is released still over the button.
          boolean fire = ui.hit(pressed, x, y);
          pressed.pressed = false;
          pressed = null;
          if (fire) {
            close();
          }
        } else if (!dragging && inList(x, y)) {
          int index = scroll + (int) ((y - controls.get("IndexList").y) / rowHeight());
          if (index >= 0 && index < indexes.size() && indexes.get(index).id > 0
              && index != selected) {
            selected = index;
            // Clearing entries and revision stops the old category's rows from showing; the
            // request is not forced, so it is throttled.
            entries.clear();
            revision = -1;
            request(false);
            invalidate();
          }
        }
      }
      return true;
    }
  }

  private static final class Index {
    final String name;
    final int id;
    final boolean node;
    final String unit;

    Index(Control control) {
      // A missing ID becomes -1, which leaves the row unselectable.
      id = control.number("ID", -1);
      node = control.number("Node", 0) != 0;
      name = control.value("Name", "");
      unit = control.value("Unit", "");
    }
  }

  private static final class Entry {
    final String name;
    final int value;
    final int sub;
    final int faction;
    final int sort;

    /**
     * Expects the six fields checked in update; a non-numeric number field throws
     * NumberFormatException.
     */
    Entry(String[] row) {
      name = row[1];
      value = Integer.parseInt(row[2]);
      sub = Integer.parseInt(row[3]);
      faction = Integer.parseInt(row[4]);
      sort = Integer.parseInt(row[5]);
    }
  }
}
