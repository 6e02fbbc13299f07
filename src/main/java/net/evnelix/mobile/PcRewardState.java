/*
 * Turns the flat string array from PreviewActivity.rewardSnapshot into an online flag, a world,
 * six revision/title/data views and a progress value.
 */
package net.evnelix.mobile;

final class PcRewardState {
    boolean online;
    int world;
    final View attendance = new View();
    final View mocNap = new View();
    final View activityMilestone = new View();
    final View activityInfo = new View();
    final View combinedRank = new View();
    final View daTauMilestone = new View();
    int daTauProgress;

    static final class View {
        int revision;
        String title = "";
        String data = "";
    }

    static PcRewardState read() {
        PcRewardState state = new PcRewardState();
        String[] s = PreviewActivity.rewardSnapshot();
        // Fewer than 21 entries gives an offline default: two header fields, triples at indices 2
        // to 19 and progress at index 20.
        if (s == null || s.length < 21) return state;
        state.online = num(s[0]) != 0;
        state.world = num(s[1]);
        View[] views = { state.attendance, state.mocNap, state.activityMilestone,
            state.activityInfo, state.combinedRank, state.daTauMilestone };
        int at = 2;
        for (View view : views) {
            view.revision = num(s[at++]); view.title = s[at++]; view.data = s[at++];
        }
        state.daTauProgress = num(s[at]);
        return state;
    }

    /**
     * Any failure, including null, yields 0.
     */
    static int num(String value) {
        try { return Integer.parseInt(value.trim()); } catch (Exception ignored) { return 0; }
    }
}
