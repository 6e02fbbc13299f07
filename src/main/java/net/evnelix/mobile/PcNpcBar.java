/*
 * Draws a status panel for the selected NPC or player, plus a row of action buttons beneath it,
 * from PC ini layouts and tab-separated asset tables. The constructor loads every layout and
 * lookup table once. update() parses a tab-separated snapshot from PreviewActivity into fields,
 * and draw() paints the panel from those fields. drawActions() also rewrites the shared actions
 * rectangles, which touch() later hit-tests, so buttons respond only once they have been drawn. A
 * completed tap goes to activate(), which calls PreviewActivity's static request methods and
 * reports the outcome with toasts or dialogs.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evnelix.mobile.preview.R;

/** Selected NPC/player status bar rendered from PC ini assets. */
final class PcNpcBar {
	private final PreviewActivity activity;
	private final Runnable invalidate;
	private final PcSprites sprites;
	private final PcUiRenderer ui;
	private final Map<String, PcUi.Control> controls;
	/**
	 * Faction id to sprite id, filled from the "F" rows of status-assets.tsv.
	 */
	private final Map<Integer, Integer> factions = new HashMap<>();
	/**
	 * Element id to sprite id, filled from the "S" rows of npc-bar-assets.tsv.
	 */
	private final Map<Integer, Integer> series = new HashMap<>();
	/**
	 * Server id to display name, filled from the "N" rows of companion-data.tsv; only used for
	 * names that begin with "-".
	 */
	private final Map<Integer, String> npcNames = new HashMap<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Hit rectangles indexed by the action constants (CHAT..VIEW_ITEMS); drawActions empties all
	 * of them and re-sets only the visible ones, and touch reads them.
	 */
	private final RectF[] actions = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
	/**
	 * Offset of the action row relative to Main, in the same unscaled canvas units as the ini
	 * controls.
	 */
	private final float actionLeft;
	private final float actionTop;
	private final float actionWidth;
	private final float actionHeight;
	private final float actionGap;

	private boolean visible;
	/**
	 * Action index held by an active press, or -1 when no press is in progress.
	 */
	private int pressed = -1;
	private int id;
	private int life;
	private int lifeMax;
	/**
	 * Stays -1 until a snapshot arrives; draw skips the mana bar unless manaMax is positive.
	 */
	private int mana = -1;
	private int manaMax = -1;
	private int level;
	/**
	 * A negative faction means none, and draw then skips the faction icon.
	 */
	private int faction = -1;
	private int element = -1;
	private int special;
	private int menuState;
	/**
	 * 1 marks a player and 3 an NPC offering dialogue, as tested by player() and dialogue().
	 */
	private int kind;
	private boolean friendPlayer;
	private boolean teamMember;
	private boolean canInvite;
	private boolean canJoin;
	private String name = "";
	private boolean specialName;
	private String description = "";

