package net.evnelix.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plain stand-in for the native game engine (and the game server behind it), which is not rebuilt in
 * this project. The shadows of PreviewActivity, CreationPortrait, CreationSeries and
 * GameConnectionService send every native call here: the call is kept with its arguments, and it is
 * answered with what the run set through answer(), or else as an idle engine that is not in the world
 * answers: null or empty where the calling code takes that, a value of the right shape where it needs
 * one, and success for actions (boolean true).
 *
 * <p>The little state an engine keeps on its own: the session (gatewaySelect and gatewayCreate open it
 * and enter the world with that role, gatewayClose ends both), Auto (configureAuto switches it, autoState
 * reports it), and the role packet last handed out by gatewayRequest. In the world the idle hudSnapshot
 * reports the player in world, and connected while the session is online. Sprite natives answer one
 * solid frame in a muted colour taken from the sprite and frame asked for. The engine's calls into Java
 * (setSceneLoading, showNpcDialogue, ...) are made by the run itself on the activity.
 */
public final class Engine {
    /** Computes a native's answer from the arguments of each call. */
    public interface Answer {
        Object answer(Object[] args);
    }

    private static final Map<String, Answer> answers = new HashMap<>();
    private static final Map<String, List<Object[]>> calls = new HashMap<>();
    private static boolean online;
    private static boolean world;
    private static boolean auto;
    private static String role = "";
    private static byte[] roles;
    private static int requests;

    private Engine() {
    }

    /** From now on the native answers this value (arrays are copied for each call). */
    public static synchronized void answer(String name, Object value) {
        answers.put(name, args -> value);
    }

    /** From now on the native answers what this function gives for each call's arguments. */
    public static synchronized void answer(String name, Answer answer) {
        answers.put(name, answer == null ? args -> null : answer);
    }

    /** The arguments of every call of the native so far, in order. */
    public static synchronized List<Object[]> calls(String name) {
        return new ArrayList<>(calls.getOrDefault(name, Collections.emptyList()));
    }

