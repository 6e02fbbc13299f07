/*
 * Builds the character-creation screen shown after a native place is picked, with a column of
 * series choices, a male and female portrait pair and a form holding the name field and actions.
 * The series choice and gender choice each drive a refresh runnable that keeps the portraits,
 * title and introduction text in step. Pressing create checks the name locally and then passes
 * name, gender, series position and place id to the create handler. The handler's callback either
 * reports an error, which re-enables the buttons, or leaves the screen waiting.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

import net.evnelix.mobile.preview.R;

final class KUiNewPlayer {

    /**
     * Display names in the order used for the radio options, the introduction array and the series
     * index sent to the create handler.
     */
    private static final String[] SERIES = {"Kim", "Mộc", "Thủy", "Hỏa", "Thổ"};

    private final PreviewActivity activity;

    private final Dialog dialog;

    private final KUiSelNativePlace.Place place;

    private final Runnable back;

    private final KUiSelNativePlace.CreateHandler create;

    KUiNewPlayer(PreviewActivity activity, Dialog dialog, KUiSelNativePlace.Place place, Runnable back, KUiSelNativePlace.CreateHandler create) {
        this.activity = activity;
        this.dialog = dialog;
        this.place = place;
        this.back = back;
        this.create = create;
    }

    /**
     * Replaces the dialog's content with a freshly built view and stretches the window to fill the
     * screen in both directions (-1 is match-parent).
     */
    void show() {
        dialog.setContentView(build());
        dialog.getWindow().setLayout(-1, -1);
    }

    /**
     * Lays out three side-by-side columns inside a vertically scrollable body: series options 60dp
     * wide, the portrait pane taking the leftover width, and the form with a width derived from
     * the screen width.
     */
    private View build() {
        FrameLayout root = LoginScene.base(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setPadding(
                LoginScene.dp(activity, 14),
                LoginScene.dp(activity, 10),
                LoginScene.dp(activity, 14),
                LoginScene.dp(activity, 10)
        );
        RadioGroup series = new RadioGroup(activity);
        series.setOrientation(LinearLayout.VERTICAL);
        ScrollView seriesScroll = new ScrollView(activity);
        seriesScroll.setFillViewport(true);
        seriesScroll.addView(series);
        // Sprite file index for each entry of SERIES.
        int[] sprIndexes = {4, 1, 2, 3, 0};
        // Each option has empty text, so the content description is the only name it carries; if
        // the sprite cannot be read or comes back null, the option is kept without an icon.
        for (int i = 0; i < SERIES.length; i++) {
            RadioButton option = option("");
            option.setContentDescription(SERIES[i]);
            try {
                Bitmap icon = activity.pcSprites().bitmapFile("\\spr\\vlcc\\icon\\c-" + sprIndexes[i] + ".spr", 0);
                if (icon != null) {
                    BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), icon);
                    drawable.setBounds(0, 0, LoginScene.dp(activity, 44), LoginScene.dp(activity, 44));
                    option.setCompoundDrawables(drawable, null, null, null);
                    option.setPadding(LoginScene.dp(activity, 8), 0, 0, 0);
                }
            } catch (IOException ignored) {
            }
            RadioGroup.LayoutParams seriesParams =
                    new RadioGroup.LayoutParams(-1, LoginScene.dp(activity, 62));
            seriesParams.bottomMargin = LoginScene.dp(activity, 6);
            series.addView(option, seriesParams);
        }
        LinearLayout.LayoutParams seriesFrameParams = new LinearLayout.LayoutParams(
                LoginScene.dp(activity, 60),
                -1
        );
        body.addView(seriesScroll, seriesFrameParams);

        LinearLayout portraitPane = new LinearLayout(activity);
        portraitPane.setOrientation(LinearLayout.VERTICAL);
        portraitPane.setGravity(Gravity.CENTER_HORIZONTAL);
        portraitPane.setPadding(LoginScene.dp(activity, 12), 0, LoginScene.dp(activity, 12), 0);
        portraitPane.addView(LoginScene.title(activity, activity.getString(R.string.new_player_title)), new LinearLayout.LayoutParams(-1, -2));
        TextView placeLabel = LoginScene.text(activity, activity.getString(R.string.new_player_place, this.place.name), 12, 0xffe5c783);
        placeLabel.setGravity(Gravity.CENTER);
        portraitPane.addView(placeLabel);

        // One-element array so the click lambdas can change the chosen gender: 0 is male and 1 is
        // female, matching the second argument of select() and the gender passed to create.
        int[] chosen = {0};
        LinearLayout portraitRow = new LinearLayout(activity);
        CreationPortrait male = new CreationPortrait(activity);
        CreationPortrait female = new CreationPortrait(activity);
        male.setContentDescription(activity.getString(R.string.gender_male));
        female.setContentDescription(activity.getString(R.string.gender_female));
        LinearLayout.LayoutParams maleParams = new LinearLayout.LayoutParams(0, -1, 1f);
        maleParams.rightMargin = LoginScene.dp(activity, 8);
        portraitRow.addView(male, maleParams);
        portraitRow.addView(female, new LinearLayout.LayoutParams(0, -1, 1f));
        LinearLayout.LayoutParams portraitParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        portraitParams.topMargin = LoginScene.dp(activity, 14);
        portraitParams.bottomMargin = LoginScene.dp(activity, 10);
        portraitPane.addView(portraitRow, portraitParams);
        Runnable refreshPortraits = () -> {
            male.setChosen(chosen[0] == 0);
            female.setChosen(chosen[0] == 1);
        };
        male.setOnClickListener(v -> {
            chosen[0] = 0;
            refreshPortraits.run();
        });
        female.setOnClickListener(v -> {
            chosen[0] = 1;
            refreshPortraits.run();
        });
        // Run once so a portrait is marked chosen before any click.
        refreshPortraits.run();
        body.addView(portraitPane, new LinearLayout.LayoutParams(0, -1, 1f));

        LinearLayout r = LoginScene.panel(activity);
        r.setPadding(LoginScene.dp(activity, 14), LoginScene.dp(activity, 14), LoginScene.dp(activity, 14), LoginScene.dp(activity, 10));
        TextView seriesTitle = LoginScene.title(activity, "Kim");
        seriesTitle.setGravity(Gravity.START);
        r.addView(seriesTitle);
        TextView introduction = LoginScene.text(activity, "", 14, 0xffeee8dc);
        introduction.setLineSpacing(LoginScene.dp(activity, 5), 1f);
        introduction.setPadding(0, LoginScene.dp(activity, 12), 0, LoginScene.dp(activity, 16));
        r.addView(introduction);

        // Indexed by series position, so it needs at least as many entries as SERIES or the
        // refresh throws.
        String[] intros = CreationSeries.load(activity);
        Runnable refreshSeries;
        refreshSeries = () -> {
            // Finds the position of the checked button among the group's children; Math.max turns
            // a negative result into 0 so the first series is shown.
            int index = Math.max(0, series.indexOfChild(series.findViewById(series.getCheckedRadioButtonId())));
            seriesTitle.setText(SERIES[index]);
            introduction.setText(intros[index]);
            male.select(index, 0);
            female.select(index, 1);
        };
        ((RadioButton) series.getChildAt(0)).setChecked(true);
        series.setOnCheckedChangeListener((g, id) -> refreshSeries.run());
        refreshSeries.run();

        EditText name = new EditText(activity);
        name.setSingleLine(true);
        name.setHint(R.string.new_player_name_hint);
        name.setTextSize(14);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        name.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        name.setPadding(LoginScene.dp(activity, 12), 0, LoginScene.dp(activity, 12), 0);
        LoginTheme.field(name);
        r.addView(name, new LinearLayout.LayoutParams(-1, LoginScene.dp(activity, 46)));
        // Places the controls returned for the name field directly below it.
        r.addView(KeyboardDialogs.controls(name));
        TextView hint = LoginScene.text(activity, activity.getString(R.string.creation_name_help), 10, 0xff9eafb0);
        hint.setPadding(0, LoginScene.dp(activity, 4), 0, 0);
        r.addView(hint);
        TextView status = LoginScene.text(activity, "", 12, 0xffffc96b);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, LoginScene.dp(activity, 8), 0, LoginScene.dp(activity, 8));
        r.addView(status, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        Button createPlayer = LoginScene.button(activity, R.string.new_player_create);
        Button back = LoginScene.button(activity, R.string.action_back);
        LoginTheme.button(createPlayer, true);
        actions.addView(createPlayer, new LinearLayout.LayoutParams(-1, LoginScene.dp(activity, 48)));
        LinearLayout.LayoutParams backParams =
                new LinearLayout.LayoutParams(-1, LoginScene.dp(activity, 44));
        backParams.topMargin = LoginScene.dp(activity, 8);
        actions.addView(back, backParams);
        r.addView(actions);
        ScrollView formScroll = new ScrollView(activity);
        formScroll.setFillViewport(true);
        formScroll.addView(r, new FrameLayout.LayoutParams(-1, -2));
        // Clamps a third of the screen width to 210 to 280 dp: 900dp gives 300, capped to 280;
        // 600dp gives 200, raised to 210; 720dp gives 240 as is.
        int formWidth = Math.min(280, Math.max(210,
                activity.getResources().getConfiguration().screenWidthDp / 3));
        body.addView(formScroll, new LinearLayout.LayoutParams(LoginScene.dp(activity, formWidth), -1));
        ScrollView bodyScroll = new ScrollView(activity);
        bodyScroll.setFillViewport(true);
        body.setMinimumHeight(LoginScene.dp(activity, 360));
        bodyScroll.addView(body, new FrameLayout.LayoutParams(-1, -1));
        root.addView(bodyScroll, new FrameLayout.LayoutParams(-1, -1));
        // Uses the field runnable, not the local Button of the same name.
        back.setOnClickListener(v -> this.back.run());
        createPlayer.setOnClickListener(v -> {
            String characterName = name.getText().toString().trim();
            // After trimming, the name must be 6 to 16 ASCII letters, digits or underscores:
            // "hero_01" passes, while "abc" or a name with spaces shows the error and stops.
            if (!characterName.matches("[A-Za-z0-9_]{6,16}")) {
                status.setText(R.string.new_player_name_error);
                return;
            }
            int gender = chosen[0];
            // Position of the checked option, which equals the index into SERIES.
            int seriesIndex = series.indexOfChild(series.findViewById(series.getCheckedRadioButtonId()));
            // Disables every child of the actions row until the handler answers; only a non-null
            // error re-enables them.
            setEnabled(actions, false);
            status.setText(R.string.new_player_creating);
            create.create(characterName, gender, seriesIndex, place.id, error -> {
                if (error != null) {
                    status.setText(error);
                    setEnabled(actions, true);
                }
            });
        });
        // Letting the body take focus keeps the name field from holding focus when the screen
        // opens.
        body.setFocusableInTouchMode(true);
        body.requestFocus();
        return root;
    }

    /**
     * A generated id is needed because the radio group tracks and looks up the checked option by
     * id.
     */
    private RadioButton option(int label) {
        RadioButton button = new RadioButton(activity);
        button.setId(View.generateViewId());
        button.setText(label);
        LoginScene.choice(activity, button);
        return button;
    }

    /**
     * Builds the option with the resource label and then overwrites its text with the given
     * string.
     */
    private RadioButton option(String label) {
        RadioButton button = option(R.string.new_player_series);
        button.setText(label);
        return button;
    }

    private static void setEnabled(LinearLayout actions, boolean enabled) {
        for (int i = 0; i < actions.getChildCount(); i++) {
            actions.getChildAt(i).setEnabled(enabled);
        }
    }
}