	/**
	 * Throws IOException when a required asset (UiNpcBar-VLBD.ini or any of the tsv tables) cannot
	 * be read; only UiNpcBarMobile.ini is optional.
	 */
	PcNpcBar(PreviewActivity activity, Runnable invalidate) throws IOException {
		this.activity = activity;
		this.invalidate = invalidate;
		sprites = activity.pcSprites();
		ui = new PcUiRenderer(sprites);
		try (Reader reader = new InputStreamReader(activity.getAssets().open("UiNpcBar-VLBD.ini"), StandardCharsets.UTF_8)) {
			controls = PcUi.read(reader, "");
		}
		// Binding gives each control a kind and a parent, so Life_Image sits in the Life window,
		// which sits in Main.
		PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
		for (String key : new String[] { "RoleName", "HP", "Level" }) {
			PcUi.bind(controls, key, PcUi.Kind.TEXT, "Main");
		}
		for (String key : new String[] { "Faction", "Series" }) {
			PcUi.bind(controls, key, PcUi.Kind.IMAGE, "Main");
		}
		for (String key : new String[] { "Life", "Mana" }) {
			PcUi.bind(controls, key, PcUi.Kind.WINDOW, "Main");
			PcUi.bind(controls, key + "_Image", PcUi.Kind.IMAGE, key);
		}
		PcUi.Control layout = null;
		try (Reader reader = new InputStreamReader(activity.getAssets().open("UiNpcBarMobile.ini"), StandardCharsets.UTF_8)) {
			layout = PcUi.read(reader, "").get("Layout");
		} catch (IOException error) {
			Log.w("JX_HUD", "UiNpcBarMobile.ini unavailable; using default position", error);
		}
		PcUi.Control main = controls.get("Main");
		if (layout != null) {
			// Each override falls back to the control's current rounded position, so keys absent
			// from the Layout section keep the PC ini placement.
			main.x = layout.number("Left", Math.round(main.x));
			main.y = layout.number("Top", Math.round(main.y));
			PcUi.Control faction = controls.get("Faction");
			PcUi.Control series = controls.get("Series");
			faction.x = layout.number("FactionIconLeft", Math.round(faction.x));
			faction.y = layout.number("FactionIconTop", Math.round(faction.y));
			series.x = layout.number("SeriesIconLeft", Math.round(series.x));
			series.y = layout.number("SeriesIconTop", Math.round(series.y));
		}
		// Without a mobile layout the fixed defaults apply; otherwise sizes are clamped, so
		// ActionWidth=10 becomes 32 and a negative gap becomes 0.
		actionLeft = layout == null ? 0 : layout.number("ActionLeft", 0);
		actionTop = layout == null ? 48 : layout.number("ActionTop", 48);
		actionWidth = layout == null ? 58 : Math.max(32, layout.number("ActionWidth", 58));
		actionHeight = layout == null ? 29 : Math.max(20, layout.number("ActionHeight", 29));
		actionGap = layout == null ? 4 : Math.max(0, layout.number("ActionGap", 4));
		loadIcons(activity, "status-assets.tsv", factions, "F");
		loadIcons(activity, "npc-bar-assets.tsv", series, "S");
		loadNpcNames();
	}

