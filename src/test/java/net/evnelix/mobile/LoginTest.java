/*
 * Robolectric tests that drive the gateway dialog and the screens after it through GameRun's
 * helpers, while the Engine stub stands in for the game engine. Engine.answer sets the reply or
 * handler for a named gateway call, and calls and last read back the arguments it received. The
 * tests share state outside each method: files written under the pc-data folder, SharedPreferences
 * such as the saved login and music options, and the login.register.url system property that
 * points registration at a local RegisterServer. Each test starts the activity with GameRun.start
 * or GameRun.inWorld, then works the visible views by their text.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.Engine;
import net.evnelix.stubs.RegisterServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The gateway screen and what follows it: login, roles, creation, saved logins, registration, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** MD5 of "secret", as the gateway takes it. */
    private static final String SECRET_MD5 = "5EF50BDFAEBA5BE9DABDC9804099A663";

    @After public void clearSetting() {
        // The registration tests set this property, and clearing it after every test keeps their
        // server address out of other tests.
        System.clearProperty("login.register.url");
    }

    @Test public void logsInOnAListedServerCheckingFieldsFirstAndShowsEachGatewayStatus() throws Exception {
        // Two servers come from ServerLists.ini. The second has the address "localhost", which the
        // request at the end must carry.
        pcData("settings/ServerLists.ini", "[Region_0]\nCount=2\n0_Title=Thien Long\n0_Address=127.0.0.1\n"
                + "1_Title=Hoa Son\n1_Address=localhost\n");
        PreviewActivity activity = GameRun.start();
        View form = GameRun.gateway().getWindow().getDecorView();
        Spinner servers = GameRun.views(form, Spinner.class).get(0);
        assertEquals("Thien Long", servers.getItemAtPosition(0).toString());
        assertEquals("Hoa Son", servers.getItemAtPosition(1).toString());
        servers.setSelection(1);
        String help = activity.getString(R.string.ui_nhap_tai_khoan_ascii_toi_da_31_ky_tu_va_mat_khau_ascii_1_16_ky_t);

        // An empty account is refused on the form with the help text, and no request is sent; the
        // count at the end depends on this.
        fill(form, "", "secret");
        shows(form, help);
        // Each row pairs a gateway reply with the message it must show. packet(s, 4) carries only
        // a status. Three bytes is too short to hold one. A single-role packet padded to 40 bytes
        // has a length that breaks the role check.
        Object[][] statuses = {
                {packet(3, 4), R.string.login_error_credentials}, {packet(4, 4), R.string.login_error_account_unavailable},
                {packet(5, 4), R.string.login_error_usage_expired}, {packet(10, 4), R.string.login_error_protocol},
                {packet(11, 4), R.string.login_error_temporarily_locked}, {packet(12, 4), R.string.login_error_server_full},
                {packet(0, 4), R.string.login_probe_success}, {packet(1, 4), R.string.login_error_no_roles},
                {new byte[3], R.string.login_error_invalid_response},
                {Arrays.copyOf(Engine.roles("Alpha"), 40), R.string.login_error_invalid_roles}};
        for (Object[] status : statuses) {
            Engine.answer("gatewayRequest", status[0]);
            fill(form, "tester", "secret");
            shows(form, activity.getString((Integer) status[1]));
        }
        // Status 7 has no message of its own, so the general rejection message is shown with the
        // number filled in.
        Engine.answer("gatewayRequest", packet(7, 4));
        fill(form, "tester", "secret");
        shows(form, activity.getString(R.string.login_error_rejected, 7));
        // The request carries the selected server's address, the account, and the password as
        // uppercase hex MD5.
        assertArrayEquals(new Object[] {"localhost", "tester", SECRET_MD5}, Engine.last("gatewayRequest"));

        // A password with non-ASCII characters fails the form check and shows the help text again
        // without a request.
        fill(form, "tester", "mật khẩu");
        shows(form, help);
        // Ten rows plus the status-7 attempt make eleven requests. The empty-account and non-ASCII
        // attempts add none.
        assertEquals(statuses.length + 1, Engine.calls("gatewayRequest").size());
        // None of these replies led to choosing a role.
        assertTrue(Engine.calls("gatewaySelect").isEmpty());
    }

    @Test public void entersTheFirstRoleOnTheDefaultServerAndLoadsUntilTheWorldIsDrawn() {
        // Without ServerLists.ini the only server is the default one, and its address comes from
        // R.string.ui_ip_gate_way.
        Engine.answer("gatewayRequest", Engine.roles("Alpha", "Beta"));
        PreviewActivity activity = GameRun.start();
        Dialog gateway = GameRun.gateway();
        Spinner servers = GameRun.views(gateway.getWindow().getDecorView(), Spinner.class).get(0);
        assertEquals(1, servers.getCount());
        assertEquals(activity.getString(R.string.login_default_server_name), servers.getSelectedItem().toString());

        GameRun.login("tester", "secret");
        assertArrayEquals(new Object[] {activity.getString(R.string.ui_ip_gate_way), "tester", SECRET_MD5},
                Engine.last("gatewayRequest"));
        // No role is saved, so the picker shows both and waits for Enter.
        View picker = gateway.getWindow().getDecorView();
        GameRun.find(picker, "Alpha");
        GameRun.find(picker, "Beta");
        assertTrue(Engine.calls("gatewaySelect").isEmpty());
        // Pressing Enter picks the first listed role, so the selection sent is index 0.
        GameRun.enterRole();
        assertArrayEquals(new Object[] {0}, Engine.last("gatewaySelect"));
        assertFalse(gateway.isShowing());
        assertNotNull(Engine.last("gatewayDismiss"));
        assertTrue(Engine.online());
        View loading = loadingScreen(activity);
        // The loading screen must still be up after 3 s, because the scene has not yet reported
        // loading.
        GameRun.idle(3000);
        assertTrue(loading.isShown());

        activity.setSceneLoading(4);
        // After setSceneLoading(4), frames are drawn 100 ms apart for at most 40 frames (4 s)
        // until the loading screen hides.
        for (int frame = 0; frame < 40 && loading.isShown(); frame++) drawFrame(activity);
        assertFalse(loading.isShown());
    }

    @Test public void createsACharacterWhenTheAccountHasNoneAndShowsARefusedName() throws Exception {
        // An account with no roles is sent to character creation.
        Engine.answer("gatewayRequest", Engine.roles());
        PreviewActivity activity = GameRun.start();
        // Without NativePlaceList.ini the built-in places are offered; Back leads to the login form again.
        GameRun.login("tester", "secret");
        View screen = GameRun.gateway().getWindow().getDecorView();
        shows(screen, "Long Tuyền thôn");
        GameRun.tap(GameRun.find(screen, activity.getString(R.string.action_back)));
        // Once NativePlaceList.ini exists, only its places are listed. The second place has an
        // empty Desc.
        pcData("settings/NativePlaceList.ini", "[List]\nCount=2\n[0]\nId=53\nName=Ba Lang huyen\nDesc=Huyen thanh ven song.\n"
                + "[1]\nId=20\nName=Giang Tan thon\nDesc=\n");
        GameRun.login("tester", "secret");
        screen = GameRun.gateway().getWindow().getDecorView();
        assertFalse(GameRun.text(screen).contains("Long Tuyền thôn"));
        GameRun.tap(GameRun.find(screen, "Giang Tan thon"));
        // An empty Desc is replaced by the default description with the place name filled in.
        shows(screen, activity.getString(R.string.native_place_default_description, "Giang Tan thon"));
        GameRun.tap(GameRun.find(screen, activity.getString(R.string.native_place_confirm)));

        screen = GameRun.gateway().getWindow().getDecorView();
        shows(screen, activity.getString(R.string.new_player_place, "Giang Tan thon"));
        for (RadioButton series : GameRun.views(screen, RadioButton.class)) {
            // The series buttons are matched by content description, because that is how the Water
            // button is told apart.
            if ("Thủy".contentEquals(series.getContentDescription())) GameRun.tap(series);
        }
        shows(screen, "He Thuy:");
        // Tapping the second portrait chooses the female gender, which is sent as 1.
        GameRun.tap(GameRun.views(screen, CreationPortrait.class).get(1));
        EditText name = GameRun.views(screen, EditText.class).get(0);
        TextView create = GameRun.find(screen, activity.getString(R.string.new_player_create));
        name.setText("Bad name");
        // This name fails the local check, so the error shows and gatewayCreate is never called.
        GameRun.tap(create);
        shows(screen, activity.getString(R.string.new_player_name_error));
        assertTrue(Engine.calls("gatewayCreate").isEmpty());

        // The message of an exception thrown by the create call is shown inside
        // login_error_incomplete.
        Engine.answer("gatewayCreate", args -> {
            throw new IllegalStateException("Tên nhân vật đã có người dùng.");
        });
        name.setText("HeroName1");
        GameRun.tap(create);
        shows(screen, activity.getString(R.string.login_error_incomplete, "Tên nhân vật đã có người dùng."));
        // An "OK" reply to create ends creation and closes the dialog.
        Engine.answer("gatewayCreate", "OK");
        GameRun.tap(create);
        // Name, gender (female), series (Water) and the place's id, in the order KUiNewPlayer hands them on.
        assertArrayEquals(new Object[] {"HeroName1", 1, 2, 20}, Engine.last("gatewayCreate"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void rememberedLoginFillsTheFormAndAnAutomaticOneEntersTheSavedRoleByItself() {
        Engine.answer("gatewayRequest", Engine.roles("Alpha", "Beta"));
        PreviewActivity activity = GameRun.start();
        View form = GameRun.gateway().getWindow().getDecorView();
        // Ticking remember makes the account and password be stored when the login succeeds.
        GameRun.tap(GameRun.find(form, activity.getString(R.string.login_remember_credentials)));
        GameRun.login("tester", "secret");
        GameRun.enterRole();
        assertArrayEquals(new Object[] {0}, Engine.last("gatewaySelect"));

        // The reply is a refusal, so whatever the restarted screen sends cannot take it past the
        // form.
        Engine.answer("gatewayRequest", packet(3, 4));
        form = restart().getWindow().getDecorView();
        List<EditText> fields = GameRun.views(form, EditText.class);
        assertEquals("tester", fields.get(0).getText().toString());
        assertEquals("secret", fields.get(1).getText().toString());
        assertTrue(box(form, R.string.login_remember_credentials).isChecked());
        assertFalse(box(form, R.string.login_automatic).isChecked());

        // The roles are now in reverse order. The saved role, Alpha, must be found by name at
        // index 1, not reused as index 0.
        Engine.answer("gatewayRequest", Engine.roles("Beta", "Alpha"));
        GameRun.tap(box(form, R.string.login_automatic));
        GameRun.tap(GameRun.find(form, activity.getString(R.string.login_enter_world)));
        assertArrayEquals(new Object[] {1}, Engine.last("gatewaySelect"));

        // With automatic login ticked, the restart must send exactly one request and select the
        // saved role with no tap.
        int requests = Engine.calls("gatewayRequest").size();
        Dialog gateway = restart();
        assertEquals(requests + 1, Engine.calls("gatewayRequest").size());
        // This is the third selection: the first Enter, the manual login with automatic ticked,
        // and the automatic one after restart.
        assertEquals(3, Engine.calls("gatewaySelect").size());
        assertArrayEquals(new Object[] {1}, Engine.last("gatewaySelect"));
        assertFalse(gateway.isShowing());
    }

    @Test public void registersWithAChosenPasswordAfterCheckingNameAndEmailAndShowsATakenName() throws Exception {
        try (RegisterServer server = RegisterServer.start(2)) {
            // The server treats "takenname" as taken. The name typed as "TakenName" must reach it
            // lowercased to collide, as "newhero1" also shows below.
            server.hold("takenname");
            System.setProperty("login.register.url", server.url());
            PreviewActivity activity = GameRun.start();
            View form = GameRun.gateway().getWindow().getDecorView();
            View dialog = openRegistration(activity, form);
            List<EditText> fields = GameRun.views(dialog, EditText.class);
            TextView submit = GameRun.find(dialog, "Đăng ký");

            // Three characters is too short for the account, so the error lands on the first
            // field.
            register(submit, fields, "ab1", "hero@gmail.com", "abc123", "abc123");
            assertEquals("Nhập ít nhất 6 ký tự chữ hoặc số", fields.get(0).getError().toString());
            // An address outside the accepted mail domain is refused on the second field.
            register(submit, fields, "newhero1", "hero@yahoo.com", "abc123", "abc123");
            assertEquals("Vui lòng nhập địa chỉ Gmail", fields.get(1).getError().toString());
            register(submit, fields, "TakenName", "hero@gmail.com", "abc123", "abc123");
            // The check runs off the main thread, so the test waits for the server's taken message
            // to appear.
            await(() -> GameRun.text(dialog).contains(RegisterServer.TAKEN));

            register(submit, fields, "NewHero1", "hero@gmail.com", "abc123", "abc123");
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            // The server receives the account lowercased, together with the email and the chosen
            // password.
            assertEquals(Map.of("accName", "newhero1", "email", "hero@gmail.com", "password", "abc123"),
                    server.account("newhero1"));
            // After success, the login form is filled with the new account and its password.
            List<EditText> login = GameRun.views(form, EditText.class);
            assertEquals("newhero1", login.get(0).getText().toString());
            assertEquals("abc123", login.get(1).getText().toString());
        }
    }

    @Test public void registersWithAMailedPasswordLeavingThePasswordToFill() throws Exception {
        try (RegisterServer server = RegisterServer.start(1)) {
            System.setProperty("login.register.url", server.url());
            PreviewActivity activity = GameRun.start();
            View form = GameRun.gateway().getWindow().getDecorView();
            View dialog = openRegistration(activity, form);
            List<EditText> fields = GameRun.views(dialog, EditText.class);
            // In this mode the two password fields are hidden, because the password is mailed
            // rather than chosen.
            assertFalse(fields.get(2).isShown());
            assertFalse(fields.get(3).isShown());

            register(GameRun.find(dialog, "Đăng ký"), fields, "mailhero", "mail.hero@gmail.com", "", "");
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            // No password key is sent at all.
            assertEquals(Map.of("accName", "mailhero", "email", "mail.hero@gmail.com"), server.account("mailhero"));
            List<EditText> login = GameRun.views(form, EditText.class);
            assertEquals("mailhero", login.get(0).getText().toString());
            // The password field stays empty for the user to fill from the mail.
            assertEquals("", login.get(1).getText().toString());
        }
    }

    @Test public void reconnectsByItselfAfterTheWaitAndEntersTheSavedRoleAgain() {
        Engine.answer("gatewayRequest", Engine.roles("Alpha", "Beta"));
        PreviewActivity activity = GameRun.start();
        GameRun.tap(box(GameRun.gateway().getWindow().getDecorView(), R.string.login_automatic));
        GameRun.login("tester", "secret");
        GameRun.enterRole();
        activity.setSceneLoading(4);
        // One second lets the world finish entering before the connection is dropped.
        GameRun.idle(1000);
        // The device is online (Robolectric's network has no internet capability until set).
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Reconnect only tries when the active network reports internet capability, so the test
        // adds it.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);

        List<Long> times = new ArrayList<>();
        // The first reconnect attempt gets status 12, which is retryable. The second gets the
        // roles in reverse order, so the saved Alpha is at index 1.
        Engine.answer("gatewayRequest", args -> {
            times.add(SystemClock.uptimeMillis());
            return times.size() == 1 ? packet(12, 4) : Engine.roles("Beta", "Alpha");
        });
        // Dropping the engine's online state starts the reconnect, and 5 s of looper time is
        // enough for both attempts.
        Engine.online(false);
        GameRun.idle(5000);
        assertEquals(2, times.size());
        // The server was full: the next try came after ReconnectPolicy's 2 s wait (polled each second).
        long wait = times.get(1) - times.get(0);
        assertTrue("waited " + wait, wait >= 2000 && wait <= 3000);
        // Elements 1 and 2 are the account and password hash. Element 0, the server address, is
        // left out.
        assertArrayEquals(new Object[] {"tester", SECRET_MD5}, Arrays.copyOfRange(Engine.last("gatewayRequest"), 1, 3));
        assertArrayEquals(new Object[] {1}, Engine.last("gatewaySelect"));
        assertTrue(Engine.online());
        assertEquals(activity.getString(R.string.ui_da_ket_noi_lai_nhan_vat), ShadowToast.getTextOfLatestToast());
    }

    @Test public void playsPausesAndStopsPcMusicAtTheOptionsVolume() throws Exception {
        File song = pcData("music/login.wav", "RIFF");
        // The file holds only "RIFF", so ShadowMediaPlayer is given 60000 ms of media info to let
        // it prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getCanonicalPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The options volume of 50 combines with the call's 80 to give 0.5 × 0.8 = 0.4.
        RuntimeEnvironment.getApplication().getSharedPreferences("pc-options", Context.MODE_PRIVATE)
                .edit().putInt("music", 50).commit();
        PreviewActivity activity = GameRun.start();

        // The backslash path is resolved to music/login.wav under pc-data.
        activity.playPcMusic("\\Music\\login.wav", 80);
        GameRun.idle(100);
        ShadowMediaPlayer player = shadowOf(music(activity));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(music(activity).isLooping());
        assertEquals(0.4f, player.getLeftVolume(), 0.001f);
        activity.pausePcMusic(true);
        GameRun.idle(100);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        activity.pausePcMusic(false);
        GameRun.idle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        activity.stopPcMusic();
        GameRun.idle(100);
        // Stopping releases the player, which puts its state at END, and clears the activity's
        // field.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(music(activity));
    }

    @Test public void exitGameFromTheSystemMenuReturnsToLoginWithTheLastAccount() throws Exception {
        PreviewActivity activity = GameRun.inWorld();
        activity.showSystemMenu();
        GameRun.idle(100);
        // The menu is drawn from UiESCDlg.ini, scaled to fit the screen: a touch on the middle of ExitGame.
        View menu = GameRun.top();
        Map<String, PcUi.Control> controls;
        try (Reader reader = new InputStreamReader(activity.getAssets().open("UiESCDlg.ini"),
                StandardCharsets.UTF_8)) {
            controls = PcUi.read(reader, "");
        }
        PcUi.Control main = controls.get("Main");
        PcUi.Control exit = controls.get("ExitGame");
        View panel = null;
        for (View view : GameRun.views(menu, View.class)) {
            if (view.getClass().getName().endsWith("PcSystemMenu$Panel")) panel = view;
        }
        // Scale is the smaller of width/1024 and (height − 24)/Main.h, but never below 0.1. Main
        // is centered in the panel, and the tap aims at ExitGame's center. For example, a
        // 1024-wide panel whose height minus 24 equals Main.h gets a scale of 1.
        float scale = Math.max(0.1f, Math.min(panel.getWidth() / 1024f, (panel.getHeight() - 24f) / main.h));
        GameRun.tap(panel, (panel.getWidth() - main.w * scale) / 2f + (exit.x + exit.w / 2f) * scale,
                (panel.getHeight() - main.h * scale) / 2f + (exit.y + exit.h / 2f) * scale);
        GameRun.idle(500);

        assertFalse(Engine.online());
        // Exiting goes offline and closes the gateway. The form keeps the account but not the
        // password, and no new login is sent beyond the one inWorld made.
        assertTrue(Engine.calls("gatewayClose").size() > 0);
        List<EditText> fields = GameRun.views(GameRun.gateway().getWindow().getDecorView(), EditText.class);
        assertEquals("tester", fields.get(0).getText().toString());
        assertEquals("", fields.get(1).getText().toString());
        assertEquals(1, Engine.calls("gatewayRequest").size());
    }

    @Test public void theFourLinkButtonsOpenTheirAddresses() {
        PreviewActivity activity = GameRun.start();
        View form = GameRun.gateway().getWindow().getDecorView();
        int[][] links = {{R.string.login_social_zalo, R.string.login_zalo_url},
                {R.string.login_social_roadmap, R.string.login_roadmap_url},
                {R.string.login_social_fanpage, R.string.login_fanpage_url},
                {R.string.login_social_home, R.string.login_home_url}};
        for (int[] link : links) {
            GameRun.tap(GameRun.find(form, activity.getString(link[0])));
            // Each button starts a VIEW intent whose data is that button's address string.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(activity.getString(link[1]), opened.getDataString());
        }
    }

    // Writes a file under the app's pc-data folder, as the resource download leaves it.
    private static File pcData(String path, String text) throws Exception {
        // Files go under pc-data in the app's external files folder.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "pc-data/" + path);
        file.getParentFile().mkdirs();
        // ISO-8859-1 writes one byte per character of the ASCII text given.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    // A gateway reply: the little-endian status, then zeros up to length (a role count of 0 at byte 4).
    private static byte[] packet(int status, int length) {
        // The buffer starts zeroed, and putInt writes the status into bytes 0 to 3. For example,
        // packet(12, 4) gives 0C 00 00 00.
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(status).array();
    }

    // Types account and password into the login form and presses its login button.
    private static void fill(View form, String account, String password) {
        // The first two EditTexts in view order are the account and password fields.
        List<EditText> fields = GameRun.views(form, EditText.class);
        fields.get(0).setText(account);
        fields.get(1).setText(password);
        GameRun.tap(GameRun.find(form, form.getContext().getString(R.string.login_enter_world)));
    }

    private static void shows(View root, String text) {
        // If the text is missing, the failure message is the whole text of the view tree.
        assertTrue(GameRun.text(root), GameRun.text(root).contains(text));
    }

    private static CheckBox box(View form, int label) {
        // Checkboxes are found by their label text.
        return (CheckBox) GameRun.find(form, form.getContext().getString(label));
    }

    // Closes the app and starts it again, the session gone; the new gateway dialog.
    private static Dialog restart() {
        // The activity goes through pause, stop and destroy. Marking the engine offline before
        // starting again means the new activity has no session to reuse.
        GameRun.controller().pause().stop().destroy();
        GameRun.idle(100);
        Engine.online(false);
        GameRun.start();
        return ShadowDialog.getLatestDialog();
    }

    // The loading screen: the frame that holds the loading indicator.
    private static View loadingScreen(PreviewActivity activity) {
        // The parent of the first WuxiaLoadingView is the whole loading screen whose visibility is
        // checked.
        return (View) GameRun.views(activity.getWindow().getDecorView(), WuxiaLoadingView.class).get(0).getParent();
    }

    // One frame of the activity's window drawn, as the display would, after 100 ms.
    private static void drawFrame(PreviewActivity activity) {
        GameRun.idle(100);
        View decor = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1, because a zero width or height would make
        // createBitmap throw.
        decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    private static View openRegistration(PreviewActivity activity, View form) {
        GameRun.tap(GameRun.find(form, activity.getString(R.string.login_register)));
        Dialog registration = ShadowDialog.getLatestDialog();
        View dialog = registration.getWindow().getDecorView();
        // The form fills in later, so the wait is for either mode's hint text.
        await(() -> GameRun.text(dialog).contains("Chỉ dùng chữ và số") || GameRun.text(dialog).contains("Gmail của bạn"));
        return dialog;
    }

    private static void register(TextView submit, List<EditText> fields, String... values) {
        // Values fill the fields in order. Fields past the last value keep their old text.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        GameRun.tap(submit);
    }

    // Lets main-looper time pass until the condition holds (the registration dialog's own threads answer).
    private static void await(BooleanSupplier condition) {
        // The loop runs at most 600 rounds of 50 ms looper time plus 20 ms of real sleep, which
        // lets the dialog's own threads run. That is about 12 s of real time.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            GameRun.idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
        // If the condition never held within the rounds, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    private static MediaPlayer music(PreviewActivity activity) throws Exception {
        // This reads the activity's pcMusic field, which is null once the music has been stopped.
        return GameRun.field(activity, "pcMusic");
    }
}
