/*
 * Offers a choice among up to six reward buttons, showing those whose bit is set in a mask read
 * from PreviewActivity.daTauRewardState. poll reads a serial and a mask, dismisses the window when
 * the mask is zero, and otherwise spaces the visible buttons in equal slots across the width and
 * shows the window. activate sends the chosen bit index with the serial. When the choice is
 * accepted, it records that serial as submitted, so later polls do not reopen the window for it.
 * draw paints the frame, then each visible button's image and its caption from NAMES, which shares
 * indexes with KEYS.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;

/** Reward choice window shown after a Da Tau challenge. */
final class PcDaTauReward extends PcServiceWindow {
    private static final String[] KEYS = {
            "ExpBtn", "RandomBtn", "MoneyBtn", "CoHoiHuyBoBtn", "KhoanThachBtn", "VatPhamBtn"
    };
    private static final String[] NAMES = {
            "Kinh nghiệm", "Ngẫu nhiên", "Tiền vạn", "Cơ hội", "Thuốc Lag", "Dược phẩm"
    };
    /**
     * serial and mask come from the last poll that laid out the buttons, and submitted holds the
     * last serial whose choice was accepted.
     */
    private int serial;
    private int mask;
    private int submitted;

    PcDaTauReward(PreviewActivity activity) throws IOException {
        super(activity, "UiDaTau");
        bind(PcUi.Kind.BUTTON, KEYS);
        for (String key : KEYS) {
            PcUi.Control control = controls.get(key);
            control.visible = false;
            // Every button gets a fixed 58x60 size at y 29. Its x is set on each poll.
            control.w = 58;
            control.h = 60;
            control.y = 29;
        }
    }

    void poll() {
        int[] state = PreviewActivity.daTauRewardState();
        if (state == null || state.length < 2) return;
        if (state[1] == 0) {
            dismiss();
            mask = submitted = 0;
            return;
        }
        // Skips work when this serial was already answered, or when the open window already shows
        // the same serial and mask.
        if (submitted == state[0] || opened() && serial == state[0] && mask == state[1]) return;
        serial = state[0];
        mask = state[1];
        int count = Integer.bitCount(mask & 63);
        int ordinal = 0;
        for (int index = 0; index < KEYS.length; index++) {
            PcUi.Control control = controls.get(KEYS[index]);
            control.visible = (mask & 1 << index) != 0;
            control.enabled = true;
            if (!control.visible) continue;
            ordinal++;
            // Each visible button is centered in one of count equal slots. Example: width 420 and
            // mask 5 (bits 0 and 2) give count 2 and slot centers 105 and 315, so x is 76 and 286.
            control.x = (ordinal - .5F) * width / Math.max(1, count) - control.w / 2F;
        }
        show();
    }

    @Override float panelScale(int viewWidth, int viewHeight) {
        // Also caps the scale so a 700 by 400 area fits inside the view.
        return Math.min(super.panelScale(viewWidth, viewHeight),
                Math.min(viewWidth / 700F, viewHeight / 400F));
    }

    @Override void draw(Canvas canvas) {
        paint.setColor(0xD92A2A23);
        canvas.drawRoundRect(1, 1, width - 1, height - 1, 5, 5, paint);
        outline(canvas, new android.graphics.RectF(1, 1, width - 1, height - 1), 0xFFB4A77D);
        outline(canvas, new android.graphics.RectF(5, 5, width - 5, height - 5), 0xFF625D48);
        for (int index = 0; index < KEYS.length; index++) {
            PcUi.Control control = controls.get(KEYS[index]);
            if (!control.visible) continue;
            paint.setColor(0x99110F09);
            canvas.drawRect(control.x, control.y, control.x + control.w, control.y + control.h, paint);
            outline(canvas, new android.graphics.RectF(control.x, control.y,
                    control.x + control.w, control.y + control.h), 0xFFA89A71);
            // Uses the control's Image file, with its Down frame while pressed and its Up frame
            // otherwise (defaults 1 and 0).
            Bitmap image = sprites.bitmapFile(control.value("Image", ""),
                    control.pressed ? control.number("Down", 1) : control.number("Up", 0));
            if (image != null) ui.icon(canvas, image, new android.graphics.RectF(control.x + 4,
                    control.y + 4, control.x + control.w - 4, control.y + control.h - 4));
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTextSize(13);
            paint.setColor(0xFFFFE4A3);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setShadowLayer(1, 0, 1, Color.BLACK);
            // The baseline sits 6 below the box minus ascent, so the caption's top falls just
            // under the button. Alignment returns to LEFT because other drawing shares the paint.
            canvas.drawText(NAMES[index], control.x + control.w / 2F, control.y + control.h + 6
                    - paint.getFontMetrics().ascent, paint);
            paint.clearShadowLayer();
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override void activate(String key) {
        // Ignored until ready and once the current serial is submitted. The key must match a
        // button whose bit is set in the mask.
        if (!ready() || submitted == serial) return;
        for (int index = 0; index < KEYS.length; index++) {
            if (KEYS[index].equals(key) && (mask & 1 << index) != 0) {
                boolean accepted = PreviewActivity.chooseDaTauReward(serial, index);
                // sent gets the result either way. A rejected choice leaves the window open for
                // another try.
                sent(accepted);
                if (accepted) {
                    submitted = serial;
                    dismiss();
                }
                return;
            }
        }
    }

    /**
     * Cancel does nothing here. Within this class, the window is dismissed by poll when the mask
     * is zero or by an accepted choice.
     */
    @Override void cancel() {}
}
