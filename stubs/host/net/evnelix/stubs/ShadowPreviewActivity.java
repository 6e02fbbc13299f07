/*
 * Robolectric shadow for PreviewActivity in which each native forwards to Engine under its own
 * method name with its arguments in order, and Engine records a copy of them before answering with
 * what the run set or with its idle answer. String and array natives cast the result of call,
 * boolean natives go through action, where null becomes true, and int or long natives go through
 * number, where null becomes 0 and the int ones narrow the long with a cast. The gatewayRequest,
 * gatewaySelect, gatewayCreate, gatewayClose and configureAuto calls also change Engine's session,
 * world, role and Auto state. The reset method is a Robolectric resetter, so Engine's answers,
 * calls and session are cleared between tests.
 */
package net.evnelix.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/**
 * Answers every native of PreviewActivity through the engine stand-in (Engine), which keeps each call
 * and gives the answer the run set or the idle engine's answer.
 */
@Implements(className = "net.evnelix.mobile.PreviewActivity")
public class ShadowPreviewActivity extends ShadowActivity {
    static { AndroidKeyStore.install(); } // the device's keystore provider, in place before the app runs
    /** Each test starts with an engine that has seen nothing. */
    @Resetter
    public static void reset() {
        Engine.reset();
    }

    @Implementation protected static String statusSnapshot() {
        return (String) Engine.call("statusSnapshot");
    }

    @Implementation protected static String paradeSnapshot() {
        return (String) Engine.call("paradeSnapshot");
    }

    @Implementation protected static String paradeItemDescription(int baseIndex) {
        return (String) Engine.call("paradeItemDescription", baseIndex);
    }

    @Implementation protected static String npcBarSnapshot() {
        return (String) Engine.call("npcBarSnapshot");
    }

    @Implementation protected static boolean npcDialogue(int serial) {
        return Engine.action("npcDialogue", serial);
    }

    @Implementation protected static boolean questMapRequest(int mapId, int x, int y) {
        return Engine.action("questMapRequest", mapId, x, y);
    }

    @Implementation protected static boolean updateAutoSettings(int[] values) {
        return Engine.action("updateAutoSettings", values);
    }

    @Implementation protected static boolean configureAuto(int[] values, boolean force) {
        return Engine.action("configureAuto", values, force);
    }

    @Implementation protected static boolean loadAutoShop(byte[] settings) {
        return Engine.action("loadAutoShop", settings);
    }

    @Implementation protected static boolean autoState() {
        return Engine.action("autoState");
    }

    @Implementation protected static boolean autoCombatAllowed(int slot, boolean memory) {
        return Engine.action("autoCombatAllowed", slot, memory);
    }

    @Implementation protected static boolean autoSupportAllowed(int slot) {
        return Engine.action("autoSupportAllowed", slot);
    }

    @Implementation protected static String autoMapCountdown() {
        return (String) Engine.call("autoMapCountdown");
    }

    @Implementation protected static void stopAutoForMapCountdown() {
        Engine.call("stopAutoForMapCountdown");
    }

    @Implementation protected static boolean autoHandlesTeamPrompt(int mapId) {
        return Engine.action("autoHandlesTeamPrompt", mapId);
    }

    @Implementation protected static void autoShopVisible(int index) {
        Engine.call("autoShopVisible", index);
    }

    @Implementation protected static byte[] shopCatalogData(String npc, byte[] ground, byte[] detail,
            byte[] limit) {
        return (byte[]) Engine.call("shopCatalogData", npc, ground, detail, limit);
    }

    @Implementation protected static byte[] shopPromotionData(String npcs) {
        return (byte[]) Engine.call("shopPromotionData", npcs);
    }

    @Implementation protected static int[] lienTramSnapshot() {
        return (int[]) Engine.call("lienTramSnapshot");
    }

    @Implementation protected static int[] skillCooldownSnapshot() {
        return (int[]) Engine.call("skillCooldownSnapshot");
    }

