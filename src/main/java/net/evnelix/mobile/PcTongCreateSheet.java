/*
 * Shows a single dialog for either creating a guild, with a name and a camp, or changing the camp,
 * with the name locked. The confirm handler validates the input, passes it to Submit, then
 * disables itself while waiting. update() must be called regularly: it supplies the sync flag and
 * notice serial, closes the create dialog once a guild exists, and re-enables confirm after a new
 * notice or 12 seconds. response() ends the wait early with the server's message.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Normalizer;

import net.evnelix.mobile.preview.R;

/** Dialog for creating a guild or changing its camp. */
final class PcTongCreateSheet {
    /**
     * Returning false means the request was not accepted for sending, and the dialog shows the
     * rejected text.
     */
    interface Submit { boolean send(String guildName, int campIndex); }

    private final PreviewActivity activity;
    private AlertDialog dialog;
    private EditText name;
    private RadioGroup camps;
    private TextView error;
    /**
     * changing marks change-camp mode, known is the readiness flag from update(), and busy is set
     * while a request awaits an answer.
     */
    private boolean changing, known, busy;
    /**
     * noticeSerial holds the latest serial from update(), and sentNotice is its value at send
     * time. A difference between them ends the wait.
     */
    private int noticeSerial, sentNotice;
    private long sentAt;

    PcTongCreateSheet(PreviewActivity activity) { this.activity = activity; }

    void show(String existingName, int currentCamp, int changeCost, Submit submit) {
        // A current camp of 0 means there is no camp yet, so the dialog is in create mode.
        changing = currentCamp != 0;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = LoginScene.dp(activity, 16);
        layout.setPadding(pad, pad, pad, pad);

        name = new EditText(activity);
        name.setSingleLine(true);
        name.setHint(R.string.guild_create_name);
        name.setText(existingName);
        name.setEnabled(!changing);
        name.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(12) });
        layout.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LoginScene.dp(activity, 48)));

        TextView campTitle = new TextView(activity);
        campTitle.setText(R.string.guild_create_camp);
        layout.addView(campTitle);
        camps = new RadioGroup(activity);
        camps.setOrientation(RadioGroup.HORIZONTAL);
        // Radio ids are the camp numbers in display order, so getCheckedRadioButtonId() returns
        // the camp directly. The current camp's button is disabled.
        int[] ids = new int[]{ 1, 3, 2 }, labels = new int[]{ R.string.guild_camp_order,
                R.string.guild_camp_natural, R.string.guild_camp_chaos };
        for (int i = 0; i < ids.length; ++i) {
            RadioButton candidate = new RadioButton(activity);
            candidate.setId(ids[i]);
            candidate.setText(labels[i]);
            candidate.setTextSize(13f);
            candidate.setEnabled(ids[i] != currentCamp);
            camps.addView(candidate, new RadioGroup.LayoutParams(0, LoginScene.dp(activity, 48), 1f));
        }
        layout.addView(camps);

        error = new TextView(activity);
        error.setTextColor(0xFFFFB96B);
        error.setPadding(0, pad / 2, 0, 0);
        // Integer division shows the cost in units of 10000; for example, 250000 shows 25.
        if (changing) error.setText(activity.getString(R.string.guild_change_camp_fee, changeCost / 10000));
        layout.addView(error);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        dialog = KeyboardDialogs.builder(activity)
                .setTitle(changing ? R.string.guild_change_camp_title : R.string.guild_create_title)
                .setView(scroll)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_confirm, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        KeyboardDialogs.fit(dialog);
        // The listener is set after show(), because the button exists only then. Replacing the
        // default listener keeps the dialog open when validation fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // NFC normalization makes composed and decomposed input give the same name.
            String guildName = Normalizer.normalize(name.getText().toString().trim(),
                    Normalizer.Form.NFC);
            int selected = camps.getCheckedRadioButtonId();
            if (guildName.isEmpty()) { error.setText(R.string.guild_create_missing_name); return; }
            // Nothing checked returns -1, which fails this range check.
            if (selected < 1 || selected > 3) { error.setText(R.string.guild_create_missing_camp); return; }
            // Create mode waits until update() has reported readiness.
            if (!changing && !known) { error.setText(R.string.guild_create_wait_sync); return; }
            if (!submit.send(guildName, selected)) { error.setText(R.string.guild_create_rejected); return; }
            // The time and serial are recorded so update() can tell when to stop waiting.
            busy = true; sentAt = SystemClock.elapsedRealtime(); sentNotice = noticeSerial;
            error.setText(R.string.guild_create_wait_server);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        });
    }

    void update(boolean applicationReady, boolean hasGuild, int playerId, int serial) {
        known = applicationReady;
        noticeSerial = serial;
        if (dialog == null || !dialog.isShowing()) return;
        if (!changing && hasGuild) { close(); return; }
        // The wait ends after a new notice serial or after 12 000 ms, and the user is asked to
        // check the response.
        if (busy && (serial != sentNotice || SystemClock.elapsedRealtime() - sentAt > 12_000)) {
            busy = false;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            error.setText(R.string.guild_create_check_response);
        }
    }

    void response(String message) {
        // A response that arrives when nothing is pending, or after the dialog has closed, is
        // ignored.
        if (dialog == null || !dialog.isShowing() || !busy) return;
        busy = false;
        error.setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    void close() { if (dialog != null) { dialog.dismiss(); dialog = null; } busy = false; }
}
