/*
 * Scrolls news text across two separate banners, each styled by its own ini asset. update reads
 * new rows from PreviewActivity.newsSnapshot, resolves string ids through StringResource.txt from
 * external storage, and queues each message on the channel given by its process field. draw is
 * called once per frame. For each channel it picks the next message that is ready, moves it
 * leftward by elapsed time, and once it has scrolled off either requeues it or drops it, following
 * its type. The invalidate callback is run while anything is shown or waiting, which keeps the
 * frames coming. stop empties both channels.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class PcNewsMessages {

	private static final class Config {
		float left;
		float top;
		float width;
		float height;
		float indentH;
		float indentV;
		float font;
		int text;
		int border;
		int shadow;
		long interval;
		long showInterval;
	}

	/**
	 * A type 0 message lasts for repeats passes, and type 1 lasts until expires, in
	 * elapsedRealtime milliseconds. Type 2 lasts until deadline, in epoch seconds. eligible is the
	 * earliest time at which pick may take the message.
	 */
	private static final class Message {
		int type;
		int repeats;
		long deadline;
		long expires;
		long passStarted;
		long eligible;
		String text;
	}

	/**
	 * Besides capping memory, the limit keeps the file length safe to cast to int for the buffer
	 * size.
	 */
	private static final int MAX_RESOURCE_FILE = 8 * 1024 * 1024;

	private final PreviewActivity activity;
	private final Runnable invalidate;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Config[] config = new Config[2];
	private final ArrayDeque<Message>[] pending = new ArrayDeque[] { new ArrayDeque<>(), new ArrayDeque<>() };
	private final Message[] current = new Message[2];
	private final Map<Integer, String> resources = new HashMap<>();
	/**
	 * Holds the highest serial seen. stop keeps it, so rows that were already queued are not
	 * queued again.
	 */
	private int lastSerial;

	PcNewsMessages(PreviewActivity activity, Runnable onInvalidate) throws IOException {
		this.activity = activity;
		invalidate = onInvalidate;
		config[0] = read("UiNewsMessage.ini");
		config[1] = read("UiNewsMessage2.ini");
		loadResources();
	}

	private Config read(String name) throws IOException {
		Map<String, PcUi.Control> controls;
		try (Reader reader = new InputStreamReader(activity.getAssets().open(name), StandardCharsets.UTF_8)) {
			controls = PcUi.read(reader, "");
		}
		PcUi.Control control = controls.get("Main");
		if (control == null) {
			throw new IOException("Missing Main in " + name);
		}
		Config result = new Config();
		result.left = control.x;
		result.top = control.y;
		result.width = control.w;
		result.height = control.h;
		result.indentH = control.number("IndentH", 0);
		result.indentV = control.number("IndentV", 0);
		result.font = Math.max(8, control.number("Font", 14));
		result.text = PcUi.rgb(control.value("TextColor", "255,255,123"), 0xFFFFFF7B);
		result.border = PcUi.rgb(control.value("TextBorderColor", "0,0,0"), 0xFF000000);
		int alpha = Math.max(0, Math.min(255, control.number("ShadowColorAlpha", 80)));
		// The alpha goes into the top byte over the ShadowColor RGB, so the default 80 gives 0x50.
		// The floors keep ScrollInterval at 16 ms or more and ShowInterval at 1000 ms or more.
		result.shadow = (alpha << 24) | (PcUi.rgb(control.value("ShadowColor", "0,0,0"), 0xFF000000) & 0x00FFFFFF);
		result.interval = Math.max(16, control.number("ScrollInterval", 125));
		result.showInterval = Math.max(1000, control.number("ShowInterval", 20000));
		return result;
	}

	private void loadResources() {
		File root = activity.getExternalFilesDir(null);
		if (root == null) {
			return;
		}
		File file = new File(new File(root, "pc-data"), "settings/StringResource.txt");
		if (!file.isFile() || file.length() <= 0 || file.length() > MAX_RESOURCE_FILE) {
			return;
		}
		try (InputStream input = new BufferedInputStream(new FileInputStream(file));
				ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length())) {
			byte[] buffer = new byte[16384];
			for (int read; (read = input.read(buffer)) != -1;) {
				output.write(buffer, 0, read);
			}
			byte[] data = output.toByteArray();
			// Each line has the form id, tab, value. Lines with no tab or with a non-numeric id
			// are skipped. Trailing CR and NUL bytes are trimmed from the value. The map fills
			// only after the whole file has been read, so a read failure leaves it empty.
			for (int start = 0; start < data.length;) {
				int end = start;
				while (end < data.length && data[end] != '\n') {
					++end;
				}
				int tab = start;
				while (tab < end && data[tab] != '\t') {
					++tab;
				}
				if (tab < end) {
					try {
						int id = Integer.parseInt(new String(data, start, tab - start, StandardCharsets.US_ASCII).trim());
						int valueEnd = end;
						while (valueEnd > tab + 1 && (data[valueEnd - 1] == '\r' || data[valueEnd - 1] == 0)) {
							--valueEnd;
						}
						byte[] bytes = Arrays.copyOfRange(data, tab + 1, valueEnd);
						resources.put(id, plain(PreviewActivity.legacyName(bytes)));
					} catch (NumberFormatException ignored) {
					}
				}
				start = end + 1;
			}
		} catch (IOException ignored) {
		}
	}

	private static String plain(String text) {
		if (text == null)
			return "";
		// Turns <enter> and <br> into spaces and strips color, bclr and pic tags, ignoring case.
		// Closing tags are left in place.
		return text.replaceAll("(?i)<(?:enter|br)>", " ")
				.replaceAll("(?i)<(?:color(?:=[^>]*)?|bclr(?:=[^>]*)?|pic=[^>]*)>", "").trim();
	}

	void update() {
		String[] rows = PreviewActivity.newsSnapshot();
		if (rows == null) {
			return;
		}
		long now = SystemClock.elapsedRealtime();
		for (String row : rows) {
			// The split limit of 7 keeps any tabs inside the free text. lastSerial advances before
			// the remaining checks, so a rejected or malformed row is not retried on the next
			// update.
			String[] fields = row.split("\\t", 7);
			if (fields.length < 7) {
				continue;
			}
			try {
				int serial = Integer.parseInt(fields[0]);
				if (serial <= lastSerial) {
					continue;
				}
				lastSerial = serial;
				int process = Integer.parseInt(fields[1]);
				if (process < 0 || process > 1) {
					continue;
				}
				Message message = new Message();
				message.type = Integer.parseInt(fields[2]);
				message.repeats = Integer.parseInt(fields[3]);
				message.deadline = Long.parseLong(fields[4]);
				int stringId = Integer.parseInt(fields[5]);
				// A non-zero string id uses the resource text. A missing resource becomes an empty
				// string and is dropped here, together with type 0 messages that have no passes
				// and type 2 messages whose deadline has passed.
				message.text = plain(stringId != 0 ? resources.get(stringId) : fields[6]);
				if (message.text == null || message.text.isEmpty()
						|| (message.type == 0 && message.repeats <= 0)
						|| (message.type == 2 && message.deadline <= System.currentTimeMillis() / 1000)) {
					continue;
				}
				if (message.type == 1) {
					// A type 1 message runs for repeats seconds, at least 1. For example, repeats
					// 30 sets expires to now + 30000 ms.
					message.expires = now + Math.max(1, message.repeats) * 1000L;
				}
				// The newest message goes to the front, so pick tries it first.
				pending[process].addFirst(message);
			} catch (NumberFormatException ignored) {
			}
		}
		if (current[0] != null || current[1] != null || !pending[0].isEmpty() || !pending[1].isEmpty()) {
			invalidate.run();
		}
	}

	private Message pick(int process, long now) {
		// Scans from front to back. It discards expired messages and leaves those not yet eligible
		// in place. It removes the first eligible message and stamps the start of its pass.
		for (Iterator<Message> iterator = pending[process].iterator(); iterator.hasNext();) {
			Message message = iterator.next();
			if ((message.type == 1 && now >= message.expires)
					|| (message.type == 2 && message.deadline <= System.currentTimeMillis() / 1000)) {
				iterator.remove();
				continue;
			}
			if (now < message.eligible) {
				continue;
			}
			iterator.remove();
			message.passStarted = now;
			return message;
		}
		return null;
	}

	private String text(Message message, long now) {
		if (message.type != 1) {
			return message.text;
		}
		// Remaining time is rounded up to whole seconds, so 1500 ms left shows 2 wherever %d
		// appears.
		long seconds = Math.max(0, (message.expires - now + 999) / 1000);
		return message.text.replace("%d", Long.toString(seconds));
	}

	void draw(Canvas canvas) {
		long now = SystemClock.elapsedRealtime();
		boolean visible = false;
		for (int process = 0; process < 2; ++process) {
			if (current[process] == null) {
				current[process] = pick(process, now);
			}
			Message message = current[process];
			if (message == null) {
				continue;
			}
			Config style = config[process];
			String value = text(message, now);
			paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			paint.setTextSize(style.font);
			// The text moves half a font height per interval. With font 14 and interval 125 that
			// is 56 units per second, so 2500 ms in, it has moved 140. It starts at the right edge
			// of the viewport.
			float speed = style.font * 0.5f * 1000f / style.interval;
			float passage = speed * (now - message.passStarted) / 1000f;
			float textWidth = paint.measureText(value);
			float visibleWidth = style.width - 2f * style.indentH;
			float x = style.left + style.indentH + visibleWidth - passage;
			if (!hasLeftViewport(x, textWidth, style.left + style.indentH)) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(style.shadow);
				canvas.drawRect(style.left, style.top, style.left + style.width, style.top + style.height, paint);
				paint.setColor(style.text);
				paint.setShadowLayer(1f, 0f, 1f, style.border);
				canvas.save();
				canvas.clipRect(style.left + style.indentH, style.top, style.left + style.width - style.indentH,
						style.top + style.height);
				float y = style.top + style.indentV - paint.getFontMetrics().ascent;
				canvas.drawText(value, x, y, paint);
				canvas.restore();
				paint.clearShadowLayer();
				visible = true;
				continue;
			}
			current[process] = null;
			// A type 0 message with repeats 3 makes three passes before it is dropped. Types 0 and
			// 1 can run again at once, while type 2 waits showInterval between passes.
			if (message.type == 0 && --message.repeats > 0) {
				message.eligible = now;
				pending[process].addLast(message);
			} else if (message.type == 1 && now < message.expires) {
				message.eligible = now;
				pending[process].addLast(message);
			} else if (message.type == 2 && message.deadline > System.currentTimeMillis() / 1000) {
				message.eligible = now + style.showInterval;
				pending[process].addLast(message);
			}
			current[process] = pick(process, now);
			if (current[process] != null) {
				// A next message that is ready asks for a redraw so it can start scrolling.
				visible = true;
			}
		}
		if (visible) {
			invalidate.run();
		}
	}

	void stop() {
		// Drops queued and on-screen messages. The loaded resources and lastSerial stay.
		for (ArrayDeque<Message> queue : pending) {
			queue.clear();
		}
		current[0] = current[1] = null;
	}

	// The text is gone once its right edge reaches the viewport's left edge.
	private static boolean hasLeftViewport(float textLeft, float textWidth, float viewportLeft) {
		return textLeft + textWidth <= viewportLeft;
	}
}