    @Implementation protected static int skillTooltipPlayerLevel() {
        return (int) Engine.number("skillTooltipPlayerLevel");
    }

    @Implementation protected static String skillDamageDescription(int skillIndex, int skill) {
        return (String) Engine.call("skillDamageDescription", skillIndex, skill);
    }

    @Implementation protected static int[] miniSkillsSnapshot() {
        return (int[]) Engine.call("miniSkillsSnapshot");
    }

    @Implementation protected static String[] teamSnapshot() {
        return (String[]) Engine.call("teamSnapshot");
    }

    @Implementation protected static boolean selectSkill(int slot, boolean skill) {
        return Engine.action("selectSkill", slot, skill);
    }

    @Implementation protected static boolean chatSend(int channel, String text) {
        return Engine.action("chatSend", channel, text);
    }

    @Implementation protected static String[] chatSnapshot() {
        return (String[]) Engine.call("chatSnapshot");
    }

    @Implementation protected static String[] newsSnapshot() {
        return (String[]) Engine.call("newsSnapshot");
    }

    @Implementation protected static String[] rewardSnapshot() {
        return (String[]) Engine.call("rewardSnapshot");
    }

    @Implementation protected static int[] pcSpritePixels(String category, int index, int variant) {
        return (int[]) Engine.call("pcSpritePixels", category, index, variant);
    }

    @Implementation protected static int[] pcSpriteFilePixels(String path, String layout, int variant) {
        return (int[]) Engine.call("pcSpriteFilePixels", path, layout, variant);
    }

    @Implementation protected static boolean equipmentMove(int fromBag, int fromSlot, int toBag, int toSlot,
            int maxSame, int maxTotal, int minSame, int minTotal) {
        return Engine.action("equipmentMove", fromBag, fromSlot, toBag, toSlot, maxSame, maxTotal, minSame,
                minTotal);
    }

    @Implementation protected static boolean teamAction(int command, int id) {
        return Engine.action("teamAction", command, id);
    }

    @Implementation protected static String[] friendSnapshot() {
        return (String[]) Engine.call("friendSnapshot");
    }

    @Implementation protected static boolean friendAction(int command, String name, String value, int group) {
        return Engine.action("friendAction", command, name, value, group);
    }

    @Implementation protected static boolean guildAction(int command, String name, int slot, int skillId,
            int level, int amount, int permission) {
        return Engine.action("guildAction", command, name, slot, skillId, level, amount, permission);
    }

    @Implementation protected static void guildConfigure(int world) {
        Engine.call("guildConfigure", world);
    }

    @Implementation protected static boolean guildManage(int operation, String name, int flags,
            int firstState, int secondState, String message) {
        return Engine.action("guildManage", operation, name, flags, firstState, secondState, message);
    }

    @Implementation protected static void guildCosts(int amount, int tax) {
        Engine.call("guildCosts", amount, tax);
    }

    @Implementation protected static int guildCreateRequest() {
        return (int) Engine.number("guildCreateRequest");
    }

    @Implementation protected static void guildCreateRequirements(int world, int salt, int cost) {
        Engine.call("guildCreateRequirements", world, salt, cost);
    }

    @Implementation protected static int guildWorld() {
        return (int) Engine.number("guildWorld");
    }

    @Implementation protected static long questMovementStamp() {
        return Engine.number("questMovementStamp");
    }

    @Implementation protected static void mobileJoystick(int x, int y) {
        Engine.call("mobileJoystick", x, y);
    }

    @Implementation protected static void mobileAttack(boolean active) {
        Engine.call("mobileAttack", active);
    }

    @Implementation protected static void mobileSelectTarget(float x, float y) {
        Engine.call("mobileSelectTarget", x, y);
    }

    @Implementation protected static int[] hudSnapshot() {
        return (int[]) Engine.call("hudSnapshot");
    }

    @Implementation protected static int inventoryUiState() {
        return (int) Engine.number("inventoryUiState");
    }

    @Implementation protected static boolean playerAction(int command) {
        return Engine.action("playerAction", command);
    }

