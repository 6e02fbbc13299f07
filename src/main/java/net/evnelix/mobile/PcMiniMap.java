/*
 * Draws a minimap panel over the game view from small and big ini layouts, showing the map image,
 * labelled map points, actor dots and a flag marker around the owner's position. update receives
 * HUD values each tick; when the map id changes, it starts a decode on a shared background thread
 * and publishes the result on the UI thread only if the generation counter still matches. draw
 * works out the panel offset and the view window in map pixels and caches them for touch and
 * placeFlag, so touches are read against the most recent frame. World coordinates become map
 * pixels by subtracting the payload origin, then dividing x by 16 and y by 32.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import net.evnelix.mobile.preview.R;

final class PcMiniMap {
    /**
     * Static single-thread executor shared by every instance, so map loads run one at a time, in
     * submission order.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final PreviewActivity activity;
    private final PcSprites sprites;
    private final Runnable invalidate;
    private final Runnable toggleQuest;
    private final BooleanSupplier questVisible;
    private final PcUiRenderer ui;
    /**
     * The two layouts are read once; controls points at whichever one is active and is switched
     * only by setExpanded.
     */
    private final Map<String, PcUi.Control> small;
    private final Map<String, PcUi.Control> big;
    private Map<String, PcUi.Control> controls;
    private final Paint paint = new Paint();
    /**
     * Actor colours indexed by actor kind 0 to 4, filled in the order Self, Teammate, Player,
     * FightNpc, NormalNpc.
     */
    private final int[] colors = new int[5];
    private final int mapPointColor;
    private final int mapPointBorderColor;
    private final int mapPointFont;
    private Bitmap image;
    private List<MapPoint> mapPoints = Collections.emptyList();
    private int originX;
    private int originY;
    /**
     * Decode sample size; drawing multiplies the bitmap size by it, so a downsampled image still
     * spans the full map-pixel extent.
     */
    private int imageSample = 1;
    /**
     * Layout used by draw: element 0 is a map id, followed by triples of x, y and kind.
     */
    private int[] actors;
    private String name = "";
    private boolean loading;
    private int map = -1;
    private int ownerX;
    private int ownerY;
    /**
     * Panel offset and view window, both written by draw and later read by touch and placeFlag.
     */
    private float left;
    private float top;
    private float viewLeft;
    private float viewTop;
    /**
     * User pan in map pixels, added to the owner-centred view and reset by draw once returnAt has
     * passed.
     */
    private float panX;
    private float panY;
    private boolean expanded;
    private boolean dragging;
    private boolean flagMode;
    private boolean flagged;
    private boolean capturing;
    /**
     * Set after a tap outside the expanded panel, so the rest of that gesture is swallowed.
     */
    private boolean dismissing;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private long returnAt;
    private String pressed;
    /**
     * Incremented by stop and by each new load; a loader result whose captured value differs is
     * thrown away.
     */
    private int generation;
    /**
     * Flag position in map pixels relative to the origin, not in world units.
     */
    private float flagX;
    private float flagY;

    /**
     * Any failure reading the three assets propagates as IOException; if the colour file has no
     * Map section, every colour uses its default and the font is 12.
     */
    PcMiniMap(PreviewActivity activity, PcSprites sprites, Runnable invalidate, Runnable toggleQuest,
            BooleanSupplier questVisible) throws IOException {
        this.activity = activity;
        this.sprites = sprites;
        this.invalidate = invalidate;
        this.toggleQuest = toggleQuest;
        this.questVisible = questVisible;
        ui = new PcUiRenderer(sprites);
        small = read("UiMiniMapSmall.ini");
        big = read("UiMiniMapBig.ini");
        controls = small;
        PcUi.Control color = read("minimap-colors.ini").get("Map");
        String[] keys = {"SelfColor", "TeammateColor", "PlayerColor", "FightNpcColor", "NormalNpcColor"};
        for (int i = 0; i < colors.length; i++) {
            colors[i] = PcUi.rgb(color == null ? "" : color.value(keys[i], "255,255,255"), 0xFFFFFFFF);
        }
        mapPointColor = PcUi.rgb(color == null ? "" : color.value("MapPointColor", "255,255,0"), 0xFFFFFF00);
        mapPointBorderColor = PcUi.rgb(color == null ? "" : color.value("MapPointBorderColor", "0,0,0"), 0xFF000000);
        // Point-label font size is clamped to the range 8 to 24.
        mapPointFont = Math.max(8, Math.min(24, color == null ? 12 : color.number("MapPointFont", 12)));
        // Controls whose names start or end with "Btn" become buttons and all others images; only
        // four named buttons are enabled.
        for (Map<String, PcUi.Control> layout : Arrays.asList(small, big)) {
            for (PcUi.Control item : layout.values()) {
                item.kind = item.name.endsWith("Btn") || item.name.startsWith("Btn")
                        ? PcUi.Kind.BUTTON : PcUi.Kind.IMAGE;
                if (item.kind == PcUi.Kind.BUTTON) {
                    item.enabled = item.name.equals("SwitchBtn") || item.name.equals("BtnFlag")
                            || item.name.equals("WorldMapBtn") || item.name.equals("BtnNotiQuest");
                }
            }
        }
        // Filtering is off, so the upsampled bitmap is scaled with nearest-neighbour pixels.
        paint.setFilterBitmap(false);
    }

    /**
     * The asset is decoded as UTF-8, and try-with-resources closes the reader even when parsing
     * throws.
     */
    private Map<String, PcUi.Control> read(String assetName) throws IOException {
        try (Reader reader = new InputStreamReader(activity.getAssets().open(assetName), StandardCharsets.UTF_8)) {
            return PcUi.read(reader, "");
        }
    }

    private static final class MapPoint {
        final int x;
        final int y;
        final String name;

        MapPoint(int x, int y, String name) {
            this.x = x;
            this.y = y;
            this.name = name;
        }
    }

    /**
     * Bumping generation discards any load still in flight, and map = -1 forces the next update to
     * reload even the same map.
     */
    void stop() {
        generation++;
        map = -1;
        image = null;
        mapPoints = Collections.emptyList();
        capturing = false;
    }

    /**
     * hud[13] is the map id and hud[14]/hud[15] the owner's world position; actors are refreshed
     * on every call.
     */
    void update(int[] hud) {
        ownerX = hud[14];
        ownerY = hud[15];
        actors = PreviewActivity.miniMapActors();
        if (flagged && map == hud[13]) {
            // The flag is converted back to world units to test arrival: with originX 1000 and
            // flagX 10, worldFlagX is 1160, and an owner within 64 units cancels navigation.
            double worldFlagX = originX + flagX * 16d;
            double worldFlagY = originY + flagY * 32d;
            if (Math.hypot(ownerX - worldFlagX, ownerY - worldFlagY) <= 64d) {
                cancelFlagNavigation();
            }
        }
        // The same map keeps its loaded data, so nothing below runs.
        if (map == hud[13]) {
            return;
        }
        // A new map clears the image, points, pan and flag before the load starts, and shows the
        // numeric id as the name until then.
        map = hud[13];
        image = null;
        mapPoints = Collections.emptyList();
        name = Integer.toString(map);
        panX = panY = 0;
        flagged = false;
        loading = true;
        // mapId and requestGeneration are captured in locals because the fields may change before
        // the background task finishes.
        int mapId = map;
        int requestGeneration = ++generation;
        String dataPath = new File(activity.getExternalFilesDir(null), "pc-data").getAbsolutePath();
        loader.execute(() -> {
            Bitmap loaded = null;
            int originXTmp = 0;
            int originYTmp = 0;
            int sample = 1;
            String loadedName = Integer.toString(mapId);
            List<MapPoint> loadedPoints = new ArrayList<>();
            try {
                // Layout: origin x, origin y, name length, name, point count,
                // points (x, y, label length, label), then the encoded image.
                byte[] payload = PreviewActivity.miniMapData(dataPath, mapId);
                // A payload shorter than the 12-byte header leaves no image and keeps the numeric
                // name.
                if (payload != null && payload.length >= 12) {
                    ByteBuffer header = ByteBuffer.wrap(payload)
                            .order(ByteOrder.LITTLE_ENDIAN);
                    originXTmp = header.getInt();
                    originYTmp = header.getInt();
                    int nameLength = header.getInt();
                    if (nameLength < 0 || nameLength > payload.length - 12) {
                        throw new IOException("Minimap metadata");
                    }
                    loadedName = new String(payload, 12, nameLength, StandardCharsets.UTF_8);
                    int pointOffset = 12 + nameLength;
                    // nameLength + 16 <= length is the same as pointOffset + 4 <= length, so the
                    // count can only be read when all four bytes exist; counts above 50 are
                    // rejected.
                    int pointCount = nameLength + 16 <= payload.length
                            ? header.getInt(pointOffset) : -1;
                    if (pointCount < 0 || pointCount > 50) {
                        throw new IOException("Minimap point count");
                    }
                    int cursor = pointOffset + 4;
                    for (int index = 0; index < pointCount; index++) {
                        // Each point starts with a 12-byte header of x, y and label length.
                        if (cursor + 12 > payload.length) {
                            throw new IOException("Minimap point");
                        }
                        int pointX = header.getInt(cursor);
                        int pointY = header.getInt(cursor + 4);
                        int textLength = header.getInt(cursor + 8);
                        cursor += 12;
                        // The label must fit in the bytes that remain after its header.
                        if (textLength < 0 || textLength > payload.length - cursor) {
                            throw new IOException("Minimap point label");
                        }
                        loadedPoints.add(new MapPoint(pointX, pointY,
                                new String(payload, cursor, textLength,
                                        StandardCharsets.UTF_8)));
                        cursor += textLength;
                    }
                    // Every byte after the last label is treated as the encoded image; if none
                    // remain, the map has points but no image.
                    int imageOffset = cursor;
                    if (imageOffset < payload.length) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        // The first pass reads only the dimensions; they drive the sample-size
                        // loop.
                        BitmapFactory.decodeByteArray(payload, imageOffset,
                                payload.length - imageOffset, bounds);
                        // Downsample until the decoded image stays within 8M pixels.
                        while ((long) bounds.outWidth * bounds.outHeight
                                / sample / sample > 8L * 1024L * 1024L) sample *= 2;
                        bounds.inSampleSize = sample;
                        bounds.inJustDecodeBounds = false;
                        // RGB_565 uses two bytes per pixel and has no alpha.
                        bounds.inPreferredConfig = Bitmap.Config.RGB_565;
                        loaded = BitmapFactory.decodeByteArray(payload, imageOffset,
                                payload.length - imageOffset, bounds);
                    }
                }
            } catch (Exception failure) {
                // Values parsed before the failure, such as the origin, the name and earlier
                // points, are still published below, with no image.
                Log.e("JX_MINIMAP", "Map " + mapId, failure);
            }
            // Effectively final copies are required for capture by the UI-thread lambda.
            Bitmap result = loaded;
            int loadedOriginX = originXTmp;
            int loadedOriginY = originYTmp;
            int loadedSample = sample;
            String finalName = loadedName;
            activity.runOnUiThread(() -> {
                // A stale result is recycled at once to release its pixels, and none of its data
                // reaches the fields.
                if (requestGeneration != generation) {
                    if (result != null) {
                        result.recycle();
                    }
                    return;
                }
                // All fields are assigned on the UI thread, where draw also runs, so a frame never
                // mixes data from two maps.
                image = result;
                mapPoints = loadedPoints;
                originX = loadedOriginX;
                originY = loadedOriginY;
                imageSample = loadedSample;
                name = finalName;
                loading = false;
                Log.i("JX_MINIMAP", "map=" + mapId + " image="
                        + (result == null ? "absent" : result.getWidth() + "x" + result.getHeight())
                        + " origin=" + loadedOriginX + "," + loadedOriginY
                        + " points=" + loadedPoints.size());
                invalidate.run();
            });
        });
    }

    private PcUi.Control rect() {
        return controls.get("MapRect");
    }

    /**
     * Switching layout also resets pan and leaves flag mode, because the map rectangle changes
     * size.
     */
    private void setExpanded(boolean value) {
        expanded = value;
        controls = expanded ? big : small;
        panX = panY = 0;
        flagMode = false;
    }

    /**
     * sx and sy are panel-local; for example, area.x 10, viewLeft 200 and sx 60 give flagX 250 map
     * pixels.
     */
    private void placeFlag(float sx, float sy) {
        PcUi.Control area = rect();
        flagX = viewLeft + sx - area.x;
        flagY = viewTop + sy - area.y;
        flagged = true;
        flagMode = false;
        navigateToFlag();
    }

    /**
     * Map pixels are turned back into world units: flagX 250 with originX 1000 gives mapX 5000.
     */
    private void navigateToFlag() {
        int mapX = originX + Math.round(flagX * 16f);
        int mapY = originY + Math.round(flagY * 32f);
        if (!PreviewActivity.miniMapNavigate(map, mapX, mapY)) {
            Log.w("JX_MINIMAP", "Path request rejected: map=" + map
                    + " x=" + mapX + " y=" + mapY);
        }
    }

    /**
     * The cancel request is always sent; a redraw happens only if a flag or flag mode was visible.
     */
    void cancelFlagNavigation() {
        boolean changed = flagged || flagMode;
        flagMode = false;
        flagged = false;
        PreviewActivity.miniMapCancel();
        if (changed) {
            invalidate.run();
        }
    }

    /**
     * width is the screen width in layout units; the whole panel is drawn in panel-local
     * coordinates after the translate.
     */
    void draw(Canvas canvas, float width) {
        PcUi.Control background = controls.get("MiniMap");
        PcUi.Control mapArea = rect();
        if (background == null || mapArea == null) {
            return;
        }
        // The panel is placed against a 1024-wide layout, offset by the screen width passed in,
        // plus the panel's own Left from the ini.
        left = width - 1024f + background.number("Left", 0);
        top = background.number("Top", 0);
        // Pan snaps back three seconds after the last drag or release, but not while a finger is
        // down.
        if (SystemClock.uptimeMillis() > returnAt && !capturing) {
            panX = panY = 0;
        }
        // The owner is placed at the centre: an owner 1600 world units right of the origin is 100
        // map pixels, and with a 160-wide rect viewLeft becomes 20.
        float desiredX = (ownerX - originX) / 16.0f + panX;
        float desiredY = (ownerY - originY) / 32.0f + panY;
        viewLeft = Math.max(0, desiredX - mapArea.w / 2.0f);
        viewTop = Math.max(0, desiredY - mapArea.h / 2.0f);
        if (image != null) {
            // With an image, the window is also kept from running past its right and bottom edges,
            // using full-size dimensions.
            viewLeft = Math.min(viewLeft, Math.max(0, image.getWidth() * imageSample - mapArea.w));
            viewTop = Math.min(viewTop, Math.max(0, image.getHeight() * imageSample - mapArea.h));
        }
        canvas.save();
        canvas.translate(left, top);
        ui.image(canvas, background, 0, 0);
        canvas.save();
        // The clip keeps the map, points, actors and flag inside the map rectangle until the
        // matching restore.
        canvas.clipRect(mapArea.x, mapArea.y, mapArea.x + mapArea.w, mapArea.y + mapArea.h);
        paint.setColor(0xFF000000);
        canvas.drawRect(mapArea.x, mapArea.y, mapArea.x + mapArea.w, mapArea.y + mapArea.h, paint);
        if (image != null) {
            paint.setColor(0xFFFFFFFF);
            // The bitmap is stretched back by imageSample so that one unit equals one map pixel.
            canvas.drawBitmap(image, null, new RectF(
                    mapArea.x - viewLeft, mapArea.y - viewTop,
                    mapArea.x - viewLeft + image.getWidth() * imageSample,
                    mapArea.y - viewTop + image.getHeight() * imageSample), paint);
        } else {
            paint.setColor(0xFFCCCCCC);
            paint.setTextSize(11f);
            canvas.drawText(loading ? "Đang tải bản đồ…" : "Bản đồ không có ảnh",
                    mapArea.x + 4f, mapArea.y + 16f, paint);
        }
        for (MapPoint point : mapPoints) {
            float pointX = mapArea.x + (point.x - originX) / 16.0f - viewLeft;
            float pointY = mapArea.y + (point.y - originY) / 32.0f - viewTop;
            // Points outside the rect plus a margin are skipped; the extra 18 below allows for the
            // label drawn above the dot.
            if (pointX < mapArea.x - 4 || pointX > mapArea.x + mapArea.w + 4
                    || pointY < mapArea.y - 4 || pointY > mapArea.y + mapArea.h + 18) continue;
            paint.setColor(mapPointColor);
            canvas.drawCircle(pointX + 2, pointY + 2, 2.5f, paint);
            paint.setTextSize(mapPointFont);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setShadowLayer(2, 0, 1, mapPointBorderColor);
            canvas.drawText(point.name, pointX + 2, pointY - 4, paint);
            // The shadow and alignment are reset because the same Paint also draws the actors, the
            // flag and the placeholder text.
            paint.clearShadowLayer();
            paint.setTextAlign(Paint.Align.LEFT);
        }
        // Actors are drawn only when their map id matches the map currently shown.
        if (actors != null && actors.length > 0 && actors[0] == map) {
            for (int index = 1; index + 2 < actors.length; index += 3) {
                float pointX = mapArea.x + (actors[index] - originX) / 16.0f - viewLeft;
                float pointY = mapArea.y + (actors[index + 1] - originY) / 32.0f - viewTop;
                // Out-of-range kinds are clamped into the five-entry colour table.
                paint.setColor(colors[Math.max(0, Math.min(4, actors[index + 2]))]);
                canvas.drawRect(pointX - 1, pointY - 1, pointX + 2, pointY + 2, paint);
            }
        }
        if (flagged) {
            float pointX = mapArea.x + flagX - viewLeft;
            float pointY = mapArea.y + flagY - viewTop;
            paint.setColor(0xFF00FF00);
            // A green line joins the owner's position to the flag.
            canvas.drawLine(mapArea.x + (ownerX - originX) / 16.0f - viewLeft,
                    mapArea.y + (ownerY - originY) / 32.0f - viewTop, pointX, pointY, paint);
            PcUi.Control mark = controls.get("BtnFlag");
            Bitmap flag = null;
            try {
                // The frame is parsed as a long and then narrowed to int; unparsable text leaves
                // flag null, so the drawn fallback marker is used.
                flag = sprites.bitmap((int) Long.parseLong(mark.value("MobileFlagFrame", "0")));
            } catch (NumberFormatException ignored) {}
            if (flag != null) {
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(flag, pointX, pointY - mark.number("FlagOffset", 14), paint);
            } else {
                paint.setColor(0xFFFFFF00);
                canvas.drawLine(pointX, pointY, pointX, pointY - 12, paint);
                canvas.drawRect(pointX, pointY - 12, pointX + 7, pointY - 7, paint);
            }
        }
        // Only the clip is removed here; labels and buttons remain translated to the panel.
        canvas.restore();
        ui.text(canvas, controls.get("SceneName"), expanded ? "[" + map + "] " + name : name);
        // The position shown is the world position divided by 256 and 512: ownerX 51200 shows as
        // 200.
        ui.text(canvas, controls.get("ScenePos"), ownerX / 256 + "/" + ownerY / 512);
        ui.text(canvas, controls.get("ScenePosX"), Integer.toString(ownerX / 256));
        ui.text(canvas, controls.get("ScenePosY"), Integer.toString(ownerY / 512));
        for (PcUi.Control item : controls.values()) {
            if (item.kind == PcUi.Kind.BUTTON) {
                // Checked states are recomputed on every frame from flag mode and the quest
                // supplier.
                item.checked = (item.name.equals("BtnFlag") && flagMode)
                        || (item.name.equals("BtnNotiQuest") && questVisible.getAsBoolean());
                ui.button(canvas, item);
            }
        }
        canvas.restore();
    }

    /**
     * Half-open bounds test; a null control never matches.
     */
    private boolean inside(PcUi.Control item, float px, float py) {
        return item != null && px >= item.x && py >= item.y
                && px < item.x + item.w && py < item.y + item.h;
    }

    /**
     * Touches are scaled into layout units and offset by the panel position from the last draw;
     * returning true consumes the event.
     */
    boolean touch(MotionEvent event, float scale) {
        float px = event.getX() / scale - left;
        float py = event.getY() / scale - top;
        int action = event.getActionMasked();
        // After a dismissing tap, every event is swallowed until the finger lifts or the gesture
        // is cancelled.
        if (dismissing) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dismissing = false;
                capturing = false;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            PcUi.Control background = controls.get("MiniMap");
            // The gesture is captured only if it starts inside the panel background.
            capturing = px >= 0 && py >= 0 && px < background.w && py < background.h;
            if (!capturing) {
                // A tap outside the expanded map collapses it and consumes the rest of that
                // gesture.
                if (expanded) {
                    setExpanded(false);
                    dismissing = true;
                    capturing = true;
                    invalidate.run();
                    return true;
                }
                return false;
            }
            lastX = downX = px;
            lastY = downY = py;
            dragging = false;
            pressed = null;
            // The loop does not stop at the first hit, so where controls overlap, the later name
            // in this list wins.
            for (String name : new String[] {"SwitchBtn", "BtnFlag", "BtnNotiQuest",
                    "WorldMapBtn", "ScenePosX", "ScenePosY", "ScenePos"}) {
                if (inside(controls.get(name), px, py)) {
                    pressed = name;
                }
            }
            return true;
        }
        if (!capturing) {
            return false;
        }
        // Panning needs a press that began in the map rect and not on a control; moves under 4
        // units do not start a drag.
        if (action == MotionEvent.ACTION_MOVE && pressed == null && inside(rect(), downX, downY)) {
            if (Math.hypot(px - downX, py - downY) > 4) {
                dragging = true;
            }
            if (dragging) {
                // Pan is subtracted, so the map moves with the finger.
                panX -= px - lastX;
                panY -= py - lastY;
                returnAt = SystemClock.uptimeMillis() + 3000;
                invalidate.run();
            }
            lastX = px;
            lastY = py;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A release counts as a tap only without a drag and within 12 units of the press
            // point.
            if (!dragging && Math.hypot(px - downX, py - downY) < 12) {
                // A control acts only if the finger lifts on the same control it pressed.
                if (pressed != null && inside(controls.get(pressed), px, py)) {
                    if (pressed.equals("SwitchBtn")) {
                        setExpanded(!expanded);
                    } else if (pressed.equals("BtnFlag")) {
                        flagMode = !flagMode;
                    } else if (pressed.equals("BtnNotiQuest")) {
                        toggleQuest.run();
                    } else if (pressed.equals("WorldMapBtn")) {
                        activity.showWorldMap();
                    } else {
                        // Only the three ScenePos controls remain here, and they open the
                        // coordinate dialog.
                        coordinate();
                    }
                } else if (inside(rect(), px, py)) {
                    // Tapping the small map expands it; on the big map, or in flag mode, the tap
                    // places a flag.
                    if (expanded || flagMode) {
                        placeFlag(px, py);
                    } else {
                        setExpanded(true);
                    }
                }
            }
            // Every release ends capture and restarts the three-second pan return.
            capturing = false;
            returnAt = SystemClock.uptimeMillis() + 3000;
            invalidate.run();
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            capturing = false;
            returnAt = SystemClock.uptimeMillis() + 3000;
        }
        return true;
    }

    /**
     * The dialog is prefilled in the same units that ScenePos shows; it accepts slash, comma or
     * whitespace separators.
     */
    private void coordinate() {
        EditText entry = new EditText(activity);
        entry.setSingleLine();
        entry.setHint("X/Y");
        entry.setText(ownerX / 256 + "/" + ownerY / 512);
        KeyboardDialogs.builder(activity)
            .setTitle(R.string.ui_danh_dau_toa_do)
            .setView(entry)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.ui_danh_dau, (dialog, button) -> {
                    try {
                        String[] parts = entry.getText().toString().trim().split("[/,\\s]+");
                        // Input that is not exactly two integers, or is outside 0 to 0x1FFFE,
                        // closes the dialog without a flag.
                        if (parts.length != 2) {
                            return;
                        }
                        int mapX = Integer.parseInt(parts[0]);
                        int mapY = Integer.parseInt(parts[1]);
                        if (mapX < 0 || mapX > 0x1FFFE || mapY < 0 || mapY > 0x1FFFE) {
                            return;
                        }
                        // As written, mapX 200 with originX 1600 gives flagX 3200 - 100 = 3100.
                        flagX = mapX * 16 - originX / 16f;
                        flagY = mapY * 16 - originY / 32f;
                        flagged = true;
                        navigateToFlag();
                        invalidate.run();
                    } catch (NumberFormatException ignored) {
                    }
                }).show();
    }
}
