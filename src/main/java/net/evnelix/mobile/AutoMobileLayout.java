/*
 * Holds the fixed coordinates of the mobile Auto panel and three helpers built on them. maxScroll
 * gives how far each page may scroll. box turns a slot row and index into an absolute rectangle
 * relative to the Page control, letting an ini section override the defaults. apply forces Main to
 * the width the frame is drawn at.
 */
package net.evnelix.mobile;

import android.graphics.RectF;

import java.util.Map;

/**
 * Mobile layout of the Auto panel, in the panel's logical units (the panel is scaled to fit 300
 * units of height). The sidebar runs from x 8 to PAGE_X - 8, and the page area from PAGE_X to
 * PAGE_X + PAGE_W, with its scroll bar just right of it. These values must agree with
 * UiAutoPlayMobile.ini, whose Main is WIDTH wide and whose Page sits at 150,98.
 */
final class AutoMobileLayout {
    static final float WIDTH = 560f;
    static final float HEADER_Y = 48f;
    static final float PAGE_X = 140f;
    static final float PAGE_Y = 96f;
    static final float PAGE_W = 396f;
    static final float TITLE_X = 20f;
    static final float TITLE_Y = 36f;
    static final float TITLE_SIZE = 20f;
    static final float PAGE_TITLE_X = 150f;
    static final float PAGE_TITLE_Y = 78f;
    static final float PAGE_TITLE_SIZE = 17f;
    /**
     * The content bottom of a 300-unit panel, the shortest the panel gets (300 - 76).
     */
    static final float CONTENT_BOTTOM = 224f;
    /**
     * Per page 0..9: how far the page's lowest control or slot row (plus an 8 unit margin) lies
     * below CONTENT_BOTTOM. Page 0, for example, ends with SortEquipmentCK at Page.Top 98 + 352,
     * so 98 + 352 + 8 - 224 = 234. Pages 4 and 8 have nothing to scroll.
     */
    private static final float[] SCROLL = {234f, 214f, 216f, 233f, 0f, 203f, 72f, 146f, 0f, 245f};

    private AutoMobileLayout() {
    }

    /**
     * Any page outside 0..9 gets 0, meaning no scrolling.
     */
    static float maxScroll(int page) {
        return page >= 0 && page < SCROLL.length ? SCROLL[page] : 0f;
    }

    /**
     * Rectangle of slot index of a slot row. x and y place the first slot relative to Page, and
     * each further slot moves by stepX and stepY. A section named after the row, if the ini has
     * one, replaces the defaults with its Left, Top, Width and Height.
     */
    static RectF box(Map<String, PcUi.Control> controls, String name, int index,
                     float x, float y, float w, float h, float stepX, float stepY) {
        PcUi.Control row = controls.get(name);
        if (row != null) {
            // Defaults are cast to int before lookup, so a fractional default such as 12.5 is
            // passed as 12.
            x = row.number("Left", (int) x);
            y = row.number("Top", (int) y);
            w = row.number("Width", (int) w);
            h = row.number("Height", (int) h);
        }
        // "Page" must be present in controls; it is dereferenced without a check.
        PcUi.Control page = controls.get("Page");
        // For example, with page.x 150, x 10, index 2 and stepX 40, left is 150 + 10 + 80 = 240.
        float left = page.x + x + index * stepX;
        float top = page.y + y + index * stepY;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * The frame is drawn WIDTH wide and the panel is centred and scaled by Main's width, so Main
     * is held to WIDTH.
     */
    static void apply(Map<String, PcUi.Control> controls) {
        // "Main" must be present in controls, or this throws.
        controls.get("Main").w = WIDTH;
    }
}