    @Implementation protected static boolean playerPkAction(int mode) {
        return Engine.action("playerPkAction", mode);
    }

    @Implementation protected static int playerPkMode() {
        return (int) Engine.number("playerPkMode");
    }

    @Implementation protected static String playerTradeSnapshot() {
        return (String) Engine.call("playerTradeSnapshot");
    }

    @Implementation protected static boolean playerTradeAction(int command, int inviteSerial, int first,
            int second) {
        return Engine.action("playerTradeAction", command, inviteSerial, first, second);
    }

    @Implementation protected static boolean playerTradeMove(int target, int itemId, int quantity) {
        return Engine.action("playerTradeMove", target, itemId, quantity);
    }

    @Implementation protected static boolean playerTradeWilling() {
        return Engine.action("playerTradeWilling");
    }

    @Implementation protected static boolean inputString(int kind, String value) {
        return Engine.action("inputString", kind, value);
    }

    @Implementation protected static String inputPromptSnapshot() {
        return (String) Engine.call("inputPromptSnapshot");
    }

    @Implementation protected static int[] skillUiSnapshot() {
        return (int[]) Engine.call("skillUiSnapshot");
    }

    @Implementation protected static boolean upgradeSkill(int skillId, int targetLevel) {
        return Engine.action("upgradeSkill", skillId, targetLevel);
    }

    @Implementation protected static String inventoryStallName() {
        return (String) Engine.call("inventoryStallName");
    }

    @Implementation protected static int[] inventorySnapshot() {
        return (int[]) Engine.call("inventorySnapshot");
    }

    @Implementation protected static boolean inventoryStack(int bag, int fromSlot, int count) {
        return Engine.action("inventoryStack", bag, fromSlot, count);
    }

    @Implementation protected static boolean inventoryCanStack(int itemIndex, int bag, int slot) {
        return Engine.action("inventoryCanStack", itemIndex, bag, slot);
    }

    @Implementation protected static boolean inventoryMove(int fromBag, int fromSlot, int toBag, int toSlot,
            int count) {
        return Engine.action("inventoryMove", fromBag, fromSlot, toBag, toSlot, count);
    }

    @Implementation protected static boolean inventoryPrepareTrade() {
        return Engine.action("inventoryPrepareTrade");
    }

    @Implementation protected static boolean inventoryUiAction(int command, int variable, int color,
            String text) {
        return Engine.action("inventoryUiAction", command, variable, color, text);
    }

    @Implementation protected static boolean shopRepair(int bag, int slot) {
        return Engine.action("shopRepair", bag, slot);
    }

    @Implementation protected static int shopSaleInflation() {
        return (int) Engine.number("shopSaleInflation");
    }

    @Implementation protected static boolean shopSell(int bag, int slot) {
        return Engine.action("shopSell", bag, slot);
    }

    @Implementation protected static int shopBuy(int index, int itemIndex, int grid, int quality,
            int itemId) {
        return (int) Engine.number("shopBuy", index, itemIndex, grid, quality, itemId);
    }

    @Implementation protected static long shopUtc() {
        return Engine.number("shopUtc");
    }

    @Implementation protected static String shopOnlineSnapshot() {
        return (String) Engine.call("shopOnlineSnapshot");
    }

    @Implementation protected static boolean shopOnlineFilter(int category, int option, int subclass,
            int grid, int options, int minLevel, int maxLevel, int repetition) {
        return Engine.action("shopOnlineFilter", category, option, subclass, grid, options, minLevel,
                maxLevel, repetition);
    }

    @Implementation protected static boolean shopOnlineBuy(int id) {
        return Engine.action("shopOnlineBuy", id);
    }

    @Implementation protected static String shopOnlineItemDescription(int id) {
        return (String) Engine.call("shopOnlineItemDescription", id);
    }

    @Implementation protected static boolean shopOnlineSell() {
        return Engine.action("shopOnlineSell");
    }

