/*
 * Shows one animated character sprite picked by element and gender, drawing the current frame
 * through a matrix that fits the character into the view. Frames come from the native frame call,
 * are wrapped as ARGB bitmaps and kept in an LRU cache keyed by sprite and frame. select loads the
 * base frame to measure the visible body, then fitModel and play start the animation, while
 * setChosen switches grayscale and replays an action. A posted runnable advances one frame every
 * 50 ms while the view is attached and a frame is showing.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;

final class CreationPortrait extends ImageView {
    private static final int FRAME_DELAY_MS = 50;
    // Sprite ids indexed by element, gender and action.
    private static final int[][][] IDS = {
            {{-656346804, -714590653, -774877382}, {538694394, 1015245809, 956997864}},
            {{1103579075, 1112448186, 1597429169}, {-1451644329, -1511922866, -1503053755}},
            {{1489853134, 1437897669, 1446783164}, {-1604300248, -1125127377, -1185472474}},
            {{857205356, 262087523, 134707290}, {-1706364688, -1758328329, -1816506642}},
            {{-100189515, -158370900, -210335581}, {-575012610, -568174091, -626417940}}
    };

    // Returns width, height, x, y and frame count followed by the ARGB pixels.
    private native static int[] frame(String root, int sprite, int frame);

    /**
     * The budget is counted in bitmap bytes through sizeOf, so 12 MiB holds about 3.1 million ARGB
     * pixels across all cached frames.
     */
    private final LruCache<String, SpriteFrame> frames = new LruCache<String, SpriteFrame>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, SpriteFrame frame) {
            return frame.bitmap.getAllocationByteCount();
        }
    };
    private final String root;
    private final Matrix transform = new Matrix();
    private final Paint spritePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Each tick shows the next frame and reposts itself; schedule ends the loop once no frame
     * could be loaded.
     */
    private final Runnable animate = new Runnable() {
        @Override
        public void run() {
            nextFrame();
            schedule();
        }
    };
    /**
     * Stays -1 until select runs, and setChosen checks it so nothing is loaded before a character
     * is picked.
     */
    private int element = -1;
    private int gender;
    /**
     * Action being played: 1 runs once and then falls back to 0, while 0 and 2 loop.
     */
    private int state;
    private int index;
    private Rect body;
    private SpriteFrame current;

    CreationPortrait(PreviewActivity context) {
        super(context);
        root = new File(context.getExternalFilesDir(null), "pc-data").getAbsolutePath();
    }

    /**
     * Unchosen portraits draw through a zero-saturation filter, which is grayscale. A chosen
     * portrait replays action 1 on every call, while an unchosen one starts action 2 only when the
     * selection actually changed.
     */
    void setChosen(boolean chosen) {
        boolean changed = isSelected() != chosen;
        setSelected(chosen);
        setAlpha(1f);
        setBackground(null);
        ColorMatrix colors = new ColorMatrix();
        colors.setSaturation(0);
        spritePaint.setColorFilter(chosen ? null : new ColorMatrixColorFilter(colors));
        if (element >= 0 && (changed || chosen)) {
            play(chosen ? 1 : 2);
        }
        invalidate();
    }

    /**
     * Looks up the frame under the key "sprite:frame" before asking native code, so each frame is
     * decoded once while it stays cached; it reads the current element and gender, so select must
     * have set them.
     */
    private SpriteFrame load(int action, int frame) {
        int sprite = IDS[element][gender][action];
        String key = sprite + ":" + frame;
        SpriteFrame cached = frames.get(key);
        if (cached != null) {
            return cached;
        }
        int[] data = frame(root, sprite, frame);
        // Rejects data whose size disagrees with its five-int header; a 2x3 frame must arrive as 5
        // + 6 = 11 ints, and at least one pixel is required.
        if (data == null || data.length < 6 || data[0] <= 0 || data[1] <= 0
                || data.length != 5 + data[0] * data[1]) {
            return null;
        }
        SpriteFrame loaded = new SpriteFrame(data);
        frames.put(key, loaded);
        return loaded;
    }

    /**
     * Reselecting the same pair returns early so the running animation is not restarted.
     */
    void select(int element, int gender) {
        if (this.element == element && this.gender == gender) {
            return;
        }
        removeCallbacks(animate);
        this.element = element;
        this.gender = gender;
        // Drops the previous character's frames so the cache budget goes to the new one.
        frames.evictAll();
        body = null;
        // The body box is measured once on frame 0 of action 0 and reused for every action, so the
        // fit stays the same between frames.
        SpriteFrame base = load(0, 0);
        if (base != null) {
            body = visibleBounds(base.bitmap);
            // Shifts the box from bitmap pixels into sprite coordinates, the same space onDraw
            // uses when it places each frame at its x, y.
            body.offset(base.x, base.y);
        }
        fitModel();
        play(isSelected() ? 1 : 2);
    }

    private void play(int animation) {
        removeCallbacks(animate);
        state = animation;
        index = 0;
        nextFrame();
        schedule();
    }

    /**
     * When action 1 has no frame it falls back to frame 0 of action 0; when nothing loads, current
     * becomes null, which also makes schedule stop posting.
     */
    private void nextFrame() {
        SpriteFrame frame = load(state, index);
        if (frame == null) {
            if (state == 1) {
                state = 0;
                index = 0;
                frame = load(0, 0);
            }
            if (frame == null) {
                current = null;
                invalidate();
                return;
            }
        }
        current = frame;
        invalidate();
        // After the last frame action 1 hands over to action 0, while 0 and 2 wrap to their first
        // frame; with count 8, indexes 0 to 7 are shown and then index returns to 0.
        if (++index >= frame.count) {
            index = 0;
            if (state == 1) {
                state = 0;
            }
        }
    }

    /**
     * Counts, per row and column, pixels with alpha above 96 and R+G+B above 60, then trims each
     * edge while the pixels removed from that edge stay within 1% of the total; with no such
     * pixels the whole bitmap is returned.
     */
    private static Rect visibleBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] rows = new int[height];
        int[] columns = new int[width];
        int visible = 0;
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                if (pixel >>> 24 > 96
                        && ((pixel >> 16) & 255) + ((pixel >> 8) & 255) + (pixel & 255) > 60) {
                    rows[y]++;
                    columns[x]++;
                    visible++;
                }
            }
        }
        if (visible == 0) {
            return new Rect(0, 0, width, height);
        }
        // Trim up to 1% of the visible pixels from each edge.
        int margin = visible / 100;
        int left = 0;
        int right = width - 1;
        int top = 0;
        int bottom = height - 1;
        // Each edge has its own budget: 1000 visible pixels give a margin of 10, so left columns
        // holding 3, 4 and 5 pixels lose the first two (7), since the third would reach 12.
        for (int trimmed = 0; left < right && trimmed + columns[left] <= margin;) {
            trimmed += columns[left++];
        }
        for (int trimmed = 0; right > left && trimmed + columns[right] <= margin;) {
            trimmed += columns[right--];
        }
        for (int trimmed = 0; top < bottom && trimmed + rows[top] <= margin;) {
            trimmed += rows[top++];
        }
        for (int trimmed = 0; bottom > top && trimmed + rows[bottom] <= margin;) {
            trimmed += rows[bottom--];
        }
        return new Rect(left, top, right + 1, bottom + 1);
    }

    private void fitModel() {
        // Skipped before layout; onSizeChanged calls it again once the view has a size.
        if (body == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Scales uniformly so the body fits 94% of the width and 68% of the height; a 500x800 view
        // and a 100x200 body give min(4.7, 2.72) = 2.72.
        float scale = Math.min(getWidth() * .94f / body.width(), getHeight() * .68f / body.height());
        transform.setScale(scale, scale);
        // Centers the body horizontally and puts its bottom edge at 82% of the view height.
        transform.postTranslate(getWidth() * .5f - body.exactCenterX() * scale, getHeight() * .82f - body.bottom * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (current == null || body == null) {
            return;
        }
        canvas.save();
        canvas.concat(transform);
        // Each bitmap is placed at its own sprite offset, so frames with different x, y line up
        // under the shared transform.
        canvas.drawBitmap(current.bitmap, null, new RectF(current.x, current.y,
                current.x + current.bitmap.getWidth(), current.y + current.bitmap.getHeight()), spritePaint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitModel();
    }

    private void schedule() {
        removeCallbacks(animate);
        // Nothing is posted while detached or without a frame, so onAttachedToWindow restarts the
        // loop, and select or setChosen restart it after a failed load.
        if (isAttachedToWindow() && current != null) {
            postDelayed(animate, FRAME_DELAY_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops frame posting so a detached view keeps no pending callback.
        removeCallbacks(animate);
        super.onDetachedFromWindow();
    }

    private static final class SpriteFrame {
        final Bitmap bitmap;
        final int x;
        final int y;
        final int count;

        SpriteFrame(int[] data) {
            // Pixels are read from offset 5 with a stride equal to the width, skipping the header
            // of width, height, x, y and frame count.
            bitmap = Bitmap.createBitmap(data, 5, data[0], data[0], data[1], Bitmap.Config.ARGB_8888);
            x = data[2];
            y = data[3];
            count = data[4];
        }
    }
}
