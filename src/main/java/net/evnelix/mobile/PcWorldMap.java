/*
 * Shows the world map service window. Positions and marker types for each map come from the List
 * section of WorldSet.ini, and each show reloads a snapshot of the current map id and guild
 * occupations. Drawing layers the base window, an animated marker at the current map, and
 * bracketed guild names in per-guild colors over occupied maps. It then asks the panel to redraw
 * 120 ms later, so the marker keeps animating while shown. Any touch or activated control
 * dismisses the window.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PcWorldMap extends PcServiceWindow {
	/**
	 * Only these map ids accept an owning guild; owner pairs naming other ids are dropped.
	 */
	private static final Set<Integer> OCCUPATION_MAPS =
			new HashSet<>(Arrays.asList(
			53, 1, 11, 78, 37, 80, 162, 176));
	/**
	 * Chosen by guild id modulo the 10 entries.
	 */
	private static final int[] GUILD_COLORS = {
		0xffff5900, 0xff00ffff, 0xff00ff78,
		0xffdbc200, 0xff118003, 0xff037d20,
		0xff01136e, 0xff450363, 0xff6b012a,
		0xffad030c
	};
	private static final String[] MARKERS = {
		"City", "Capital", "Cave", "Battlefield",
		"Field", "Others", "Country", "Tong"
	};

	private final PcUi.Control world;
	private final Map<Integer, Guild> occupations =
			new HashMap<>();
	/**
	 * For each marker, the count of consecutive nonzero MobileFrameN values from 0, capped at 32
	 * and at least 1.
	 */
	private final Map<String, Integer> markerFrames =
			new HashMap<>();
	private int map;

	PcWorldMap(PreviewActivity activity)
			throws IOException {
		super(activity, "UiWorldMap");
		bind(PcUi.Kind.IMAGE, "LogoSever");
		bind(PcUi.Kind.BUTTON, "CloseBtn");
		try (Reader input =
				new InputStreamReader(activity.getAssets().open(
						"WorldSet.ini"),
						StandardCharsets.UTF_8)) {
			// Missing List throws, so later world.value calls never see a null control.
			world = PcUi.read(input, "").get("List");
		}
		if (world == null) {
			throw new IOException("Missing WorldSet List");
		}
		for (String marker : MARKERS) {
			PcUi.Control control = controls.get(marker);
			int count = 0;
			if (control != null) {
				// Counting stops at the first zero: MobileFrame0..2 set and MobileFrame3 absent
				// gives 3, and none gives 0, stored as 1.
				while (count < 32 && num(control.value(
						"MobileFrame" + count, "0")) != 0) {
					count++;
				}
			}
			markerFrames.put(marker, Math.max(1, count));
		}
	}

	@Override void show() {
		update();
		super.show();
	}

	/**
	 * Example snapshot "12\n3 Wolves 100 5;53 3" sets map 12, reads guild 3 named Wolves with
	 * goods 100 and tax 5, and records map 53 as occupied by it. Occupations are cleared first, so
	 * missing, one-line or semicolon-free data leaves none.
	 */
	private void update() {
		// First line is the current map id; the rest is "guild tokens;owner tokens".
		String data = PreviewActivity.worldMapSnapshot();
		if (data == null) {
			data = "";
		}
		int newline = data.indexOf('\n');
		map = num(newline < 0 ? data
				: data.substring(0, newline));
		occupations.clear();
		if (newline < 0 || newline + 1 >= data.length()) {
			return;
		}
		String[] sections = data.substring(newline + 1)
				.trim().split(";", -1);
		if (sections.length < 2) {
			return;
		}
		String[] guildTokens = sections[0].trim()
				.split("\\s+");
		String[] ownerTokens = sections[1].trim()
				.split("\\s+");
		Map<Integer, Guild> guilds = new HashMap<>();
		for (int i = 0; i + 3 < guildTokens.length;
				i += 4) {
			int id = num(guildTokens[i]);
			// Guild ids outside 1–19 are skipped, and incomplete token groups at the end are
			// ignored.
			if (id <= 0 || id >= 20) {
				continue;
			}
			Guild guild = new Guild();
			guild.id = id;
			guild.name = guildTokens[i + 1];
			guild.goods = num(guildTokens[i + 2]);
			guild.tax = num(guildTokens[i + 3]);
			guilds.put(id, guild);
		}
		for (int i = 0; i + 1 < ownerTokens.length;
				i += 2) {
			int mapId = num(ownerTokens[i]);
			int guildId = num(ownerTokens[i + 1]);
			if (OCCUPATION_MAPS.contains(mapId)
					&& guilds.containsKey(guildId)) {
				occupations.put(mapId,
						guilds.get(guildId));
			}
		}
	}

	/**
	 * Reads "<id>_MapPos" as "x,y"; a missing or unparsable entry gives null, and callers skip
	 * that map.
	 */
	private float[] position(int mapId) {
		String[] parts = world.value(
				mapId + "_MapPos", "").split(",");
		if (parts.length < 2) {
			return null;
		}
		try {
			return new float[] {
				Float.parseFloat(parts[0].trim()),
				Float.parseFloat(parts[1].trim())
			};
		} catch (Exception ignored) {
			return null;
		}
	}

	private void marker(Canvas canvas) {
		float[] point = position(map);
		if (point == null) {
			return;
		}
		String type = world.value(
				map + "_MapType", "Others");
		PcUi.Control marker = null;
		for (String key : MARKERS) {
			if (key.equalsIgnoreCase(type)) {
				marker = controls.get(key);
				break;
			}
		}
		if (marker == null) {
			marker = controls.get("Others");
		}
		if (marker == null) {
			return;
		}
		int frameCount = markerFrames.getOrDefault(
				marker.name, 1);
		// Advances one frame per 120 ms: with 3 frames at uptime 1000 ms, 1000/120 = 8 and 8 % 3 =
		// 2, so MobileFrame2 is used.
		int frame = (int) ((SystemClock.uptimeMillis()
				/ 120) % frameCount);
		int image = num(marker.value(
				"MobileFrame" + frame, "0"));
		if (image == 0) {
			image = marker.image();
		}
		Bitmap bitmap = sprites.bitmap(image);
		if (bitmap == null) {
			return;
		}
		paint.setColor(0xffffffff);
		// Centers the sprite on the map point, then shifts it by 30,18.
		canvas.drawBitmap(bitmap,
				point[0] - bitmap.getWidth() / 2f + 30f,
				point[1] - bitmap.getHeight() / 2f + 18f,
				paint);
	}

	@Override void draw(Canvas canvas) {
		drawBase(canvas);
		marker(canvas);
		paint.setTypeface(Typeface.create(
				"sans-serif", Typeface.NORMAL));
		paint.setTextSize(12f);
		paint.setShadowLayer(1f, 0f, 1f, 0xff000000);
		for (Map.Entry<Integer, Guild> entry
				: occupations.entrySet()) {
			float[] point = position(entry.getKey());
			if (point == null) {
				continue;
			}
			Guild guild = entry.getValue();
			paint.setColor(GUILD_COLORS[guild.id
					% GUILD_COLORS.length]);
			String label = "[" + guild.name + "]";
			canvas.drawText(label,
					point[0] + 2f,
					point[1] + 22f, paint);
		}
		paint.clearShadowLayer();
		if (panel != null) {
			// A delayed redraw re-enters draw, which keeps the marker frame cycling.
			panel.postInvalidateDelayed(120L);
		}
	}

	/**
	 * Any touch, down or up, closes the map.
	 */
	@Override void touch(float screenX,
			float screenY, boolean down) {
		dismiss();
	}

	@Override void activate(String name) {
		dismiss();
	}

	private static final class Guild {
		int id;
		String name = "";
		int goods;
		int tax;
	}
}
