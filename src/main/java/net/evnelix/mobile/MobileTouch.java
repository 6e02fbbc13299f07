/*
 * Resolves a touch point to a button control, first by an exact hit and then by a search for the
 * nearest centre within a slop-widened box. Only shown, non-dummy controls of the BUTTON kind take
 * part, and only active ones are returned.
 */
package net.evnelix.mobile;

final class MobileTouch {
    // An exact hit wins; otherwise the nearest active button whose box, widened to the slop size, contains the point
    static PcUi.Control button(Iterable<PcUi.Control> controls, float x, float y, float slop) {
        for (PcUi.Control control : controls) {
            if (control.kind != PcUi.Kind.BUTTON || !control.shown() || control.dummy) {
                continue;
            }
            if (x >= control.x && x < control.x + control.w && y >= control.y && y < control.y + control.h) {
                // Controls are checked in iteration order and the first hit wins; a hit on an
                // inactive button returns null instead of falling through, so it blocks nearby
                // buttons.
                return control.active() ? control : null;
            }
        }
        PcUi.Control best = null;
        float bestDistance = Float.MAX_VALUE;
        for (PcUi.Control control : controls) {
            if (control.kind != PcUi.Kind.BUTTON || !control.shown() || !control.active() || control.dummy
                    || control.w <= 0f || control.h <= 0f) {
                continue;
            }
            // Boxes grow only up to the slop size, half on each side: a 20-wide button with slop
            // 48 extends 14 each way, and a button wider than slop is not widened.
            float extendX = Math.max(0f, (slop - control.w) / 2f);
            float extendY = Math.max(0f, (slop - control.h) / 2f);
            if (x < control.x - extendX || x >= control.x + control.w + extendX
                    || y < control.y - extendY || y >= control.y + control.h + extendY) {
                continue;
            }
            float dx = x - (control.x + control.w / 2f);
            float dy = y - (control.y + control.h / 2f);
            // Squared distance to the centre is enough for comparing; on a tie the earlier control
            // stays.
            float distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = control;
            }
        }
        return best;
    }
}