    @Implementation protected static int[] daTauRewardState() {
        return (int[]) Engine.call("daTauRewardState");
    }

    @Implementation protected static boolean configureDaTau(int[] settings) {
        return Engine.action("configureDaTau", settings);
    }

    @Implementation protected static boolean daTauMilestoneAction(int milestone, int mode, int join) {
        return Engine.action("daTauMilestoneAction", milestone, mode, join);
    }

    @Implementation protected static boolean chooseDaTauReward(int milestone, int selected) {
        return Engine.action("chooseDaTauReward", milestone, selected);
    }

    @Implementation protected static boolean serviceAction(int operation, int main, int sub, int value) {
        return Engine.action("serviceAction", operation, main, sub, value);
    }

    @Implementation protected static boolean serviceAutoMove(int kind, int grid) {
        return Engine.action("serviceAutoMove", kind, grid);
    }

    @Implementation protected static boolean useMedicine(int inventoryIndex) {
        return Engine.action("useMedicine", inventoryIndex);
    }

    @Implementation protected static boolean serviceMove(int fromBag, int fromSlot, int toBag, int toSlot,
            int value) {
        return Engine.action("serviceMove", fromBag, fromSlot, toBag, toSlot, value);
    }

    @Implementation protected static String[] missionSnapshot() {
        return (String[]) Engine.call("missionSnapshot");
    }

    @Implementation protected static boolean useQuickItem(int slot) {
        return Engine.action("useQuickItem", slot);
    }

    @Implementation protected static int[] quickItemCounts() {
        return (int[]) Engine.call("quickItemCounts");
    }

    @Implementation protected static int[] serviceActorPixels(String serverIp, int mission, int player,
            int boss, int team) {
        return (int[]) Engine.call("serviceActorPixels", serverIp, mission, player, boss, team);
    }

    @Implementation protected static String lifeSkillItemDescription(int lifeSkill, int lifeSkillLevel,
            int action, int value, int quality, int itemId, boolean requested) {
        return (String) Engine.call("lifeSkillItemDescription", lifeSkill, lifeSkillLevel, action, value,
                quality, itemId, requested);
    }

    @Implementation protected static int[] miniMapActors() {
        return (int[]) Engine.call("miniMapActors");
    }

    @Implementation protected static byte[] miniMapData(String name, int destination) {
        return (byte[]) Engine.call("miniMapData", name, destination);
    }

    @Implementation protected static void visualOptions(int mode) {
        Engine.call("visualOptions", mode);
    }

    @Implementation protected static boolean rankQuery(int mode) {
        return Engine.action("rankQuery", mode);
    }

    @Implementation protected static String[] rankSnapshot(int mode) {
        return (String[]) Engine.call("rankSnapshot", mode);
    }

    @Implementation protected static long[] resourceChanges() {
        return (long[]) Engine.call("resourceChanges");
    }

    @Implementation protected static void audioVolumes(int master, int sound) {
        Engine.call("audioVolumes", master, sound);
    }

    @Implementation protected static boolean addAttribute(int attribute, int amount) {
        return Engine.action("addAttribute", attribute, amount);
    }

    @Implementation protected static boolean autoAuraAllowed(int slot) {
        return Engine.action("autoAuraAllowed", slot);
    }

    @Implementation protected static String autoTownState() {
        return (String) Engine.call("autoTownState");
    }

    @Implementation protected static int autoTravelMapKind(int mapId) {
        return (int) Engine.number("autoTravelMapKind", mapId);
    }

    @Implementation protected static String characterName() {
        return (String) Engine.call("characterName");
    }

    @Implementation protected static boolean configureAutoActivity(int[] values, int[] extra) {
        return Engine.action("configureAutoActivity", values, extra);
    }

    @Implementation protected static boolean configureAutoLoot(int[] values, int[] items) {
        return Engine.action("configureAutoLoot", values, items);
    }

    @Implementation protected static boolean configureAutoTravel(int[] values, int[] maps, int[] points,
            String name, String[] names) {
        return Engine.action("configureAutoTravel", values, maps, points, name, names);
    }