	/**
	 * A line counts only if it splits into exactly three tab fields and the first equals prefix;
	 * rows with non-numeric numbers are skipped, and a later duplicate id overwrites an earlier
	 * one.
	 */
	private static void loadIcons(PreviewActivity activity, String path, Map<Integer, Integer> target, String prefix) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(path), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split("\t");
				if (parts.length == 3 && parts[0].equals(prefix)) {
					try {
						// The value is parsed as a long and narrowed, so an unsigned value such as
						// 4294967295 is stored as -1.
						target.put(Integer.parseInt(parts[1]), (int) Long.parseLong(parts[2]));
					} catch (NumberFormatException ignored) {}
				}
			}
		}
	}

	private void loadNpcNames() throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("companion-data.tsv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The split limit of 3 keeps any tabs in the name inside the third field.
				String[] parts = line.split("\t", 3);
				if (parts.length == 3 && parts[0].equals("N")) {
					try {
						npcNames.put(Integer.parseInt(parts[1]), parts[2]);
					} catch (NumberFormatException ignored) {}
				}
			}
		}
	}

	/**
	 * Refreshes all fields from the snapshot; an empty or null snapshot, fewer than 17 fields, or
	 * any bad number hides the bar. A parse failure can leave earlier fields already overwritten.
	 */
	void update() {
		String value = PreviewActivity.npcBarSnapshot();
		visible = value != null && !value.isEmpty();
		if (!visible) {
			// Clearing the press stops an old touch from firing when the bar reappears.
			pressed = -1;
			return;
		}
		// With limit 17, anything after the sixteenth tab stays in parts[16], which must then
		// still parse as the server id.
		String[] parts = value.split("\t", 17);
		if (parts.length < 17) {
			visible = false;
			return;
		}
		try {
			id = Integer.parseInt(parts[0]);
			life = Integer.parseInt(parts[1]);
			lifeMax = Integer.parseInt(parts[2]);
			mana = Integer.parseInt(parts[3]);
			manaMax = Integer.parseInt(parts[4]);
			level = Integer.parseInt(parts[5]);
			faction = Integer.parseInt(parts[6]);
			element = Integer.parseInt(parts[7]);
			special = Integer.parseInt(parts[8]);
			kind = Integer.parseInt(parts[9]);
			menuState = Integer.parseInt(parts[10]);
			// Each flag is true for any text other than exactly "0".
			friendPlayer = !parts[11].equals("0");
			teamMember = !parts[12].equals("0");
			canInvite = !parts[13].equals("0");
			canJoin = !parts[14].equals("0");
			name = parts[15];
			int serverId = Integer.parseInt(parts[16]);
			// For a "-" name, the text after the dash becomes the HP-line description and the
			// shown name comes from npcNames by server id. For example "-Shop" with an unknown id
			// shows "Shop" in both places.
			specialName = name.startsWith("-");
			description = specialName ? name.substring(1) : "";
			if (specialName) name = npcNames.getOrDefault(serverId, description);
		} catch (NumberFormatException error) {
			visible = false;
		}
	}

	private boolean dialogue() { return visible && kind == 3 && id > 0; }
	private boolean player() { return visible && kind == 1 && id > 0; }

	/**
	 * Clamps to 0..1 and returns 0 for a zero or negative maximum, so 150/100 gives 1 and 5/0
	 * gives 0 with no division.
	 */
	private float fraction(int value, int maximum) {
		return maximum > 0 ? Math.max(0f, Math.min(1f, value / (float) maximum)) : 0f;
	}

	/**
	 * Special values 1 to 3 pick a tint and anything else is white; the tint applies to all three
	 * text lines.
	 */
	private int color() {
		switch (special) {
			case 1: return 0xff00a2ff;
			case 2: return 0xffffd94e;
			case 3: return 0xffeb8500;
			default: return Color.WHITE;
		}
	}

	/**
	 * Draws nothing for a missing control or unmapped icon id. Coordinates are relative to Main
	 * because draw has already translated the canvas.
	 */
	private void icon(Canvas canvas, PcUi.Control control, Integer iconId) {
		if (control == null || iconId == null) return;
		ui.icon(canvas, sprites.bitmap(iconId), new RectF(control.x, control.y,
				control.x + control.w, control.y + control.h));
	}

	/**
	 * Centers the text horizontally and places the baseline so the ascent-to-descent box is
	 * centered vertically; clipping cuts off text wider than the control.
	 */
	private void text(Canvas canvas, PcUi.Control control, String value) {
		if (control == null) return;
		paint.setColor(color());
		paint.setTextSize(control.font);
		paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
		float width = paint.measureText(value);
		float x = control.x + (control.w - width) / 2f;
		float y = control.y + (control.h - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent)) / 2f;
		canvas.save();
		canvas.clipRect(control.x, control.y, control.x + control.w, control.y + control.h);
		canvas.drawText(value, x, y, paint);
		canvas.restore();
		// The paint is shared with drawActions, so the shadow must not leak into the buttons.
		paint.clearShadowLayer();
	}

	/**
	 * A dialogue NPC shows only CHAT. For a player, FRIEND hides once already a friend, TEAM needs
	 * membership or an invite/join option, TRADE needs menuState 2, and the rest always show.
	 */
	private boolean actionVisible(int action) {
		if (dialogue()) return action == CHAT;
		if (!player() && !dialogue()) return false;
		if (action == FRIEND) return !friendPlayer;
		if (action == TEAM) return teamMember || canInvite || canJoin;
		if (action == TRADE) return menuState == 2;
		return true;
	}

	private String actionText(int action) {
		if (action == CHAT && dialogue()) return "Đối Thoại";
		if (action == CHAT) return activity.getString(R.string.npcbar_chat);
		if (action == FRIEND) return activity.getString(friendPlayer ? R.string.npcbar_friend_added : R.string.npcbar_friend);
		// Label priority is member, then join, then invite.
		if (action == TEAM) return activity.getString(teamMember ? R.string.npcbar_team_member
				: canJoin ? R.string.npcbar_team_join : R.string.npcbar_team);
		if (action == TRADE) return activity.getString(R.string.npcbar_trade);
		if (action == VIEW_ITEMS) return activity.getString(R.string.npcbar_view_items);
		return activity.getString(R.string.npcbar_follow);
	}

	/**
	 * Visible actions are counted first so the row can be centered. For example, 3 buttons of
	 * width 58 with gap 4 give 182; over a 300-wide frame at main.x 10 that gives left = 10 + 59 =
	 * 69.
	 */
	private void drawActions(Canvas canvas) {
		PcUi.Control main = controls.get("Main");
		// Called outside draw's translate, so Main's position is added explicitly.
		float top = main.y + actionTop;
		float width = actionWidth;
		float height = actionHeight;
		float gap = actionGap;
		int count = 0;
		for (int i = 0; i < actions.length; ++i) {
			actions[i].setEmpty();
			if (actionVisible(i)) ++count;
		}
		if (count == 0) return;
		float contentWidth = count * width + (count - 1) * gap;
		// Frame width comes from the sprite, then the image file, then main.w, and finally the
		// Life bar's right edge.
		Bitmap frame = sprites.bitmap(main.image());
		if (frame == null) frame = sprites.bitmapFile(main.value("Image", ""), main.imageFrame());
		// Without a usable frame width, center over the life bar's extent instead.
		float frameWidth = frame != null ? frame.getWidth() : main.w;
		if (frameWidth <= 0) frameWidth = controls.get("Life").x + controls.get("Life").w;
		float left = main.x + (frameWidth - contentWidth) / 2f + actionLeft;
		// The backing plate extends 4 units beyond the buttons on every side.
		paint.setColor(0xd916211f);
		canvas.drawRoundRect(new RectF(left - 4, top - 4,
				left + count * width + (count - 1) * gap + 4, top + height + 4),
				5, 5, paint);
		paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		paint.setTextSize(11f);
		for (int action = 0, slot = 0; action < actions.length; ++action) {
			if (!actionVisible(action)) continue;
			RectF rect = actions[action];
			// Only visible actions advance slot, so buttons pack with no gaps while each rect
			// stays at its action's index.
			float x = left + slot++ * (width + gap);
			rect.set(x, top, x + width, top + height);
			paint.setStyle(Paint.Style.FILL); paint.setColor(action == pressed ? 0xff8b6827 : 0xff263a36); canvas.drawRoundRect(rect, 4, 4, paint);
			paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); paint.setColor(action == pressed ? 0xffffcf55 : 0xff6e9189); canvas.drawRoundRect(rect, 4, 4, paint);
			paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffe8a0);
			String label = actionText(action);
			canvas.drawText(label, rect.centerX() - paint.measureText(label) / 2f,
					rect.centerY() - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f, paint);
		}
	}

	/**
	 * Drawing happens in Main-relative coordinates, and the canvas is restored before drawActions,
	 * which positions itself.
	 */
	void draw(Canvas canvas) {
		if (!visible) return;
		PcUi.Control main = controls.get("Main");
		canvas.save();
		canvas.translate(main.x, main.y);
		ui.image(canvas, main, 0, 0);
		ui.imagePart(canvas, controls.get("Life_Image"), fraction(life, lifeMax));
		if (manaMax > 0) ui.imagePart(canvas, controls.get("Mana_Image"), fraction(mana, manaMax));
		if (!dialogue()) {
			icon(canvas, controls.get("Series"), series.get(element));
			if (faction >= 0) icon(canvas, controls.get("Faction"), factions.get(faction));
		}
		text(canvas, controls.get("RoleName"), name);
		// For example, life 12345 of 20000 gives 61.725%, which rounds to "62% / 12,345"; negative
		// life shows as 0.
		text(canvas, controls.get("HP"), specialName ? description
				: Math.round(fraction(life, lifeMax) * 100) + "% / "
						+ NumberFormat.getIntegerInstance(Locale.US).format(Math.max(0, life)));
		// The level is blank for dialogue NPCs and for levels of 0 or below.
		text(canvas, controls.get("Level"), dialogue() || level <= 0 ? "" : Integer.toString(level));
		canvas.restore();
		if (player() || dialogue()) drawActions(canvas);
	}

	/**
	 * Touch coordinates are divided by canvasScale to match the unscaled units the rects were
	 * drawn in. A down on a button claims the gesture. After that, moves are consumed, and an up
	 * fires only if released on the same button while it is still visible. Without a press, every
	 * non-down event returns false.
	 */
	boolean touch(MotionEvent event, float canvasScale) {
		if (!player() && !dialogue()) return false;
		float x = event.getX() / canvasScale, y = event.getY() / canvasScale;
		int hit = -1;
		for (int i = 0; i < actions.length; ++i) if (actions[i].contains(x, y)) { hit = i; break; }
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (hit < 0) return false;
			pressed = hit; invalidate.run(); return true;
		}
		if (pressed < 0) return false;
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int activated = pressed; pressed = -1; invalidate.run();
			if (hit == activated && actionVisible(activated)) activate(activated);
			return true;
		} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) { pressed = -1; invalidate.run(); }
		return true;
	}

	/**
	 * A dialogue NPC only supports CHAT through npcDialogue, with a toast on failure. Player
	 * actions map to PreviewActivity requests, whose boolean results only choose the toast.
	 */
	private void activate(int action) {
		if (dialogue()) {
			if (action != CHAT || PreviewActivity.npcDialogue(id)) return;
			Toast.makeText(activity, R.string.npcbar_action_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		if (action == CHAT) {
			EditText input = new EditText(activity); input.setSingleLine(true);
			input.setHint(R.string.chat_message_hint);
			// Messages are capped at 80 characters, and blank ones are ignored without closing the
			// dialog.
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
			input.setImeOptions(EditorInfo.IME_ACTION_SEND);
			AlertDialog dialog = KeyboardDialogs.builder(activity)
					.setTitle(activity.getString(R.string.npcbar_chat_title, name)).setView(input)
					.setPositiveButton(R.string.action_send, null).setNegativeButton(R.string.action_close, null).create();
			dialog.setOnShowListener(shown -> {
				View.OnClickListener send = view -> {
					String message = input.getText().toString().trim();
					if (message.isEmpty()) return;
					if (PreviewActivity.friendAction(9, name, message, 0)) dialog.dismiss();
					else Toast.makeText(activity, R.string.npcbar_action_failed, Toast.LENGTH_SHORT).show();
				};
				// Replacing the button's click listener after show keeps the dialog open when
				// sending fails, so it closes only on success.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(send);
				// The keyboard's send key runs the same handler as the button.
				input.setOnEditorActionListener((view, actionId, event) -> {
					if (actionId != EditorInfo.IME_ACTION_SEND) return false;
					send.onClick(view); return true;
				});
				input.requestFocus(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			});
			dialog.show();
		} else if (action == FRIEND) {
			boolean sent = PreviewActivity.friendAction(2, name, "", 0);
			Toast.makeText(activity, sent ? R.string.npcbar_friend_sent : R.string.npcbar_action_failed, Toast.LENGTH_SHORT).show();
		} else if (action == TEAM) {
			// Members open the member menu. Otherwise the request is 9 when joining is possible
			// and 3 otherwise, and teamAction is not called at all when neither flag is set.
			if (teamMember) { activity.teamMemberMenu(id); return; }
			int request = canJoin ? 9 : 3;
			boolean sent = (canJoin || canInvite) && PreviewActivity.teamAction(request, id);
			Toast.makeText(activity, sent ? (request == 9 ? R.string.npcbar_team_join_sent : R.string.ui_da_gui_loi_moi_to_doi)
					: R.string.ui_chua_the_moi_nhan_vat_nay_vao_to_doi, Toast.LENGTH_SHORT).show();
		} else if (action == TRADE) {
			boolean sent = PreviewActivity.playerTradeAction(1, id, 0, 0);
			Toast.makeText(activity, sent ? R.string.trade_request_sent : R.string.trade_action_failed, Toast.LENGTH_SHORT).show();
		} else if (action == VIEW_ITEMS) {
			if (!PreviewActivity.viewPlayerItems(id, name)) Toast.makeText(activity, R.string.npcbar_view_items_failed, Toast.LENGTH_SHORT).show();
		} else activity.followSelectedPlayer(id, name);
	}

	/**
	 * These indices order the buttons and index actions; FOLLOW is the fallback branch in both
	 * actionText and activate.
	 */
	private static final int CHAT = 0, FRIEND = 1, TEAM = 2, FOLLOW = 3, TRADE = 4, VIEW_ITEMS = 5;
}
