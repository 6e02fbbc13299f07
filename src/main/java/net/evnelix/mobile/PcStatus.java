/*
 * Renders a character status panel onto a Canvas from two inputs: an int[] info array passed to
 * draw and key/value fields parsed from PreviewActivity.statusSnapshot(). The constructor loads an
 * experience table and a tab-separated asset table of faction icons, rebirth icon frames and
 * titles. A caller is expected to call refresh() to re-parse the snapshot and learn whether a
 * redraw is needed, then call draw(). Touches go through hit() to pick a control and click() to
 * act on it, and scroll() moves the row lists. The page, subpage, scroll and pendingAt fields are
 * shared state: clicks change them, and drawing and hit testing read them.
 */
package net.evnelix.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.evnelix.mobile.preview.R;

final class PcStatus {
	/**
	 * The index in this array is the page number kept in page, so 0 is the base info page and 1 to
	 * 4 are the row-list pages built by rows().
	 */
	static final String[] PAGES = {
		"Button_PageBaseInfo", "Button_PageOffence", "Button_PageDefnce",
		"Button_PageHideProp", "Button_PagePoint"
	};
	/**
	 * Index i matches the attribute index passed to allocate and PreviewActivity.addAttribute, and
	 * the value shown from info[base + 29 + i].
	 */
	private static final String[] ADD = {
		"AddStrength", "AddDexterity", "AddVitality", "AddEnergy"
	};

	private final PreviewActivity activity;
	private final Map<String, PcUi.Control> layout;
	private final PcUiRenderer ui;
	private final PcSprites sprites;
	private final Runnable invalidate;
	/**
	 * Table parsed from level-exp.tsv, looked up by level and rebirth count through
	 * PcHudLayout.fullExperience.
	 */
	private final long[][] experience;
	/**
	 * Filled by refresh from the snapshot and cleared whenever the snapshot changes; get() returns
	 * 0 for a missing key, so value() and reduction() check containsKey to tell a missing key from
	 * a real zero.
	 */
	private final Map<String, Integer> fields = new HashMap<>();
	/**
	 * Faction id mapped to a sprite frame, from "F" rows of status-assets.tsv.
	 */
	private final Map<Integer, Integer> factions = new HashMap<>();
	/**
	 * Rebirth count mapped to a list of frames that draw cycles as an animation; "R" rows append
	 * in file order, so duplicate ids add more frames.
	 */
	private final Map<Integer, List<Integer>> rebirthIcons = new HashMap<>();
	private final Map<Integer, String> titles = new HashMap<>();
	private final Paint paint = new Paint(
		Paint.ANTI_ALIAS_FLAG);
	private final List<PcUi.Control> tabs = new ArrayList<>();
	/**
	 * scroll is the first visible row in drawRows, and maxScroll is recomputed on every drawRows
	 * call; pendingRevision holds the attributeRevision value read when points were last sent.
	 */
	private int page, subpage, scroll, maxScroll, pendingRevision;
	/**
	 * Uptime in milliseconds when an attribute request was sent; 0 means nothing is pending and
	 * re-enables the add buttons.
	 */
	private long pendingAt;
	private boolean totalResist = true;
	private boolean equipmentLocked;
	/**
	 * Starts as an empty string, so the first refresh always counts as a change, even when the
	 * snapshot is null.
	 */
	private String lastSnapshot = "";
	/**
	 * Created lazily on the first allocation and reused after that.
	 */
	private PcGetString attributeDialog;