    @Implementation protected static String daTauState(long[] values) {
        return (String) Engine.call("daTauState", values);
    }

    @Implementation protected static boolean followPlayer(int id) {
        return Engine.action("followPlayer", id);
    }

    @Implementation protected static void gatewayClose() {
        Engine.call("gatewayClose");
    }

    @Implementation protected static String gatewayCreate(String roleName, int faction, int gender,
            int nativePlace) {
        return (String) Engine.call("gatewayCreate", roleName, faction, gender, nativePlace);
    }

    @Implementation protected static void gatewayDismiss() {
        Engine.call("gatewayDismiss");
    }

    @Implementation protected static byte[] gatewayRequest(String host, String user, String digest) {
        return (byte[]) Engine.call("gatewayRequest", host, user, digest);
    }

    @Implementation protected static String gatewaySelect(int index) {
        return (String) Engine.call("gatewaySelect", index);
    }

    @Implementation protected static String[] guildSnapshot() {
        return (String[]) Engine.call("guildSnapshot");
    }

    @Implementation protected static boolean itemCanShortKey(int itemIndex) {
        return Engine.action("itemCanShortKey", itemIndex);
    }

    @Implementation protected static String itemDescription(int itemIndex) {
        return (String) Engine.call("itemDescription", itemIndex);
    }

    @Implementation protected static String legacyName(byte[] bytes) {
        return (String) Engine.call("legacyName", bytes);
    }

    @Implementation protected static boolean loadCastSkills(byte[] data) {
        return Engine.action("loadCastSkills", data);
    }

    @Implementation protected static boolean loadCharacterStats(byte[] data) {
        return Engine.action("loadCharacterStats", data);
    }

    @Implementation protected static boolean loadCombatStats(byte[] data) {
        return Engine.action("loadCombatStats", data);
    }

    @Implementation protected static boolean loadSkills(byte[] data) {
        return Engine.action("loadSkills", data);
    }

    @Implementation protected static void miniMapCancel() {
        Engine.call("miniMapCancel");
    }

    @Implementation protected static boolean miniMapNavigate(int mapId, int x, int y) {
        return Engine.action("miniMapNavigate", mapId, x, y);
    }

    @Implementation protected static String[] notificationSnapshot() {
        return (String[]) Engine.call("notificationSnapshot");
    }

    @Implementation protected static boolean npcAnswer(int serial, int choice) {
        return Engine.action("npcAnswer", serial, choice);
    }

    @Implementation protected static String pickupNotices() {
        return (String) Engine.call("pickupNotices");
    }

    @Implementation protected static boolean quickMove(int itemId, int key) {
        return Engine.action("quickMove", itemId, key);
    }

    @Implementation protected static boolean requestOffline() {
        return Engine.action("requestOffline");
    }

    @Implementation protected static boolean sessionOnline() {
        return Engine.action("sessionOnline");
    }

    @Implementation protected static String serviceSnapshot() {
        return (String) Engine.call("serviceSnapshot");
    }

    @Implementation protected static void setAutoMainSkill(int skillId) {
        Engine.call("setAutoMainSkill", skillId);
    }

    @Implementation protected static void setHudReady(boolean ready) {
        Engine.call("setHudReady", ready);
    }

    @Implementation protected static int[] skillsSnapshot() {
        return (int[]) Engine.call("skillsSnapshot");
    }

    @Implementation protected static boolean storageMove(int itemId, int place, int x, int y) {
        return Engine.action("storageMove", itemId, place, x, y);
    }

    @Implementation protected static int[] storageSnapshot() {
        return (int[]) Engine.call("storageSnapshot");
    }

    @Implementation protected static boolean viewPlayerItems(int id, String name) {
        return Engine.action("viewPlayerItems", id, name);
    }

    @Implementation protected static String worldMapSnapshot() {
        return (String) Engine.call("worldMapSnapshot");
    }
}