    /** The arguments of the native's last call, or null when it was not called. */
    public static synchronized Object[] last(String name) {
        List<Object[]> list = calls.get(name);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Whether the session is open (what sessionOnline() answers unless a run set it). */
    public static synchronized boolean online() {
        return online;
    }

    /** Drops or restores the session, as the server would; the world and the role stay. */
    public static synchronized void online(boolean value) {
        online = value;
    }

    /** Forgets every answer, call and session: an engine just started. */
    public static synchronized void reset() {
        answers.clear();
        calls.clear();
        online = false;
        world = false;
        auto = false;
        role = "";
        roles = null;
        requests = 0;
    }

    /**
     * A gatewayRequest answer with status 1 and one role per name (UTF-8, at most 31 bytes): gender 0,
     * series by position (0..4), level 10.
     */
    public static byte[] roles(String... names) {
        ByteBuffer packet = ByteBuffer.allocate(5 + 42 * names.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(1).put((byte) names.length);
        for (int i = 0; i < names.length; i++) {
            byte[] name = names[i].getBytes(StandardCharsets.UTF_8);
            int start = packet.position();
            packet.put(name, 0, Math.min(31, name.length));
            packet.position(start + 32);
            packet.put((byte) 0).put((byte) (i % 5)).putInt(0).putInt(10);
        }
        return packet.array();
    }

    /** A native that returns an object (or nothing): records the call and answers it. */
    public static synchronized Object call(String name, Object... args) {
        Object[] kept = new Object[args.length];
        for (int i = 0; i < args.length; i++) kept[i] = copy(args[i]);
        calls.computeIfAbsent(name, key -> new ArrayList<>()).add(kept);
        Answer set = answers.get(name);
        Object value = set != null ? set.answer(args) : idle(name, args);
        follow(name, args, value);
        return copy(value);
    }

    /** A native that answers a boolean: an action, so true unless a run or the engine's state says no. */
    public static synchronized boolean action(String name, Object... args) {
        Object value = call(name, args);
        return value == null || (Boolean) value;
    }

    /** A native that answers an int or a long: 0 unless a run or the engine's state says otherwise. */
    public static synchronized long number(String name, Object... args) {
        Object value = call(name, args);
        return value == null ? 0 : ((Number) value).longValue();
    }

    // What the engine's own state makes of a call that was answered without throwing.
    private static void follow(String name, Object[] args, Object value) {
        switch (name) {
            case "gatewayRequest":
                roles = value instanceof byte[] ? ((byte[]) value).clone() : null;
                break;
            case "gatewaySelect":
                online = world = true;
                role = roleName((Integer) args[0]);
                break;
            case "gatewayCreate":
                online = world = true;
                role = (String) args[0];
                break;
            case "gatewayClose":
                online = world = auto = false;
                role = "";
                break;
            case "configureAuto":
                if (!Boolean.FALSE.equals(value)) auto = (Boolean) args[1];
                break;
            default:
                break;
        }
    }

    // The idle engine's answers; anything not named here answers null (0 for numbers, true for actions).
    private static Object idle(String name, Object[] args) {
        switch (name) {
            case "sessionOnline":
                return online;
            case "gatewayRequest":
                return roles("Thiếu Hiệp");
            case "gatewaySelect":
            case "gatewayCreate":
                return "OK";
            case "characterName":
                return role;
            case "legacyName":
                return new String((byte[]) args[0], StandardCharsets.UTF_8);
            case "hudSnapshot":
                // In world, alive, level 1, nothing held or running; the position is not known.
                return world ? new int[] {1, online ? 1 : 0, 100, 100, 50, 50, 100, 100, 1, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0} : new int[20];
            case "skillTooltipPlayerLevel": {
                Answer hud = answers.get("hudSnapshot");
                Object value = hud != null ? hud.answer(new Object[0]) : idle("hudSnapshot", args);
                return value instanceof int[] && ((int[]) value).length > 8 ? ((int[]) value)[8] : 0;
            }
            case "skillUiSnapshot":
                return new int[] {0};
            case "autoState":
            case "autoRunning":
                return auto;
            case "autoTownState":
                return "";
            case "playerTradeWilling":
            case "autoHandlesTeamPrompt":
                return false;
            case "shopBuy":
                return ++requests;
            case "shopCatalogData":
                return new byte[0];
            case "itemDescription":
            case "paradeItemDescription":
            case "shopOnlineItemDescription":
            case "lifeSkillItemDescription":
            case "skillDamageDescription":
                return "";
            case "pcSpritePixels":
                return frame(2, 32, 32, "id " + args[1] + ":" + args[2]);
            case "pcSpriteFilePixels":
                return frame(2, 32, 32, String.valueOf(args[1]).toLowerCase(Locale.ROOT) + ":" + args[2]);
            case "serviceActorPixels":
                return frame(2, 48, 64, "actor " + args[1] + ":" + args[2] + ":" + args[4]);
            case "frame":
                return frame(5, 60, 90, "portrait " + args[1] + ":" + args[2]);
            default:
                return null;
        }
    }

    // The name of the role at index in the last role packet, or "" when there is none.
    private static String roleName(int index) {
        if (roles == null || roles.length < 5 || index < 0 || index >= (roles[4] & 0xff)
                || roles.length < 5 + 42 * (index + 1)) return "";
        int start = 5 + 42 * index;
        int end = start;
        while (end < start + 32 && roles[end] != 0) end++;
        return new String(roles, start, end - start, StandardCharsets.UTF_8);
    }

    /**
     * One solid frame: width, height, then (for CreationPortrait, header 5) x, y and a frame count of 1,
     * then the pixels. The colour comes from a hash of the key, each channel kept within 56..144 so that
     * the frame is muted and light text on it stays readable.
     */
    private static int[] frame(int header, int width, int height, String key) {
        int[] pixels = new int[header + width * height];
        pixels[0] = width;
        pixels[1] = height;
        if (header == 5) pixels[4] = 1;
        int hash = key.hashCode() * 0x9E3779B1;
        hash ^= hash >>> 15;
        int colour = 0xff000000;
        for (int channel = 0; channel < 3; channel++) {
            colour |= (56 + ((hash >>> (8 * channel)) & 0xff) * 88 / 255) << (8 * channel);
        }
        Arrays.fill(pixels, header, pixels.length, colour);
        return pixels;
    }

    // Arrays go out and are kept as copies, as JNI hands out new arrays.
    private static Object copy(Object value) {
        if (value instanceof int[]) return ((int[]) value).clone();
        if (value instanceof byte[]) return ((byte[]) value).clone();
        if (value instanceof long[]) return ((long[]) value).clone();
        if (value instanceof Object[]) return ((Object[]) value).clone();
        return value;
    }
}