	PcStatus(PreviewActivity activity, Map<String, PcUi.Control> layout,
		PcUiRenderer ui, PcSprites sprites, Runnable invalidate)
		throws IOException {
		this.activity = activity;
		this.layout = layout;
		this.ui = ui;
		this.sprites = sprites;
		this.invalidate = invalidate;
		try (Reader reader = new InputStreamReader(
			activity.getAssets().open("level-exp.tsv"),
			StandardCharsets.ISO_8859_1)) {
			experience = PcHudLayout.experience(reader);
		}
		try (BufferedReader reader = new BufferedReader(
			new InputStreamReader(activity.getAssets()
				.open("status-assets.tsv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit of 3 keeps any tabs inside the third cell, such as in a title; lines
				// with fewer cells are skipped, while a non-numeric id throws
				// NumberFormatException out of the constructor.
				String[] cells = line.split("\t", 3);
				if (cells.length != 3)
					continue;
				int id = Integer.parseInt(cells[1]);
				if (cells[0].equals("F"))
					factions.put(id, (int)Long.parseLong(cells[2]));
				else if (cells[0].equals("R"))
					rebirthIcons.computeIfAbsent(id, ignored -> new ArrayList<>())
						.add((int)Long.parseLong(cells[2]));
				else if (cells[0].equals("T"))
					titles.put(id, cells[2]);
			}
		}
		// These loops null-check because a name may be absent from the layout; the controls after
		// them are dereferenced directly and must exist.
		for (String name : PAGES) {
			PcUi.Control c = control(name);
			if (c != null) c.enabled = true;
		}
		for (String name : ADD) {
			PcUi.Control c = control(name);
			if (c != null) c.enabled = true;
		}
		control("ResitTipBtn").enabled = true;
		control("MaskFeature").enabled = true;
		// The lock flag lives in the activity's private preferences; click writes it back whenever
		// it is toggled.
		equipmentLocked = activity.getPreferences(Context.MODE_PRIVATE)
			.getBoolean("lockInOutEquip", false);
		control("LockInOutEquip").enabled = true;
		configure();
	}
	private PcUi.Control control(String n) {
		// Every status control is keyed with the "Status." prefix, which click strips with
		// substring(7).
		return layout.get("Status." + n);
	}
	int get(String key) { return fields.getOrDefault(key, 0); }

	/**
	 * Returns true when the caller should redraw: the snapshot text changed, a pending allocation
	 * just ended, or a rebirth animation is playing.
	 */
	boolean refresh() {
		String snapshot = PreviewActivity.statusSnapshot();
		boolean changed = !Objects.equals(lastSnapshot, snapshot);
		if (changed) {
			lastSnapshot = snapshot;
			fields.clear();
			// A null snapshot leaves fields empty; lines that are not exactly two tab-separated
			// cells, or that hold a non-integer value, are dropped.
			if (snapshot != null)
				for (String line : snapshot.split("\n")) {
					String[] cells = line.split("\t");
					if (cells.length == 2) try {
						fields.put(cells[0], Integer.parseInt(cells[1]));
					} catch (NumberFormatException ignored) {}
				}
		}
		// A pending allocation ends when the server's attributeRevision differs from the value
		// recorded at send time, or after 10000 ms; forcing changed makes the caller redraw so the
		// add buttons and notice update.
		if (pendingAt != 0 && (get("attributeRevision") != pendingRevision
			|| SystemClock.uptimeMillis() - pendingAt > 10000)) {
			pendingAt = 0;
			changed = true;
		}
		// Any positive rebirth count keeps this true, so the rebirth icon frame chosen from uptime
		// in draw keeps advancing.
		return changed || get("rebirth") > 0;
	}

	/**
	 * Must run after any change to page or subpage, because hit and draw read tabs and the checked
	 * states only from what this builds.
	 */
	private void configure() {
		for (int i = 0; i < PAGES.length; i++) {
			PcUi.Control c = control(PAGES[i]);
			if (c != null) c.checked = i == page;
		}
		control("PageBaseInfo").visible = page == 0;
		control("Page").visible = page != 0;
		tabs.clear();
		// Page 2 gets five tabs and page 3 gets three; every other page gets none, which leaves
		// tabs empty.
		String[] labels = page == 2 ? new String[] {
			"T.gian", "Kháng", "P.hồi", "Tỷ lệ", "Phản"
		} : page == 3 ? new String[] {
			"Tăng cường", "Nhiệm vụ", "Sách võ"
		} : new String[0];
		PcUi.Control template = control("TabBtn");
		PcUi.Control container = control("Page");
		for (int i = 0; i < labels.length; i++) {
			// Copies the template's properties so each tab carries its own label without changing
			// the shared template.
			Map<String, String> values = new HashMap<>(template.properties);
			values.put("label", labels[i]);
			PcUi.Control tab = new PcUi.Control(
				"Status.Sub" + i, values);
			tab.kind = PcUi.Kind.BUTTON;
			tab.parent = container;
			// Tabs sit side by side at the template width; with template.w 40, tab 2 starts at
			// container.x + template.x + 80. The name "Status.Sub" + i lets click recover i.
			tab.x = container.x + template.x + template.w * i;
			tab.y = container.y + template.y;
			tab.checked = i == subpage;
			tabs.add(tab);
		}
	}

	private void text(Canvas canvas, String name, String value) {
		ui.text(canvas, control(name), value);
	}
	/**
	 * Centers the sprite frame inside the control's box and draws it unfiltered; it does nothing
	 * when the control or the bitmap is missing.
	 */
	private void icon(Canvas canvas, String name, int frame) {
		PcUi.Control c = control(name);
		Bitmap bitmap = sprites.bitmap(frame);
		if (c == null || bitmap == null) return;
		paint.setColor(Color.WHITE);
		paint.setFilterBitmap(false);
		canvas.drawBitmap(bitmap, c.x + (c.w - bitmap.getWidth()) / 2f,
			c.y + (c.h - bitmap.getHeight()) / 2f, paint);
	}

	/**
	 * The panel frame and buttons are drawn first, so they still appear when info is too short for
	 * the stat block.
	 */
	void draw(Canvas canvas, int[] info, String name) {
		PcUi.Control main = control("Main");
		ui.image(canvas, main, 0, 0);
		ui.text(canvas, control("Title"), null);
		for (String button : PAGES) ui.button(canvas, control(button));
		ui.button(canvas, control("Close"));
		control("LockInOutEquip").checked = equipmentLocked;
		ui.button(canvas, control("LockInOutEquip"));
		control("MaskFeature").enabled = get("maskFeature") >= 0;
		control("MaskFeature").checked = get("maskFeature") == 1;
		ui.button(canvas, control("MaskFeature"));
		for (String button : new String[] {
			"Utils_Button", "ChienMa_Button", "KinhMach_Button",
			"DongHanh_Button", "CheTao_Button", "BtnLock", "BtnBind",
			"BtnUnBind"
		}) {
			PcUi.Control c = control(button);
			if (c != null) {
				// Only these four buttons are enabled, and they are the ones that hit and click
				// respond to.
				c.enabled = button.equals("KinhMach_Button")
					|| button.equals("CheTao_Button")
					|| button.equals("DongHanh_Button")
					|| button.equals("ChienMa_Button");
				ui.button(canvas, c);
			}
		}
		// The stat block starts after a variable-length prefix; with info[5] = 10 and info[6] = 2,
		// base is 41, offence 74 and player 81, and drawing stops if index 81 is outside info.
		int base = info[5] + 7 + info[6] * 12, offence = base + 33;
		int player = base + 40;
		if (player >= info.length) return;
		text(canvas, "Name", name);
		text(canvas, "XungHieu", titles.getOrDefault(get("rankId"), ""));
		text(canvas, "Level", info[base + 13] + "");
		text(canvas, "Life", info[base + 6] < 0 ? "—"
			: info[base + 6] + "");
		text(canvas, "Mana", info[base + 8] < 0 ? "—"
			: info[base + 8] + "");
		text(canvas, "Prestige", get("nRepute") + "");
		text(canvas, "FuYuan", get("nFuYuan") + "");
		text(canvas, "PKValue", get("pk") + "");
		// A world rank is shown only when it is between 1 and 99; any other value shows "?".
		text(canvas, "WorldRank", get("worldRank") > 0
			&& get("worldRank") < 100 ? get("worldRank") + "" : "?");
		text(canvas, "TransLifeText", "Trùng sinh: "
			+ (get("rebirth") > 0 ? get("rebirth") : "?"));
		// Faction 255 is looked up as -1; an unknown faction falls back to frame 0.
		icon(canvas, "FactionIcon", factions.getOrDefault(
			get("faction") == 255 ? -1 : get("faction"), 0));
		List<Integer> rebirth = rebirthIcons.get(get("rebirth"));
		if (rebirth != null && !rebirth.isEmpty())
			icon(canvas, "TransLife", rebirth.get((int)(
				SystemClock.uptimeMillis() / 100 % rebirth.size())));
		PcUi.Control container = control(page == 0 ? "PageBaseInfo" : "Page");
		ui.image(canvas, container, container.x, container.y);
		if (page == 0) {
			long full = PcHudLayout.fullExperience(
				experience, info[base + 13], get("rebirth"));
			long exp = Math.max(0, get("experience"));
			if (full > 0) exp = Math.min(exp, full);
			text(canvas, "Exp", exp + "/" + (full > 0 ? full : "—"));
			String[] attributes = {
				"Strength", "Dexterity", "Vitality", "Energy"
			};
			boolean known = get("known") != 0;
			for (int i = 0; i < 4; i++) {
				text(canvas, attributes[i], known
					? info[base + 29 + i] + "" : "—");
				PcUi.Control add = control(ADD[i]);
				// Add buttons are enabled only while info reports remaining points and no request
				// is pending.
				add.enabled = info[base + 14] > 0 && pendingAt == 0;
				ui.button(canvas, add);
			}
			text(canvas, "RemainPoint", info[base + 14] + "");
			text(canvas, "Defense", known ? info[base + 19] + "" : "—");
			text(canvas, "MoveSpeed", known ? info[base + 20] + "" : "—");
			text(canvas, "AttackSpeed", known ? zero(info[base + 22])
				+ "/" + zero(info[base + 23]) : "—");
			text(canvas, "Damage", damage(info, offence, false));
			text(canvas, "Damage2", damage(info, offence, true));
			text(canvas, "Attack", info[base + 39] != 0
				? (info[player] == 0 ? "/" : info[player] + "") : "—");
			String[] resists = {
				"ResistPhy", "ResistCold", "ResistLighting",
				"ResistFire", "ResistPoison"
			};
			for (int i = 0; i < resists.length; i++) {
				// When totalResist is on, the value comes from the "res" keys; otherwise it comes
				// from the "resItem" keys. Both show "—" until known is nonzero.
				text(canvas, resists[i], totalResist
					? (known ? get((totalResist ? "res" : "resItem") + i)
						+ "%" : "—")
					: (get("known") != 0 ? get("resItem" + i) + "%" : "—"));
				// resPlus values are stored in hundredths, so 1250 is shown as "+12.5%"; a zero
				// shows nothing.
				int plus = get("resPlus" + i);
				text(canvas, resists[i] + "Plus", get("known") != 0 && plus != 0
					? "+" + decimal(plus / 100.0) + "%" : "");
			}
			PcUi.Control tip = control("ResitTipBtn");
			tip.checked = totalResist;
			ui.button(canvas, tip);
		} else {
			drawRows(canvas, rows(info, offence));
			for (PcUi.Control tab : tabs) ui.button(canvas, tab);
		}
		// The waiting notice stays on screen until refresh clears pendingAt.
		if (pendingAt != 0) {
			paint.setTextSize(10);
			paint.setColor(0xffffff00);
			canvas.drawText("Đang chờ cộng điểm…", 12, 440, paint);
		}
	}
	private static String zero(int value) {
		return value == 0 ? "-" : Integer.toString(value);
	}
	/**
	 * Formats to two decimals and then strips trailing zeros and a bare dot: 12.50 becomes "12.5"
	 * and 3.00 becomes "3".
	 */
	private static String decimal(double value) {
		return String.format(Locale.ROOT, "%.2f", value)
			.replaceAll("\\.?0+$", "");
	}
	/**
	 * The first of three slots is a presence flag and the next two are the damage bounds in either
	 * order; the second hand reads the block shifted by 3.
	 */
	private static String damage(int[] info, int base, boolean second) {
		int i = base + (second ? 3 : 0);
		return info[i] == 0 ? "—" : zero(Math.min(info[i + 1], info[i + 2]))
			+ "/" + zero(Math.max(info[i + 1], info[i + 2]));
	}
	/**
	 * Shows "—" until the snapshot marks stats as known and contains the key; reduction negates
	 * the value, so a stored -15 is shown as 15.
	 */
	private String value(String key, String suffix) {
		return get("known") != 0 && fields.containsKey(key)
			? get(key) + suffix : "—";
	}
	private String reduction(String key, String suffix) {
		return get("known") != 0 && fields.containsKey(key)
			? -get(key) + suffix : "—";
	}
	private String percent(String key) { return value(key, "%"); }
	private String pair(String first, String second) {
		return percent(first) + " / " + percent(second);
	}
	private void row(List<String[]> rows, String label, String... cells) {
		String[] row = new String[cells.length + 1];
		row[0] = label;
		System.arraycopy(cells, 0, row, 1, cells.length);
		rows.add(row);
	}
	// A leading "#" marks a header row.
	private void title(List<String[]> rows, String label, String... cells) {
		row(rows, "#" + label, cells);
	}
	/**
	 * Builds the label-plus-cells rows for the current page and subpage; page 0 draws its own
	 * fields and never calls this.
	 */
	private List<String[]> rows(int[] info, int offence) {
		List<String[]> rows = new ArrayList<>();
		if (page == 1) {
			title(rows, "Lực tay");
			row(rows, "Tay trái", damage(info, offence, false));
			row(rows, "Tay phải", damage(info, offence, true));
			title(rows, "Sát thương", "Ngoại công", "Nội công");
			String[] labels = {"STVL (%)", "STVL (đ)", "Độc sát", "Băng sát",
				"Hỏa sát", "Lôi sát"};
			for (int i = 0; i < labels.length; i++)
				row(rows, labels[i], value("damagePhysical" + i,
					i == 0 ? "%" : "đ"), i == 0 ? "" : value(
					"damageMagic" + i, "đ"));
		} else if (page == 4) {
			title(rows, "Cày điểm");
			String[] labels = {"Hoạt động", "Tích lũy", "Vinh dự", "Cống hiến",
				"Xu khóa", "Phúc duyên", "Danh vọng"};
			String[] keys = {"nActivity", "nAccNum", "nHonor", "nRespect",
				"nXuKhoa", "nFuYuan", "nRepute"};
			for (int i = 0; i < labels.length; i++)
				row(rows, labels[i], get(keys[i]) + "");
			title(rows, "Mở rộng");
			row(rows, "Rương vô hạn", get("m_Task_RuongVoHan") > 0
				? "Đã đăng ký" : "Chưa");
			row(rows, "Thẻ tháng", get("m_TheThang") + " ngày");
			row(rows, "Bán rác x2", get("m_x2BanRac") + " ngày");
			row(rows, "Vé hoạt động", get("m_VeHD") + " điểm");
			row(rows, "Vé thưởng TK", get("m_VeThuongTK") + " điểm");
		} else if (page == 3 && subpage == 0) {
			title(rows, "Tăng cường");
			row(rows, "May mắn", value("m_LuckyV", "") + " + "
				+ percent("m_LuckyP"));
			row(rows, "Tổng may mắn", get("known") != 0
				? Long.toString((long)get("m_LuckyV")
					* (get("m_LuckyP") + 100) / 100) : "—");
			row(rows, "Trang bị rơi thêm", percent("m_Lucky2P"));
			row(rows, "Kinh nghiệm gia tăng", percent("m_ExpEnhance"));
			row(rows, "Kinh nghiệm luyện skill", percent("m_ExpSkillsEnchance"));
		} else if (page == 3 && subpage == 1) {
			title(rows, "Sát thủ");
			row(rows, "Sát thủ kiếm", get("STKiem") + "");
			row(rows, "Tích lũy", get("BossSatThu") + "/50");
			title(rows, "Dã tẩu");
			row(rows, "Chuỗi nhiệm vụ", get("DT_ChuoiNhiemVu") + "");
			row(rows, "Mảnh SHXT", get("DT_ManhSHXT") + "");
		} else if (page == 3) {
			title(rows, "Sách võ");
			String[] labels = {"Tiềm năng cộng thêm", "Kiếm hiệp mật tịch",
				"VLMT - Cày chay", "Tẩy tủy kinh", "TTK - Cày chay",
				"Phong Nguyệt Quả Dung", "Công Nguyệt Phù Dung"};
			String[] keys = {"TiemNang", "VLMT", "VLMT_CC", "TTK", "TTK_CC",
				"QuaNguyet", "CongNguyet"};
			for (int i = 0; i < labels.length; i++)
				row(rows, labels[i], get(keys[i]) + (i == 0 ? ""
					: "/10"));
		} else if (page == 2 && subpage == 0) {
			title(rows, "Khống chế", "Tăng", "Kéo dài", "Kháng", "Giảm");
			String[] labels = {"Thọ thương", "Định thân", "Đóng băng",
				"Tê liệt", "Làm choáng"};
			String[] hit = {"m_TangHitRecover", "m_TangReduceFixedMove",
				"m_TangReduceFrozen", "m_TangReducePalsy", "m_TangReduceLight"};
			String[] lengthen = {"magic_hurttime_enhance_v",
				"magic_antimovetime_enhance_v", "magic_frozentime_enhance_v",
				"magic_palsytime_enhance_v", "magic_stuntime_enhance_v"};
			String[] avoid = {"m_GiamHitRecover", "m_GiamReduceFixedMove",
				"m_GiamReduceFrozen", "m_GiamReducePalsy", "m_GiamReduceLight"};
			String[] element = {"physics", "poison", "cold", "fire", "lighting"};
			for (int i = 0; i < labels.length; i++)
				row(rows, labels[i], percent(hit[i]),
					value(lengthen[i], "đ"), reduction(avoid[i], "%"),
					reduction("magic_statereduce_" + element[i] + "_v", "đ"));
			title(rows, "Thời gian", "Giảm", "Giãn cách");
			String[] reduce = {"m_ReduceHurt", "m_ReduceFixedMove",
				"m_ReduceFrozen", "m_ReducePalsy", "m_ReduceLight"};
			for (int i = 0; i < labels.length; i++)
				row(rows, labels[i], reduction(reduce[i], "%"), get("known")
					== 0 ? "—" : String.format(Locale.ROOT,
						"%.1fs", Math.abs(get("magic_state_delay_"
							+ element[i] + "_v")) / 18.0));
			row(rows, "Làm chậm", reduction("m_ReduceCold", "%"));
			row(rows, "Bị bỏng", reduction("m_ReduceFire", "%"));
			row(rows, "Trúng độc", reduction("m_ReducePoison", "%"));
			row(rows, "Vết thương sâu", reduction("m_AntiHeal", "%"));
		} else if (page == 2 && subpage == 1) {
			title(rows, "Kháng ngũ hành", "(%)", "Điểm", "Tối đa");
			String[] labels = {"Phòng thủ", "Kháng độc", "Kháng băng", "Kháng hỏa",
				"Kháng lôi"};
			String[] element = {"physics", "poison", "cold", "fire", "lighting"};
			// Maps each row to its resist key index, so the row labelled with index 1 in labels
			// reads res4 and resPlus4.
			int[] resist = {0, 4, 1, 3, 2};
			for (int i = 0; i < labels.length; i++)
				row(rows, labels[i], get("known") != 0
					? get("res" + resist[i]) + "%" : "—",
					value("magic_" + element[i] + "res_v", ""),
					get("known") != 0 ? decimal(get("resPlus"
						+ resist[i]) / 100.0) + "%" : "—");
			title(rows, "", "Bỏ qua", "Gây ra", "Nhận vào", "T.tiêu");
			String[] names = {"Kim", "Mộc", "Thủy", "Hỏa", "Thổ"};
			String[] code = {"kim", "moc", "thuy", "hoa", "tho"};
			String[] anti = {"nAntiPhyDef", "nAntiPoisonDef",
				"nAntiCoolDef", "nAntiFireDef", "nAntiLightDef"};
			for (int i = 0; i < names.length; i++)
				row(rows, "Hệ " + names[i], get("known") != 0
					? decimal(get(anti[i]) / 100.0) + "%" : "—",
					percent("magic_st_" + code[i] + "_tang"),
					reduction("magic_st_" + code[i] + "_giam", "%"),
					reduction("magic_" + element[i] + "damage_reduce_p", "%"));
		} else if (page == 2 && subpage == 2) {
			title(rows, "Gia tăng");
			row(rows, "Sinh lực", percent("m_AddLifeP") + " + "
				+ value("m_AddLifeV", "đ"));
			row(rows, "Nội lực", percent("m_AddManaP") + " + "
				+ value("m_AddManaV", "đ"));
			title(rows, "", "Sinh lực", "Nội lực");
			row(rows, "Hút", percent("m_LifeStolen"), percent("m_ManaStolen"));
			row(rows, "Phục hồi mỗi giây", value("m_LifeReplenishV", ""),
				value("m_ManaReplenishV", ""));
			row(rows, "Hiệu suất phục hồi", percent("m_LifeReplenishP"),
				percent("m_ManaReplenishP"));
		} else if (page == 2 && subpage == 3) {
			title(rows, "", "Tỷ lệ", "Kháng");
			row(rows, "Chí mạng", percent("m_DeadlyStrikeP"),
				percent("m_DeadlyStrikeResP"));
			row(rows, "Chí tử", percent("m_FatallyStrikeEnhanceP"),
				percent("m_FatallyStrikeResP"));
			title(rows, "", "Tỷ lệ", "Bỏ qua");
			row(rows, "Trọng kích", percent("m_EnhanceHit_p"),
				percent("m_AntiEnhanceHit_p"));
			row(rows, "Né ngoại công", percent("m_AvoidPhysicDamage_p"),
				percent("magic_anti_avoid_physic_damage"));
			row(rows, "Né nội công", percent("m_AvoidMagicDamage_p"),
				percent("magic_anti_avoid_magic_damage"));
			row(rows, "Hóa giải", percent("magic_block_rate"),
				percent("magic_anti_block_rate"));
			row(rows, "Công kích kỹ năng", percent("m_SkillEnhanceP"));
			row(rows, "Sát thương chí mạng", percent("critical_damage_p"));
		} else if (page == 2) {
			title(rows, "Phản đòn", "(%)", "Điểm");
			row(rows, "Cận chiến", percent("m_MeleeDmgRetPercent"),
				value("m_MeleeDmgRet", ""));
			row(rows, "Tầm xa", percent("m_RangeDmgRetPercent"),
				value("m_RangeDmgRet", ""));
			// The poison row is added only when either of its values is nonzero, so the row count
			// on this tab can vary.
			if (get("m_PoisonDamageReturn") > 0
				|| get("m_PoisonDamageReturnPercent") != 0)
				row(rows, "Độc sát", percent("m_PoisonDamageReturnPercent"),
					value("m_PoisonDamageReturn", ""));
			row(rows, "Kháng phản đòn", percent("m_ReturnResPercent"));
			row(rows, "Phản / Kháng bùa", pair("m_ReturnSkillPercent",
				"m_IgnoreSkillPercent"));
			title(rows, "Khiên", "(%)", "Điểm");
			row(rows, "Nội lực hộ thân", percent("m_ManaShield_p"),
				value("m_Shield_v", ""));
			row(rows, "Triệt tiêu ST", percent("m_Shield_p"));
			row(rows, "Bỏ qua triệt tiêu", percent("m_AntiShield_p"));
			row(rows, "Chuyển hóa", percent("m_Damage2Mana"));
		}
		return rows;
	}
	/**
	 * Lays rows out 17 px apart inside the content list, clamps scroll to the new maximum, and
	 * draws a scrollbar when not every row fits.
	 */
	private void drawRows(Canvas canvas, List<String[]> rows) {
		PcUi.Control container = control("Page"), lists = control("ContentList");
		float x = container.x + lists.x, y = container.y + lists.y;
		float right = x + lists.w;
		// When tabs exist, the list ends 2 px above the tab buttons so rows never overlap them.
		float bottom = y + Math.min(lists.h, tabs.isEmpty()
			? container.h - 10 : (control("TabBtn").y - lists.y - 2));
		// A 170 px area shows 10 rows; with 14 rows, maxScroll becomes 4.
		int visible = Math.max(1, (int)((bottom - y) / 17));
		maxScroll = Math.max(0, rows.size() - visible);
		scroll = Math.min(scroll, maxScroll);
		canvas.save();
		canvas.clipRect(x, y, right, bottom);
		paint.setTypeface(Typeface.create("sans-serif",
			Typeface.NORMAL));
		paint.setShadowLayer(1, 0, 1, 0xff000000);
		for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
			String[] cells = rows.get(i);
			boolean header = cells[0].startsWith("#");
			paint.setColor(header ? 0xff00ff00 : 0xffffd94e);
			float rowY = y + (i - scroll) * 17 + 13;
			int columns = cells.length - 1;
			// More columns leave less room for the label and use smaller text: over 3 columns
			// gives an 85 px label at size 9.
			float label = columns > 3 ? 85 : columns > 1 ? 110 : 145;
			paint.setTextSize(columns > 3 ? 9 : 11);
			canvas.drawText(header ? cells[0].substring(1) : cells[0],
				x + 2, rowY, paint);
			for (int j = 1; j < cells.length; j++) {
				float area = right - x - label - 7;
				// Splits the area after the label into equal columns and right-aligns cell j at
				// its column's end, so the last column ends 7 px from the right edge.
				float end = right - 7 - area * (columns - j)
					/ Math.max(1, columns);
				float size = paint.getTextSize();
				float width = area / Math.max(1, columns) - 2;
				// Text that is too wide is scaled down to fit, but never below size 8; the size is
				// restored before the next cell.
				if (paint.measureText(cells[j]) > width)
					paint.setTextSize(Math.max(8f, width * size
						/ paint.measureText(cells[j])));
				canvas.drawText(cells[j], end - paint.measureText(cells[j]),
					rowY, paint);
				paint.setTextSize(size);
			}
		}
		paint.clearShadowLayer();
		canvas.restore();
		if (maxScroll > 0) {
			paint.setColor(0xff5f645a);
			canvas.drawRect(right - 3, y, right, bottom, paint);
			paint.setColor(0xffb4ae7b);
			// The thumb height is proportional to visible rows over total rows, and its top moves
			// in proportion to scroll over maxScroll.
			float h = (bottom - y) * visible / rows.size();
			float top = y + (bottom - y - h) * scroll / maxScroll;
			canvas.drawRect(right - 3, top, right, top + h, paint);
		}
	}

	/**
	 * Only the row-list pages scroll, and only for touches inside the container within 180 px of
	 * its top; each 12 units of dy moves one row, clamped to the range 0 to maxScroll.
	 */
	boolean scroll(float x, float y, float dy) {
		PcUi.Control container = control("Page");
		if (page == 0 || x < container.x || x > container.x + container.w
			|| y < container.y || y > container.y + 180) return false;
		scroll = Math.max(0, Math.min(maxScroll,
			scroll + (int)(dy / 12)));
		return true;
	}
	/**
	 * Checks controls in a fixed priority order; the add buttons and the resist toggle are
	 * hit-testable only on page 0, and null means nothing was hit.
	 */
	PcUi.Control hit(float x, float y) {
		for (String name : new String[] {"DongHanh_Button", "ChienMa_Button"})
			if (ui.hit(control(name), x, y)) return control(name);
		if (ui.hit(control("CheTao_Button"), x, y)) return control("CheTao_Button");
		if (ui.hit(control("KinhMach_Button"), x, y))
			return control("KinhMach_Button");
		if (ui.hit(control("MaskFeature"), x, y)) return control("MaskFeature");
		if (ui.hit(control("LockInOutEquip"), x, y))
			return control("LockInOutEquip");
		for (String primary : PAGES)
			if (ui.hit(control(primary), x, y)) return control(primary);
		if (page == 0) for (String point : ADD)
			if (ui.hit(control(point), x, y)) return control(point);
		if (page == 0 && ui.hit(control("ResitTipBtn"), x, y))
			return control("ResitTipBtn");
		for (PcUi.Control tab : tabs) if (ui.hit(tab, x, y)) return tab;
		return null;
	}

	void click(PcUi.Control control) {
		// Removes the 7-character "Status." prefix that every control name carries.
		String n = control.name.substring(7);
		if (n.equals("DongHanh_Button")) {
			activity.showCompanion();
			return;
		}
		if (n.equals("ChienMa_Button")) {
			activity.showRise();
			return;
		}
		if (n.equals("CheTao_Button")) {
			activity.showLifeSkill();
			return;
		}
		if (n.equals("KinhMach_Button")) {
			activity.showMeridians();
			return;
		}
		if (n.equals("MaskFeature")) {
			// Sends action 4 without changing local state; the checked and enabled state follow
			// maskFeature from the next snapshot.
			PreviewActivity.playerAction(4);
			return;
		}
		if (n.equals("LockInOutEquip")) {
			equipmentLocked = !equipmentLocked;
			activity.getPreferences(Context.MODE_PRIVATE)
				.edit().putBoolean("lockInOutEquip", equipmentLocked)
				.apply();
			invalidate.run();
			return;
		}
		for (int i = 0; i < PAGES.length; i++)
			if (n.equals(PAGES[i])) {
				page = i;
				// Switching pages resets the subpage and scroll, then rebuilds the tabs for the
				// new page.
				scroll = subpage = 0;
				configure();
				invalidate.run();
				return;
			}
		if (n.startsWith("Sub")) {
			// Reads the tab index from the name built in configure, so "Sub2" selects subpage 2.
			subpage = Integer.parseInt(n.substring(3));
			scroll = 0;
			configure();
			invalidate.run();
		} else if (n.equals("ResitTipBtn")) {
			totalResist = !totalResist;
			invalidate.run();
		} else for (int i = 0; i < ADD.length; i++)
			if (n.equals(ADD[i])) allocate(i);
	}

	/**
	 * Exposes the persisted lock flag toggled by the LockInOutEquip button.
	 */
	boolean equipmentLocked() { return equipmentLocked; }
	private void allocate(int index) {
		// Refreshes first so the point limit offered in the dialog matches the latest snapshot.
		refresh();
		int points = get("attributePoints");
		if (points <= 0 || pendingAt != 0) return;
		String[] names = {"Sức mạnh", "Thân pháp", "Sinh khí", "Nội công"};
		try {
			if (attributeDialog == null)
				attributeDialog = new PcGetString(activity);
			attributeDialog.showSkillPoints(activity.getString(
				R.string.status_add_attribute_title, names[index]), points,value -> {
				// A non-numeric value throws NumberFormatException out of this callback.
				int amount = Integer.parseInt(value);
				// Re-reads the snapshot and checks the amount again, because points may have
				// changed or a request may have started while the dialog was open.
				refresh();
				if (pendingAt != 0 || amount < 1
					|| amount > get("attributePoints")) {
					Toast.makeText(activity, "Số điểm phải từ 1 đến "
						+ get("attributePoints")
						+ ". Hãy chờ đồng bộ nếu vừa cộng điểm.",
						Toast.LENGTH_SHORT).show();
					return false;
				}
				if (!PreviewActivity.addAttribute(index, amount)) {
					Toast.makeText(activity, R.string.ui_chua_the_cong_diem_hay_cho_dong_bo,
						Toast.LENGTH_SHORT).show();
					return false;
				}
				// Records the current revision; refresh ends the pending state once the snapshot
				// reports a different revision or after 10 seconds.
				pendingRevision = get("attributeRevision");
				pendingAt = SystemClock.uptimeMillis();
				invalidate.run();
				return true;
			});
		} catch (IOException exception) {
			Log.e("JX_STATUS", "Cannot open attribute point dialog",
				exception);
			Toast.makeText(activity, R.string.ui_chua_the_cong_diem_hay_cho_dong_bo,
				Toast.LENGTH_SHORT).show();
		}
	}
}
