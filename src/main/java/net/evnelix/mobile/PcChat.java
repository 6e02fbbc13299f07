/*
 * Keeps a chat overlay for the preview screen. update() polls the activity's chat and friend
 * snapshots at most every 500 ms and rebuilds the channel table and message list. draw() filters
 * those messages by the current tab, wraps them into coloured rows and paints them in a scrollable
 * panel. touch() turns gestures into tab changes, scrolling, expand/collapse and the channel or
 * compose dialogs. Both draw() and touch() call geometry() first so painting and hit-testing use
 * the same rectangles, and draw() records maxScroll and the viewport width that later touches rely
 * on. Sending goes through the draft field, which compose() edits and send() clears on success.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import net.evnelix.mobile.preview.R;

final class PcChat {
    /**
     * LINE_H is the height of one text row, TAB_H the height of the tab strip at the panel bottom,
     * and TOGGLE the side of the square toggle and compose boxes, all in drawing units.
     */
    private static final float LINE_H = 17f, TAB_H = 36f, TOGGLE = 36f;
    private static final float PANEL_X = 0f, PANEL_TOP = 46f;
    private static final float PANEL_W = 250f, PANEL_PADDING_H = 250f;
    /**
     * Channel index 6 (SYSTEM) can appear in messages, but the send choosers scan only indices 0
     * to 5. The TAB_ values are tab indices, and tab 0 shows every message.
     */
    private static final int SYSTEM = 6, TAB_PRIVATE = 1, TAB_ROOM = 2,
            TAB_GUILD = 3, TAB_FACTION = 4, TAB_OTHER = 5;

    /**
     * One parsed chat entry; entries taken from the friend snapshot get channel -1 and privateChat
     * true.
     */
    private static final class Message { int serial, channel; boolean privateChat, outgoing, success; String name, text; }
    /**
     * One wrapped row of text ready to paint, with its colour.
     */
    private static final class Line { final String text; final int color; Line(String t, int c) { text = t; color = c; } }

    private final PreviewActivity activity;
    private final Runnable invalidate;
    /**
     * Indexed by channel 0 to 6 and filled from "C" snapshot lines: whether the channel is usable
     * now, its id and its cost. available is cleared on every poll that returns a snapshot.
     */
    private final boolean[] available = new boolean[7];
    private final int[] ids = new int[7], costs = new int[7];
    private final ArrayList<Message> messages = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF panel = new RectF(), toggle = new RectF(), composeBox = new RectF(), channelPicker = new RectF();
    /**
     * Whether the full panel is shown; read from preferences in the constructor and saved when the
     * toggle is tapped.
     */
    private boolean expanded;
    /**
     * scrollLines counts wrapped rows scrolled back from the newest and is capped by maxScroll,
     * which draw() computes and touch() reuses. headerPressed is -1 for none, 0 for the compose
     * box and 1 for the channel picker.
     */
    private int channel, tab, scrollLines, maxScroll, headerPressed = -1;
    private float headerDownX, headerDownY;
    /**
     * Drawing width used by geometry(); it stays 960 until the first draw() supplies the real
     * width.
     */
    private float viewportWidth = 960f;
    /**
     * Uptime in ms before which update() returns without polling.
     */
    private long nextPoll;
    /**
     * Unsent message text, kept between dialogs and shown inside the compose button.
     */
    private String draft = "";
    /**
     * A drag begins on ACTION_DOWN over the toggle or the panel's text area; moved records that it
     * travelled too far to count as a tap.
     */
    private boolean dragging, moved;
    private float lastY, downY;
    /**
     * The chooser or composer currently open, cleared by its dismiss listener so stop() only
     * closes a live dialog.
     */
    private AlertDialog dialog;

    PcChat(PreviewActivity activity, Runnable invalidate) {
        this.activity = activity;
        this.invalidate = invalidate;
        expanded = MobileUiPreferences.prefs(activity).getBoolean("chatExpanded", false);
    }

    /**
     * Resets gesture state without closing a dialog, unlike stop().
     */
    void cancelTouch() { dragging = false; headerPressed = -1; moved = false; }
    /**
     * Closes any open dialog and drops an active drag or header press.
     */
    void stop() {
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        dragging = false;
        headerPressed = -1;
    }

    /**
     * nextPoll is advanced before the snapshot check, so a null snapshot also waits a full
     * interval and leaves the previous lists in place.
     */
    void update() {
        long now = SystemClock.uptimeMillis();
        if (now < nextPoll) return;
        nextPoll = now + 500L;
        String[] snapshot = PreviewActivity.chatSnapshot();
        if (snapshot == null) return;
        Arrays.fill(available, false);
        messages.clear();
        for (String rawLine : snapshot) {
            // The limit of 7 keeps tabs inside the message text in the last field. "C" lines carry
            // index, id and cost; "M" lines carry serial, channel, outgoing flag, success flag,
            // name and text, where any flag other than "0" counts as true.
            String[] p = rawLine.split("\\t", 7);
            if (p.length < 2) continue;
            // A malformed number drops only the line being parsed; the loop goes on with the rest.
            try {
                if (p[0].equals("C") && p.length >= 4) {
                    int index = Integer.parseInt(p[1]);
                    // Channel indices outside 0 to 6 are skipped instead of throwing.
                    if (index >= 0 && index < available.length) {
                        available[index] = true;
                        ids[index] = Integer.parseInt(p[2]);
                        costs[index] = Integer.parseInt(p[3]);
                    }
                } else if (p[0].equals("M") && p.length >= 7) {
                    Message message = new Message();
                    message.serial = Integer.parseInt(p[1]);
                    message.channel = Integer.parseInt(p[2]);
                    message.outgoing = !p[3].equals("0");
                    message.success = !p[4].equals("0");
                    message.name = p[5];
                    message.text = p[6];
                    messages.add(message);
                }
            } catch (NumberFormatException ignored) { }
        }
        // Private messages come from the friend snapshot; they are merged
        // into the list so the Private tab can show them.
        String[] friendSnap = PreviewActivity.friendSnapshot();
        if (friendSnap != null) {
            // Starts at 1, so element 0 of the friend snapshot is never read as a message. Friend
            // lines have no channel field, hence the limit of 6.
            for (int i = 1; i < friendSnap.length; i++) {
                String[] p = friendSnap[i].split("\\t", 6);
                if (p.length < 6 || !p[0].equals("M")) continue;
                try {
                    Message message = new Message();
                    message.serial = Integer.parseInt(p[1]);
                    message.channel = -1;
                    message.privateChat = true;
                    message.outgoing = !p[2].equals("0");
                    message.success = !p[3].equals("0");
                    message.name = p[4];
                    message.text = p[5];
                    messages.add(message);
                } catch (NumberFormatException ignored) { }
            }
        }
        // Moves the send channel off SYSTEM, or off a channel that is no longer available, to the
        // lowest available index below 6. Example: channel 1 gone, 0 unavailable, 2 available
        // gives channel 2. If none is available the channel is left unchanged.
        if (!available[channel] || channel == SYSTEM)
            for (int index = 0; index < SYSTEM; index++) if (available[index]) { channel = index; break; }
    }

    /**
     * Short label for the send channel, looked up by its index in a string array.
     */
    String shortName() { return activity.getResources().getStringArray(R.array.chat_channel_short)[channel]; }
    private String name(int index) { return activity.getResources().getStringArray(R.array.chat_channels)[index]; }

    /**
     * Lists the available channels 0 to 5, appending the cost when it is positive; picking one
     * sets channel and redraws.
     */
    void chooseChannel() {
        update();
        ArrayList<Integer> allowed = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int index = 0; index < SYSTEM; index++)
            if (available[index]) {
                allowed.add(index);
                labels.add(name(index) + (costs[index] > 0 ? " · " + costs[index] : ""));
            }
        if (allowed.isEmpty()) {
            Toast.makeText(activity, R.string.chat_channels_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        // indexOf gives -1 when the current channel is not listed, so the first item is checked
        // instead.
        int checked = Math.max(0, allowed.indexOf(channel));
        dialog = KeyboardDialogs.builder(activity)
                .setTitle(R.string.chat_choose_channel)
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (d, which) -> {
                    channel = allowed.get(which);
                    d.dismiss();
                    invalidate.run();
                })
                .setNegativeButton(R.string.action_close, null)
                .create();
        // Clears the field once the chooser closes, so stop() does not dismiss a dialog that is
        // already gone.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
    }

    /** Modal channel chooser and message editor.  The IME Send action
     *  behaves like the dialog's Send button. */
    void compose() {
        // update() may return early inside its 500 ms window, and then the last polled channel
        // list is used.
        update();
        ArrayList<Integer> allowed = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int index = 0; index < SYSTEM; index++)
            if (available[index]) { allowed.add(index); labels.add(name(index)); }
        if (allowed.isEmpty()) {
            Toast.makeText(activity, R.string.chat_channels_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(Math.max(0, allowed.indexOf(channel)));
        layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText editor = new EditText(activity);
        editor.setSingleLine(true);
        editor.setHint(R.string.chat_message_hint);
        // Caps the editor at 80 characters.
        editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        editor.setText(draft);
        // Puts the cursor after the restored draft.
        editor.setSelection(editor.length());
        editor.setImeOptions(EditorInfo.IME_ACTION_SEND);
        layout.addView(editor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The Send button gets a null listener here and its real one in the show listener, so a
        // send that fails leaves the dialog open instead of closing it.
        AlertDialog local = KeyboardDialogs.builder(activity)
                .setTitle(R.string.chat_title)
                .setView(layout)
                .setPositiveButton(R.string.action_send, null)
                .setNegativeButton(R.string.action_close, (d, which) -> {
                    // Closing keeps whatever was typed as the draft for next time.
                    draft = editor.getText().toString();
                    invalidate.run();
                })
                .create();
        dialog = local;
        // Clears dialog only if it still points at this composer, so a newer dialog stored in the
        // field is not dropped.
        local.setOnDismissListener(d -> { if (dialog == local) dialog = null; });
        local.setOnShowListener(d -> {
            local.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                // The spinner position maps through allowed to the real channel index; allowed [0,
                // 2, 5] with position 1 gives channel 2.
                channel = allowed.get(spinner.getSelectedItemPosition());
                draft = editor.getText().toString();
                if (send()) local.dismiss();
            });
            editor.requestFocus();
            // Shows the keyboard when the dialog opens and resizes the window around it.
            local.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        });
        // The keyboard's Send key behaves like the Send button; other editor actions return false
        // and keep their default handling.
        editor.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEND) return false;
            channel = allowed.get(spinner.getSelectedItemPosition());
            draft = editor.getText().toString();
            if (send()) local.dismiss();
            return true;
        });
        local.show();
    }

    /**
     * Returns true only when the trimmed draft is non-empty and chatSend accepts it. A rejected
     * send shows a toast and keeps the draft; an empty one returns false with no message.
     */
    boolean send() {
        String text = draft.trim();
        if (text.isEmpty()) return false;
        if (!PreviewActivity.chatSend(channel, text)) {
            Toast.makeText(activity, R.string.chat_send_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
        draft = "";
        invalidate.run();
        return true;
    }

    /**
     * Sends a non-empty draft at once, otherwise opens the composer.
     */
    void sendOrCompose() {
        if (draft.trim().isEmpty()) compose();
        else send();
    }

    /**
     * Maps a channel index to its text colour, clamping first so -1 uses entry 0 and anything
     * above 6 uses entry 6.
     */
    private int color(int value) {
        value = Math.max(0, Math.min(6, value));
        return new int[] { 0xFFFFFFFF, 0xFF55C7FF, 0xFF92FF8F, 0xFFE7D3A5,
                0xFFA9FFE0, 0xFFFFF400, 0xFFFF5555 }[value];
    }
    /**
     * Tab 0, and any tab without a case, shows every message. The other tabs select private
     * entries or fixed channel numbers, with tab 5 gathering channels 0, 2, 4 and SYSTEM.
     */
    private boolean visible(Message message) {
        if (tab == TAB_PRIVATE) return message.privateChat;
        if (tab == TAB_ROOM) return !message.privateChat && message.channel == 1;
        if (tab == TAB_GUILD) return !message.privateChat && message.channel == 5;
        if (tab == TAB_FACTION) return !message.privateChat && message.channel == 3;
        if (tab == TAB_OTHER)
            return !message.privateChat && (message.channel == 0 || message.channel == 2
                    || message.channel == 4 || message.channel == SYSTEM);
        return true;
    }

    /**
     * Builds the visible rows from messages in list order, wrapping each to width. A failed entry
     * gets one prefix and a private entry another; an outgoing entry shows a fixed label and arrow
     * before the recipient's name.
     */
    private ArrayList<Line> lines(float width) {
        ArrayList<Line> result = new ArrayList<>();
        paint.setTypeface(android.graphics.Typeface.DEFAULT);
        paint.setTextSize(12f);
        for (Message message : messages) {
            if (!visible(message)) continue;
            String prefix = (message.success ? "" : "[Lỗi] ")
                    + (message.privateChat ? "[Mật] " : "");
            // An entry without a name gets no header, so only the prefixes and text are shown.
            String header = message.name == null || message.name.isEmpty() ? ""
                    : (message.outgoing ? "Bạn → " + message.name : message.name) + ": ";
            // All private entries share one colour; the others use color(channel).
            wrap(prefix + header + (message.text == null ? "" : message.text), width,
                    message.privateChat ? 0xFFFF8BEA : color(message.channel), result);
        }
        return result;
    }

    /**
     * Greedy word wrap: each row takes as many whole space-separated words as fit in width,
     * measured with the paint settings lines() set. For "ab cd" where only "ab" fits, end moves to
     * 2, measuring "ab cd" overflows and ends the row, then start skips the space to 3 and "cd"
     * starts the next row.
     */
    private void wrap(String text, float width, int foreground, ArrayList<Line> out) {
        text = text.trim();
        if (text.isEmpty()) return;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            while (end < text.length()) {
                // Finds the next space after end; with none left, the word runs to the end of the
                // text.
                int space = text.indexOf(' ', end + 1);
                if (space < 0) space = text.length();
                // An overflowing word ends the row only once the row already holds a word, which
                // is what end > start checks.
                if (paint.measureText(text, start, space) > width && end > start) break;
                end = space;
                if (space == text.length()) break;
            }
            // A first word wider than the row is split by characters: one is always taken, then
            // more while they fit, so the outer loop advances even when width is zero or negative.
            if (end == start) {
                end = start + 1;
                while (end < text.length()
                        && paint.measureText(text, start, end + 1) <= width) end++;
            }
            out.add(new Line(text.substring(start, end).trim(), foreground));
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') start++;
        }
    }

    /** Draws the channel label, the pending draft inside the compose button
     *  and, when expanded, the chat panel with its tabs and header. */
    void draw(Canvas canvas, PcUi.Control channelButton, PcUi.Control composeButton,
              float screenWidth, float screenHeight) {
        // Stored before geometry() so this frame's layout uses the current width.
        viewportWidth = screenWidth;
        geometry(composeButton, screenHeight);
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextSize(11f);
        paint.setColor(0xFFFFD94E);
        paint.setShadowLayer(1f, 0f, 1f, 0xFF000000);
        // Writes the channel's short label inside the channel button.
        if (channelButton != null)
            canvas.drawText(shortName(), channelButton.x + 1f, channelButton.y + 14f, paint);
        // Show the unsent draft, ellipsized, inside the compose button.
        paint.setTypeface(android.graphics.Typeface.DEFAULT);
        paint.setColor(0xFFFFFEA0);
        paint.setTextSize(13f);
        // The draft is ellipsized to the compose button width less 8 units of padding.
        if (channelButton != null && composeButton != null && !draft.isEmpty()) {
            String visibleDraft = TextUtils.ellipsize(draft, new TextPaint(paint),
                    Math.max(0f, composeButton.w - 8f), TextUtils.TruncateAt.END).toString();
            canvas.drawText(visibleDraft, composeButton.x + 3f, composeButton.y + 15f, paint);
        }
        // Collapsed, only the toggle is drawn; the shadow is cleared so later drawing with the
        // shared paint has none.
        if (!expanded) {
            drawToggle(canvas, false);
            paint.clearShadowLayer();
            return;
        }
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xC2141B18);
        canvas.drawRoundRect(panel, 4f, 4f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xFF7D8A56);
        canvas.drawRoundRect(panel, 4f, 4f, paint);
        paint.setStyle(Paint.Style.FILL);

        float left = panel.left + 9f, right = panel.right - 5f;
        // The text area lies between the header row (TAB_H + 4 below the panel top) and the tab
        // strip (TAB_H above the bottom).
        float top = panel.top + TAB_H + 4f, bottom = panel.bottom - TAB_H;
        ArrayList<Line> all = lines(right - left - 2f);
        // Example: a 200-unit panel leaves 200 - 40 - 36 = 124 units; minus 5 and divided by 17
        // gives 7 rows. At least one row is kept.
        int rows = Math.max(1, (int) ((bottom - top - 5f) / LINE_H));
        maxScroll = Math.max(0, all.size() - rows);
        scrollLines = Math.max(0, Math.min(scrollLines, maxScroll));
        // Shows the rows ending scrollLines above the newest; with 20 rows, 7 visible and
        // scrollLines 0, indices 13 to 19 are drawn and maxScroll is 13.
        int end = Math.max(0, all.size() - scrollLines);
        int begin = Math.max(0, end - rows);
        canvas.save();
        canvas.clipRect(left, top, right, bottom - 2f);
        paint.setTextSize(12f);
        paint.setTypeface(android.graphics.Typeface.DEFAULT);
        paint.setShadowLayer(1f, 0f, 1f, 0xFF000000);
        // Subtracting the negative ascent puts the first row's top at the top of the text area.
        float y = top - paint.getFontMetrics().ascent;
        if (all.isEmpty()) {
            paint.setColor(0xFFA8AFA6);
            canvas.drawText(activity.getString(R.string.chat_center_empty), left, y, paint);
        } else {
            for (int index = begin; index < end; index++, y += LINE_H) {
                Line line = all.get(index);
                paint.setColor(line.color);
                canvas.drawText(line.text, left, y, paint);
            }
        }
        canvas.restore();
        paint.clearShadowLayer();
        // Drawn only when the rows overflow, which also keeps maxScroll and all.size() non-zero in
        // the divisions below.
        if (maxScroll > 0) {
            float trackTop = top, trackBottom = bottom - 4f;
            float barHeight = Math.max(18f, (trackBottom - trackTop)
                    * rows / all.size());
            // At scrollLines 0 the thumb sits at the bottom of the track and at maxScroll at the
            // top, matching newest-at-bottom order.
            float barTop = trackTop + (trackBottom - trackTop - barHeight)
                    * (maxScroll - scrollLines) / maxScroll;
            paint.setColor(0x665D746D);
            canvas.drawRect(panel.left + 2f, trackTop, panel.left + 5f, trackBottom, paint);
            paint.setColor(0xFF56C8BF);
            canvas.drawRect(panel.left + 1f, barTop, panel.left + 6f, barTop + barHeight, paint);
        }
        // Tabs, toggle and header are painted after the text and outside its clip.
        drawTabs(canvas, bottom);
        drawToggle(canvas, true);
        drawComposerHeader(canvas);
    }

    /**
     * Paints up to the three newest non-private messages, each ellipsized to one line, stacked
     * upward by LINE_H above the anchor and clipped to a short strip.
     */
    private void drawCompact(Canvas canvas, PcUi.Control anchor) {
        if (anchor == null) return;
        float bottom = Math.min(panel.bottom, anchor.y - 7f);
        paint.setTextSize(12f);
        paint.setTypeface(android.graphics.Typeface.DEFAULT);
        canvas.save();
        canvas.clipRect(panel.left + 8f, bottom - 52f, panel.right - 4f, bottom + 4f);
        int drawn = 0;
        for (int index = messages.size() - 1; index >= 0 && drawn < 3; index--) {
            Message message = messages.get(index);
            if (message.privateChat) continue;
            String text = (message.name.isEmpty() ? "" : message.name + ": ") + message.text;
            if (!message.success) text = "[Lỗi] " + text;
            text = TextUtils.ellipsize(text, new TextPaint(paint), panel.width() - 20f,
                    TextUtils.TruncateAt.END).toString();
            paint.setColor(color(message.channel));
            canvas.drawText(text, panel.left + 10f, bottom - drawn * LINE_H, paint);
            drawn++;
        }
        canvas.restore();
    }

    /**
     * Draws the toggle box with a glyph pointing one way when open and the other when closed, then
     * restores the left alignment the other drawing code uses.
     */
    private void drawToggle(Canvas canvas, boolean open) {
        paint.setColor(0xDD234943); canvas.drawRoundRect(toggle, 3f, 3f, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f);
        paint.setColor(0xFF72D8CB); canvas.drawRoundRect(toggle, 3f, 3f, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFD8FFF6);
        paint.setTextSize(16f); paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(open ? "‹" : "›", toggle.centerX(),
                toggle.centerY() - paint.getFontMetrics().ascent / 2f - 2f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawComposerHeader(Canvas canvas) {
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        // Each header box gets a fill and an outline; the one whose index (0 compose, 1 picker)
        // equals headerPressed uses a different fill.
        for (RectF box : new RectF[] { composeBox, channelPicker }) {
            int index = box == composeBox ? 0 : 1;
            paint.setColor(headerPressed == index ? 0xEE375C5D : 0xDD234943);
            canvas.drawRoundRect(box, 3f, 3f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(0xFF72D8CB);
            canvas.drawRoundRect(box, 3f, 3f, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // Speech-bubble icon drawn with a path, followed by three dots.
        float cx = composeBox.centerX(), cy = composeBox.centerY();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(0xFFEEE1B4);
        Path bubble = new Path();
        // The bubble is 20 by 14 units around the box centre, with a tail running from its bottom
        // edge down to cy + 11.
        float bubbleLeft = cx - 10f, bubbleTop = cy - 8f;
        float bubbleRight = cx + 10f, bubbleBottom = cy + 6f;
        bubble.moveTo(bubbleLeft, bubbleTop);
        bubble.lineTo(bubbleRight, bubbleTop);
        bubble.lineTo(bubbleRight, bubbleBottom);
        bubble.lineTo(cx - 2f, bubbleBottom);
        bubble.lineTo(cx - 8f, cy + 11f);
        bubble.lineTo(cx - 8f, bubbleBottom);
        bubble.lineTo(bubbleLeft, bubbleBottom);
        bubble.close();
        canvas.drawPath(bubble, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = -1; i <= 1; i++) canvas.drawCircle(cx + i * 5f, cy - 1f, 1.2f, paint);

        // Channel selector: current channel name with a drop-down arrow.
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextSize(12f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(0xFFFFDF72);
        // Leaves 30 units for the arrow and padding; the label is centred vertically by offsetting
        // half of ascent plus descent.
        String label = TextUtils.ellipsize(name(channel), new TextPaint(paint),
                Math.max(1f, channelPicker.width() - 30f), TextUtils.TruncateAt.END).toString();
        canvas.drawText(label, channelPicker.left + 9f,
                channelPicker.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
        // The arrow is a filled triangle 8 units wide and 5 tall, placed 11 units in from the
        // picker's right edge.
        float ax = channelPicker.right - 11f, ay = channelPicker.centerY();
        Path arrow = new Path();
        arrow.moveTo(ax - 4f, ay - 2f);
        arrow.lineTo(ax + 4f, ay - 2f);
        arrow.lineTo(ax, ay + 3f);
        arrow.close();
        canvas.drawPath(arrow, paint);
    }

    /**
     * Splits the panel width equally among the tab names from resources and fills each cell from y
     * down to the panel bottom, with highlight colours for the selected tab.
     */
    private void drawTabs(Canvas canvas, float y) {
        String[] names = activity.getResources().getStringArray(R.array.chat_center_tabs);
        float width = panel.width() / names.length;
        paint.setTextSize(11f); paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int index = 0; index < names.length; index++) {
            RectF cell = new RectF(panel.left + index * width, y, panel.left + (index + 1) * width, panel.bottom);
            paint.setColor(index == tab ? 0xFF345C50 : 0xFF1B2925);
            canvas.drawRect(cell, paint);
            paint.setColor(index == tab ? 0xFFFFDF72 : 0xFF63D9D0);
            canvas.drawText(names[index], cell.centerX(),
                    cell.centerY() - paint.getFontMetrics().ascent / 2f - 2f, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Lays out the panel, toggle, compose box and channel picker in drawing
     *  space from the saved centre and bottom offsets.  When expanded the
     *  panel extends upwards from its bottom edge. */
    private void geometry(PcUi.Control composeButton, float ch) {
        float defaultBottom = Math.max(252f, Math.min(composeButton == null
                ? ch - PANEL_W : composeButton.y - 10f, ch - PANEL_W));
        SharedPreferences prefs = MobileUiPreferences.prefs(activity);
        // Panel width is at most 320 and keeps 12 units free on each side of a narrow screen.
        float width = Math.min(320f, viewportWidth - 24f);
        // chatCenterX is a percentage of the width; with width 960 and the default 50 the centre
        // is 480, and clamping to the screen gives panelX 320.
        float centerX = viewportWidth * prefs.getInt("chatCenterX", 50) / 100f;
        float panelX = Math.max(0f, Math.min(viewportWidth - width, centerX - width / 2f));
        // chatBottom is a distance above the bottom edge; with height 540 and the default 6 the
        // bottom is 534. The result stays between 246 and the screen height.
        float bottom = Math.min(ch, Math.max(246f, ch
                - prefs.getInt("chatBottom", 6)));
        // Expanded, the panel is up to 200 tall but its top stays at or below PANEL_TOP;
        // collapsed, it is only a TAB_H strip. With bottom 534 this gives top 334 or 498.
        float top = expanded ? Math.max(PANEL_TOP, bottom - 200f)
                : bottom - TAB_H;
        panel.set(panelX, top, panelX + width, bottom);
        // The toggle sits at the panel's top-left, the compose box 4 units to its right, and the
        // channel picker fills the rest of that row.
        toggle.set(panelX, top, panelX + TOGGLE, top + TOGGLE);
        composeBox.set(toggle.right + 4f, top, toggle.right + 4f + TOGGLE, top + TOGGLE);
        channelPicker.set(composeBox.right + 4f, top, panel.right, top + TOGGLE);
    }

    /**
     * Returns true when the event is consumed. geometry() runs first so hit-tests use current
     * preferences and state, and touch coordinates are divided by scale into drawing units.
     */
    boolean touch(MotionEvent event, float scale, PcUi.Control composeButton, float ch) {
        geometry(composeButton, ch);
        float x = event.getX() / scale, y = event.getY() / scale;
        // A press on the compose box or channel picker, only while expanded, captures the gesture
        // until it ends.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && expanded
                && (composeBox.contains(x, y) || channelPicker.contains(x, y))) {
            headerPressed = composeBox.contains(x, y) ? 0 : 1;
            headerDownX = x;
            headerDownY = y;
            moved = false;
            invalidate.run();
            return true;
        }
        if (headerPressed >= 0) {
            // Moving more than 8 units from the press cancels it as a tap.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && Math.hypot(x - headerDownX, y - headerDownY) > 8d) moved = true;
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                int pressed = headerPressed;
                headerPressed = -1;
                invalidate.run();
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
                    // The action fires only if the finger lifts inside the same box it pressed.
                    if ((pressed == 0 ? composeBox : channelPicker).contains(x, y)) {
                        if (pressed == 0) compose();
                        else chooseChannel();
                    }
                }
            }
            // Every event is consumed while a header box is pressed.
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean inToggle = toggle.contains(x, y);
                boolean inPanel = expanded && panel.contains(x, y);
                if (inToggle) {
                    // A toggle press starts a drag so that ACTION_UP can tell a tap from movement.
                    dragging = true; moved = false; lastY = y; downY = y;
                } else if (inPanel) {
                    if (y >= panel.bottom - TAB_H) {
                        // The tab row is split into 6 equal columns; x 100 units into a 300-wide
                        // panel gives tab 2. Changing tab jumps back to the newest rows.
                        tab = Math.min(5, Math.max(0, (int) ((x - panel.left) / (panel.width() / 6f))));
                        scrollLines = 0; invalidate.run();
                    } else { dragging = true; moved = false; lastY = y; downY = y; }
                } else return false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Without a drag, moves are consumed only over the expanded panel.
                if (!dragging) return expanded && panel.contains(x, y);
                float delta = y - lastY;
                if (Math.abs(y - downY) > 4f) moved = true;
                // Scrolls in whole LINE_H steps: dragging down 40 units moves 2 rows back, and
                // lastY is reset so the leftover 6 units are not carried over.
                if (expanded && panel.contains(x, y) && Math.abs(delta) >= LINE_H) {
                    scrollLines = Math.max(0,
                            Math.min(maxScroll, scrollLines + (int) (delta / LINE_H)));
                    lastY = y; invalidate.run();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return expanded && panel.contains(x, y);
                // A release on the toggle without movement flips expanded, saves it and resets the
                // scroll.
                if (toggle.contains(x, y) && !moved) {
                    expanded = !expanded;
                    MobileUiPreferences.prefs(activity).edit().putBoolean("chatExpanded", expanded).apply();
                    scrollLines = 0; invalidate.run();
                }
                dragging = false; return true;
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return expanded && panel.contains(x, y);
                dragging = false; return true;
            // Other actions, such as extra pointers, are consumed during a drag or over the
            // expanded panel.
            default: return dragging || expanded && panel.contains(x, y);
        }
    }
}
