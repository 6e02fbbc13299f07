/*
 * Shows a full-screen dialog for acting on a nearby player, laid out from the
 * UiSelPlayerNearby.ini asset. The inner Panel view scales that layout to fit, draws a scrollable
 * grid of names taken from friends.nearby, and draws a name field. Panel turns touches into button
 * presses, list selections or a text prompt. It shares the chosen name and the scroll offset with
 * activate, which sends the matching request through PcFriends or PreviewActivity. show must be
 * called before refresh has any effect, and close drops both the dialog and the panel.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnelix.mobile.preview.R;

final class PcNearby {
	private final PcFriends friends;
	private final PreviewActivity activity;
	private final PcUiRenderer ui;
	private final Map<String, PcUi.Control> controls;
	/**
	 * actions maps each action button id to the code read from the layout, and labels maps it to
	 * the text drawn in place of its Label value.
	 */
	private final Map<String, Integer> actions = new HashMap<>();
	private final Map<String, String> labels = new HashMap<>();
	private Dialog dialog;
	private Panel panel;
	/**
	 * Holds the selected or typed character name. While it is empty, every button except Close and
	 * Refresh is refused.
	 */
	private String name = "";

	PcNearby(PcFriends friends) throws IOException {
		this.friends = friends;
		activity = friends.activity;
		ui = new PcUiRenderer(activity.pcSprites());
		try (Reader r = new InputStreamReader(activity.getAssets().open("UiSelPlayerNearby.ini"), StandardCharsets.UTF_8)) {
			controls = PcUi.read(r, "");
		}
		// Construction fails unless all five controls are present. Title and Refresh are not
		// checked.
		for (String required : new String[] { "Main", "PlayerList", "InputEdit", "Close", "InterPlayerAction" })
			if (!controls.containsKey(required))
				throw new IOException("Missing nearby control " + required);
		PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
		PcUi.bind(controls, "Title", PcUi.Kind.TEXT, "Main");
		for (String button : new String[] { "Refresh", "Close" })
			PcUi.bind(controls, button, PcUi.Kind.BUTTON, "Main");
		PcUi.Control action = controls.get("InterPlayerAction");
		int count = action.number("Count", 0);
		// Each i from 0 to Count-1 pairs the button ActionBtn_i with the keys i_Id and i_Name on
		// InterPlayerAction, and buttons that are absent are skipped. Only codes 1, 5 and 8 enable
		// a button, and these are the codes activate handles. For example, 0_Id=5 enables
		// ActionBtn_0.
		for (int i = 0; i < count; i++) {
			String id = "ActionBtn_" + i;
			PcUi.Control control = controls.get(id);
			if (control != null) {
				PcUi.bind(controls, id, PcUi.Kind.BUTTON, "Main");
				int code = action.number(i + "_Id", -1);
				actions.put(id, code);
				labels.put(id, action.value(i + "_Name", ""));
				control.enabled = code == 1 || code == 5 || code == 8;
			}
		}
	}

	void close() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			panel = null;
		}
	}

	void refresh() {
		if (panel != null)
			panel.invalidate();
	}

	void show() {
		// Closing first keeps at most one dialog open. The transparent background and the -1 by -1
		// layout (MATCH_PARENT) let Panel fill the window and centre the layout itself.
		close();
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		panel = new Panel();
		dialog.setContentView(panel);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.show();
		dialog.getWindow().setLayout(-1, -1);
	}

	private void activate(String id) {
		if (id.equals("Close")) {
			close();
			return;
		}
		if (id.equals("Refresh")) {
			friends.update();
			return;
		}
		if (name.isEmpty()) {
			Toast.makeText(activity, R.string.ui_hay_chon_hoac_nhap_ten_nhan_vat, Toast.LENGTH_SHORT).show();
			return;
		}
		switch (actions.getOrDefault(id, -1)) {
			case 1:
				friends.action(2, name, "", 0);
				break;
			case 5:
				// Inviting needs the numeric id stored in friends.nearby. A typed name that is not
				// a key there gets the failure toast, and so does a false result from teamAction.
				Integer nid = friends.nearby.get(name);
				if (nid != null && PreviewActivity.teamAction(3, nid))
					Toast.makeText(activity, R.string.ui_da_gui_loi_moi_to_doi, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(activity, R.string.ui_chua_the_moi_nhan_vat_nay_vao_to_doi,
							Toast.LENGTH_SHORT).show();
				break;
			case 8:
				friends.addBlack(name);
				break;
			default:
				break;
		}
	}

	private final class Panel extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		PcUi.Control pressed;
		float downX, downY, left, top, scale;
		int offset, start;
		boolean dragging, inList, inEdit;

		Panel() {
			super(activity);
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			PcUi.Control main = controls.get("Main");
			// The layout is fitted with 20 units of width and 24 pixels of height to spare, then
			// centred. For a 1080 by 720 view and a 400 by 300 Main: min(1080/420, 696/300) =
			// 2.32, left = 76, top = 12.
			scale = Math.min((w) / (main.w + 20f), (h - 24f) / main.h);
			left = (w - main.w * scale) / 2;
			top = (h - main.h * scale) / 2;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			canvas.translate(left, top);
			canvas.scale(scale, scale);
			ui.image(canvas, controls.get("Main"), 0, 0);
			for (PcUi.Control control : controls.values()) {
				if (control.parent == null)
					continue;
				if (control.kind == PcUi.Kind.TEXT)
					ui.text(canvas, control, null);
				else if (control.kind == PcUi.Kind.BUTTON)
					ui.button(canvas, control, labels.getOrDefault(control.name, control.value("Label", "")));
			}
			PcUi.Control list = controls.get("PlayerList"), edit = controls.get("InputEdit");
			int columns = list.number("NumColumn", 3);
			// Each row is font+1 high, so a list 100 high with font 12 has 7 rows. offset counts
			// rows and is clamped here because dragging only clamps it at zero. For example, 25
			// names in 3 columns make 9 rows, which limits offset to 0..2.
			int rows = Math.max(1, (int) list.h / (list.font + 1));
			List<String> names = new ArrayList<>(friends.nearby.keySet());
			offset = Math.max(0, Math.min(offset, Math.max(0, (names.size() + columns - 1) / columns - rows)));
			canvas.save();
			canvas.clipRect(list.x, list.y, list.x + list.w, list.y + list.h);
			paint.setTextSize(list.font);
			float width = list.w / columns;
			for (int i = offset * columns; i < Math.min(names.size(), (offset + rows) * columns); i++) {
				String value = names.get(i);
				float cx = list.x + (i % columns) * width, cy = list.y + (i / columns - offset) * (list.font + 1);
				if (value.equals(name)) {
					paint.setColor(0xFF968E69);
					canvas.drawRect(cx, cy, cx + width, cy + list.font + 1, paint);
				}
				paint.setColor(list.color);
				paint.setShadowLayer(1, 0, 1, 0xFF000000);
				canvas.save();
				canvas.clipRect(cx, cy, cx + width, cy + list.font + 1);
				canvas.drawText(value, cx, cy - paint.getFontMetrics().ascent, paint);
				canvas.restore();
				paint.clearShadowLayer();
			}
			canvas.restore();
			paint.setColor(0x80968E69);
			canvas.drawRect(edit.x, edit.y, edit.x + edit.w, edit.y + edit.h, paint);
			ui.text(canvas, edit, name.isEmpty() ? "Tên nhân vật" : name);
			canvas.restore();
		}

		private boolean hit(PcUi.Control control, float x, float y) {
			return control != null && x >= control.x && x < control.x + control.w && y >= control.y
					&& y < control.y + control.h;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches are mapped back into layout units by undoing the translate and scale from
			// onDraw. Hit tests can then use control coordinates directly.
			float x = (event.getX() - left) / scale, y = (event.getY() - top) / scale;
			PcUi.Control list = controls.get("PlayerList");
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downX = x;
				downY = y;
				dragging = false;
				start = offset;
				inList = hit(list, x, y);
				inEdit = hit(controls.get("InputEdit"), x, y);
				pressed = null;
				for (PcUi.Control control : controls.values())
					if (control.kind == PcUi.Kind.BUTTON && control.contains(x, y)) {
						pressed = control;
						control.pressed = true;
						break;
					}
				invalidate();
				return true;
			}
			// Moving more than 5 layout units marks a drag, which cancels the tap. Inside the
			// list, the drag scrolls one row per font+1 units: 40 units upward with font 12 is
			// round(3.08) = 3 rows.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				if (Math.hypot(x - downX, y - downY) > 5)
					dragging = true;
				if (inList && dragging)
					offset = Math.max(0, start + Math.round((downY - y) / (list.font + 1)));
				invalidate();
				return true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				// A cancel never counts as a tap, and a pressed button fires only if the release
				// is still inside it.
				boolean tap = event.getActionMasked() == MotionEvent.ACTION_UP && !dragging;
				if (pressed != null) {
					pressed.pressed = false;
					PcUi.Control control = pressed;
					pressed = null;
					if (tap && control.contains(x, y))
						activate(control.name);
				} else if (tap && inEdit)
					friends.input("Tên nhân vật", name, value -> {
						name = value;
						invalidate();
					});
				else if (tap && inList && hit(list, x, y)) {
					int columns = list.number("NumColumn", 3);
					// The row under the finger (offset plus the visible row) is multiplied by
					// columns, then the column is added. With offset 2, a touch 30 units down and
					// 250 across a 300-wide, 3-column list, font 12: (2+2)*3+2 = 14.
					int index = (offset + (int) ((y - list.y) / (list.font + 1))) * columns
							+ (int) ((x - list.x) / (list.w / columns));
					List<String> names = new ArrayList<>(friends.nearby.keySet());
					if (index >= 0 && index < names.size())
						name = names.get(index);
				}
				invalidate();
				return true;
			}
			return true;
		}
	}
}
