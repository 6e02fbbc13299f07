/*
 * Runs the game's native engine inside an SDL activity and builds the Android-side interface
 * around it: the login gateway, automatic reconnection, the loading overlay, music playback and
 * the many game panels. Native code calls the public show and poll methods. Each one hops onto the
 * UI thread and creates its panel helper on first use. Gateway network calls run on one
 * single-thread executor. Their results come back through runOnUiThread and are thrown away when
 * the generation counter or reconnectEpoch has moved on since the call began. The flags
 * startupLoading, entryLoading, sceneLoading, renderedWorldReady and reconnectMessage together
 * decide whether refreshLoadingScreen shows the full-screen overlay. onStart and onStop open and
 * close the whole foreground session.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.evnelix.mobile.preview.R;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public final class PreviewActivity extends SDLActivity {
    /**
     * Last non-zero serial returned by guildCreateRequest. pollGuild opens the create sheet only
     * when a different non-zero value appears, so one request never opens the sheet twice; a 0
     * reply resets it.
     */
    private int guildCreateSerial;
    private PcHud hud;
    private Dialog gatewayDialog;
    private PcSystemMenu systemMenu;
    /**
     * Scene kind last reported by setSceneLoading. Kind 4 is stored as 0, so any non-zero value
     * here means a scene is still loading and keeps the overlay up.
     */
    private int sceneLoading;
    private MediaPlayer pcMusic;
    /**
     * Canonical path of the track held by pcMusic, or empty when nothing is loaded. playPcMusic
     * compares against it to reuse the running player instead of reopening the file.
     */
    private String pcMusicPath = "";
    /**
     * Per-track volume, 0..100, set by playPcMusic. updatePcMusicVolume multiplies it by the
     * master volume below.
     */
    private int pcMusicBaseVolume = 100;
    /**
     * Master music volume, 0..100, set by applyAudioVolumes from the saved options.
     */
    private int pcMusicMasterVolume = 100;
    private PcTeam teamUi;
    private PcFriends friendsUi;
    private PcGuild guildUi;
    /**
     * A single worker thread, so gateway calls run strictly in submission order. For example, a
     * gatewayClose queued by leaveGame always finishes before a later gatewayRequest starts.
     */
    private final java.util.concurrent.ExecutorService network =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Incremented whenever the login screen opens, is dismissed, or the player leaves or stops.
     * Login callbacks capture the value they started with and drop their results once it differs.
     */
    private final java.util.concurrent.atomic.AtomicInteger generation =
            new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Main-thread handler that drives reconnectPoll and the delayed gateway check posted in
     * onStart.
     */
    private final android.os.Handler reconnectHandler =
        new android.os.Handler(android.os.Looper.getMainLooper());
    private LoginVault loginVault;
    /**
     * Stored credentials as JSON with host, server, user, password, role (Base64) and the remember
     * and auto flags. Null when nothing is stored or the vault was cleared.
     */
    private org.json.JSONObject savedLogin;
    /**
     * True only while a saved login with auto sign-in exists and the login-session resume
     * preference allows it. Only then does reconnectPoll try to sign back in.
     */
    private boolean reconnectEnabled;
    /**
     * True from startReconnect until its UI callback runs, so the one-second poll never starts a
     * second attempt in parallel.
     */
    private boolean reconnectBusy;
    /**
     * Count of consecutive retriable failures. It sets the next delay through
     * ReconnectPolicy.delay and limits status 4 retries to ten attempts.
     */
    private int reconnectFailures;
    /**
     * Volatile because the network thread reads it. Any increment, from pauseReconnect, onStop or
     * onDestroy, makes an in-flight reconnect attempt close the gateway and discard its result.
     */
    private volatile int reconnectEpoch;
    /**
     * elapsedRealtime in milliseconds at which the next reconnect may start; 0 means immediately.
     */
    private long reconnectAt;
    private FrameLayout loadingScreen;
    private WuxiaLoadingView loadingIndicator;
    /**
     * True from launch until the gateway is shown or the world renders. While true, the overlay
     * stays even when the activity is not in the foreground.
     */
    private boolean startupLoading = true;
    /**
     * True while a sign-in, role selection or role creation is in progress and the player should
     * see the loading overlay.
     */
    private boolean entryLoading;
    /**
     * Set only when setSceneLoading reports kind 4. It lets the overlay's indicator play its
     * finish animation instead of vanishing at once.
     */
    private boolean renderedWorldReady;
    /**
     * True between onStart and onStop. Most entry points return early while it is false.
     */
    private boolean uiForeground;
    /**
     * Ensures automatic sign-in from saved credentials is tried at most once per activity
     * instance.
     */
    private boolean gatewayAutoAttempted;
    /**
     * Set by leaveGame and consumed by the next showGateway. That screen then prefills the last
     * typed values, leaves the password empty and does not sign in automatically.
     */
    private boolean loginAfterExit;
    /**
     * Reconnect status text. A non-empty value keeps the loading overlay visible and blocks the
     * map countdown dialog.
     */
    private String reconnectMessage = "";
    /**
     * Runs every second while in the foreground. When the session is online it clears the failure
     * state. When a reconnect is due it starts one; otherwise it shows the wait in whole seconds,
     * rounded up. For example, reconnectAt 2500 ms ahead gives (2500+999)/1000 = 3. It skips all
     * of this while the gateway dialog is open, then refreshes the overlay and reposts itself.
     */
    private final Runnable reconnectPoll = new Runnable() {
        @Override public void run() {
            if (!uiForeground || isFinishing() || isDestroyed()) return;
            if (reconnectEnabled && savedLogin != null && gatewayDialog == null) {
                if (sessionOnline()) {
                    reconnectFailures = 0;
                    reconnectAt = 0;
                    reconnectText("");
                } else if (!reconnectBusy) {
                    long now = android.os.SystemClock.elapsedRealtime();
                    if (!networkAvailable()) {
                        reconnectText(getString(R.string.reconnect_offline));
                    } else if (now >= reconnectAt) {
                        startReconnect();
                    } else {
                        reconnectText(getString(R.string.reconnect_waiting,
                                (reconnectAt - now + 999) / 1000));
                    }
                }
            }
            refreshLoadingScreen();
            reconnectHandler.postDelayed(this, 1000);
        }
    };
    /**
     * The panel helpers below are created on first use and kept for the life of the activity.
     * onStop and leaveGame close or stop the open ones.
     */
    private PcDaTauReward daTauRewardUi;
    private PcTrade playerTrade;
    /**
     * Last trade invite serial answered with a dialog, so pollTrade asks once per invitation.
     */
    private int tradeInviteSeen;
    private InventoryUi inventoryUi;
    private PcSprites sprites;
    private PcSkills skillsUi;
    private PcOptions optionsMenu;
    private PcStrengthRank strengthRank;
    private PcMissionRank missionRank;
    /**
     * Serial of the NPC dialogue currently shown. A choice made in an older dialogue is ignored
     * once this changes, and 0 means none is shown.
     */
    private int npcSerial;
    private AlertDialog npcDialog;
    private PcGetString getStringUi;
    /**
     * Allows autoEnableOnWorldEntry to switch auto play on once per world entry. It is re-armed
     * when the native state reports leaving the world, and by leaveGame.
     */
    private boolean autoEntryArmed = true;
    /**
     * The last successful login's host, server title and user. They prefill the gateway after
     * leaving the game and form beginnerGuideIdentity.
     */
    private String lastLoginHost = "";
    private String lastLoginServer = "";
    private String lastLoginUser = "";
    private Toast resourceToast;
    /**
     * Previous resourceChanges snapshot. pollResourceChanges compares each new snapshot against it
     * to build gain and loss notices.
     */
    private long[] previousResourceChanges;
    private AlertDialog mapCountdownDialog;
    private TextView mapCountdownTitle;
    private TextView mapCountdownText;
    private final android.os.Handler mapCountdownHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The method reference is stored once so removeCallbacks can match the same Runnable instance
     * that postDelayed queued.
     */
    private final Runnable mapCountdownTick = this::pollMapCountdown;
    private PcServices services;
    private PcParadeItem paradeItems;
    private PcRewardHub rewardHub;
    private PcAutoPlay autoMenu;
    /**
     * World id and last storage serial from storageSnapshot. A new world resets the serial so its
     * first storage request still opens.
     */
    private int boxWorld;
    private int boxSerial;
    /**
     * elapsedRealtime before which pollFriends does nothing. This limits friend updates to one
     * every 500 ms.
     */
    private long friendsPoll;
    /**
     * Owner line and highest pickup serial already shown. Together they stop pollPickupNotices
     * from repeating a notice.
     */
    private String pickupOwner = "";
    private long pickupSeen;
    /**
     * Set only after both stat tables load, so a failed load is retried on the next
     * ensureCharacterStats call.
     */
    private boolean statsLoaded;

    /**
     * Applies base × master as a 0..1 gain. For example, base 80 and master 50 give 4000/10000 =
     * 0.4 on both channels.
     */
    private void updatePcMusicVolume() {
        if (pcMusic == null) return;
        int base = Math.max(0, Math.min(100, pcMusicBaseVolume));
        int master = Math.max(0, Math.min(100, pcMusicMasterVolume));
        float volume = base * master / 10000f;
        pcMusic.setVolume(volume, volume);
    }

    /**
     * Called from native code on any thread; the work is moved to the UI thread, which owns
     * pcMusic. Backslashes become slashes, leading slashes are dropped and a case-insensitive
     * "music/" prefix is rewritten to lower case. For example, "\Music\a.ogg" becomes
     * "music/a.ogg". The canonical path must lie under the canonical pc-data root and be a regular
     * file, so ".." segments cannot leave that directory.
     */
    @SuppressWarnings("unused")
    public void playPcMusic(String musicPath, int volume) {
        runOnUiThread(() -> {
            try {
                String normalized = musicPath.replace('\\', '/');
                while (normalized.startsWith("/")) normalized = normalized.substring(1);
                if (normalized.regionMatches(true, 0, "music/", 0, 6))
                    normalized = "music/" + normalized.substring(6);
                java.io.File root = new java.io.File(getExternalFilesDir(null), "pc-data").getCanonicalFile();
                java.io.File file = new java.io.File(root, normalized).getCanonicalFile();
                if (!file.getPath().startsWith(root.getPath() + java.io.File.separator) || !file.isFile()) {
                    android.util.Log.w("JX_MUSIC", "Missing/unsafe music: " + normalized);
                    return;
                }
                pcMusicBaseVolume = Math.max(0, Math.min(100, volume));
                // The same file is already loaded, so only the volume is updated and playback
                // resumes. The track does not restart from the beginning.
                if (pcMusic != null && file.getPath().equals(pcMusicPath)) {
                    updatePcMusicVolume();
                    if (!pcMusic.isPlaying()) pcMusic.start();
                    return;
                }
                // Any previous player is released before the new one is prepared. If prepare
                // throws, the catch releases again and leaves no player and an empty path.
                releasePcMusic();
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(file.getPath());
                player.setLooping(true);
                // Synchronous prepare on the UI thread. The file is local, and a failure lands in
                // the catch below.
                player.prepare();
                pcMusic = player;
                pcMusicPath = file.getPath();
                updatePcMusicVolume();
                player.start();
                android.util.Log.i("JX_MUSIC", "Playing " + normalized + " volume=" + volume);
            } catch (Exception error) {
                releasePcMusic();
                android.util.Log.e("JX_MUSIC", "Cannot play PC music", error);
            }
        });
    }

    /**
     * Pauses or resumes the current player on the UI thread and does nothing when no track is
     * loaded.
     */
    @SuppressWarnings("unused")
    public void pausePcMusic(boolean pause) {
        runOnUiThread(() -> {
            try {
                if (pcMusic == null) return;
                if (pause) {
                    if (pcMusic.isPlaying()) pcMusic.pause();
                } else if (!pcMusic.isPlaying()) pcMusic.start();
            } catch (Exception error) {
                android.util.Log.e("JX_MUSIC", "Pause/resume failed", error);
            }
        });
    }

    @SuppressWarnings("unused")
    public void stopPcMusic() {
        runOnUiThread(this::releasePcMusic);
    }

    /**
     * Clears the path even when no player exists, so the next playPcMusic call always opens the
     * file anew.
     */
    private void releasePcMusic() {
        if (pcMusic != null) {
            // stop can throw in some player states. The failure is ignored so release still runs.
            try { pcMusic.stop(); } catch (Exception ignored) {}
            pcMusic.release();
            pcMusic = null;
        }
        pcMusicPath = "";
    }

    /**
     * Clamps both values to 0..100. It passes master and sound to native audio directly and
     * applies the master to Android music on the UI thread, where pcMusic lives.
     */
    void applyAudioVolumes(int master, int sound) {
        pcMusicMasterVolume = Math.max(0, Math.min(100, master));
        audioVolumes(pcMusicMasterVolume, Math.max(0, Math.min(100, sound)));
        runOnUiThread(() -> {
            try { updatePcMusicVolume(); }
            catch (Exception error) {
                android.util.Log.e("JX_MUSIC", "Cannot apply music volume", error);
            }
        });
    }

    // All gameplay scenes are landscape-only.
    private void lockLandscape() {
        // Calling setRequestedOrientation only on change avoids re-requesting the same orientation
        // on each of its many callers.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Landscape is requested both before and after SDL's onCreate, so SDL's own orientation setup
     * cannot leave the activity in another orientation.
     */
    @Override protected void onCreate(Bundle state) {
        lockLandscape();
        super.onCreate(state);
        lockLandscape();
        refreshLoadingScreen();
        GameConnectionService.start(this);
    }

    // Back sends the task to the background instead of finishing the activity.
    @Override public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Consumes both the down and the up events of Back, so neither reaches SDL or the default
     * handler. Only the down event moves the task to the background.
     */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                moveTaskToBack(true);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Any orientation request from SDL keeps the landscape lock.
    @Override public void setOrientationBis(int width, int height,
            boolean resizable, String hint) {
        lockLandscape();
    }

    /**
     * Hides the system bars with the legacy flags on every API level and also through
     * WindowInsetsController from API 30. On API 28 and later it lays out into display cutouts.
     * mFullscreenModeActive tells SDL that fullscreen is in effect.
     */
    private void requestFullscreen() {
        Window window = getWindow();
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        mFullscreenModeActive = true;
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Asks the window for 60 Hz. From API 30 it also sets a fixed-source 60 fps rate on SDL's
     * surface, but only when that surface is valid. It then logs the display's current rate.
     */
    private void requestSmoothFrameRate() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.preferredRefreshRate = 60f;
        getWindow().setAttributes(params);
        if (Build.VERSION.SDK_INT >= 30 && mSurface != null) {
            android.view.Surface surface = mSurface.getHolder().getSurface();
            if (surface != null && surface.isValid()) {
                surface.setFrameRate(60f,
                        android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
        }
        android.view.Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        android.util.Log.i("JX_DISPLAY", "Requested 60 Hz; active=" +
                (display == null ? 0 : display.getRefreshRate()));
    }

    /**
     * Runs once per activity; later calls return at once because loginVault is already set. If the
     * vault cannot be read, it is cleared and the user is told to sign in again, leaving
     * savedLogin null and reconnection off.
     */
    private void initSavedLogin() {
        if (loginVault != null) return;
        loginVault = new LoginVault(this);
        try {
            savedLogin = loginVault.read();
            // Reconnection needs the stored auto flag and the resume preference. The preference
            // defaults to true when it was never written.
            reconnectEnabled = savedLogin != null && savedLogin.optBoolean("auto", false)
                    && getSharedPreferences("login-session", Context.MODE_PRIVATE)
                            .getBoolean("resume", true);
        } catch (Exception ignored) {
            loginVault.clear();
            Toast.makeText(this, R.string.ui_khong_doc_duoc_dang_nhap_da_luu_hay_dang_nhap_lai,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the MD5 of the password's US-ASCII bytes as 32 uppercase hex digits. The byte copies
     * of the password and of the digest are zeroed once used.
     */
    private static String loginDigest(String password) throws Exception {
        byte[] ascii = password.getBytes(StandardCharsets.US_ASCII);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(ascii);
        } finally {
            // Zeroes the copied password bytes even when the digest throws.
            Arrays.fill(ascii, (byte) 0);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) {
            hex.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        }
        Arrays.fill(digest, (byte) 0);
        return hex.toString();
    }

    /**
     * Called from native code with a scene kind. Kind 4 means the world has rendered: the scene
     * counter is cleared and, when no gateway dialog is open, both startup and entry loading end.
     * The UI work runs on the UI thread.
     */
    @SuppressWarnings("unused")
    public void setSceneLoading(int kind) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            sceneLoading = kind == 4 ? 0 : kind;
            renderedWorldReady = kind == 4;
            if (renderedWorldReady && gatewayDialog == null) {
                startupLoading = false;
                entryLoading = false;
            }
            refreshLoadingScreen();
        });
    }

    private void reconnectText(String message) {
        reconnectMessage = message;
        refreshLoadingScreen();
    }

    /**
     * Shows the overlay when startup is still loading, or when the activity is in the foreground
     * with entryLoading set. It also shows it when no gateway dialog is open and a scene is
     * loading or a reconnect message is set. For example, in the foreground with sceneLoading 2
     * and no dialog, the overlay shows. Showing it closes the map countdown and the auto panel,
     * which would otherwise sit above it.
     */
    private void refreshLoadingScreen() {
        boolean neutralScene = reconnectMessage.isEmpty() && sceneLoading == 0;
        boolean showLoading = uiForeground || startupLoading;
        showLoading = showLoading && (startupLoading
                || entryLoading || gatewayDialog == null && !neutralScene);
        if (showLoading) {
            closeMapCountdown();
            if (autoMenu != null) autoMenu.close();
        }
        // Hiding after the world rendered lets the indicator play its finish animation first.
        // Other hides happen at once.
        if (!showLoading) {
            if (loadingScreen != null && loadingScreen.getVisibility() == View.VISIBLE) {
                // Once the world has rendered, let the indicator finish before hiding.
                if (uiForeground && renderedWorldReady && loadingIndicator != null) {
                    loadingIndicator.finish(() -> loadingScreen.setVisibility(View.GONE));
                } else {
                    if (loadingIndicator != null) loadingIndicator.resume();
                    loadingScreen.setVisibility(View.GONE);
                }
            }
            return;
        }
        // The overlay is built once, clickable and focusable so touches do not reach the game
        // below, and then reused.
        if (loadingScreen == null) {
            loadingScreen = new FrameLayout(this);
            loadingScreen.setClickable(true);
            loadingScreen.setFocusable(true);
            ImageView background = new ImageView(this);
            background.setImageResource(R.drawable.resource_download_wuxia);
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadingScreen.addView(background, new FrameLayout.LayoutParams(-1, -1));
            View shade = new View(this);
            shade.setBackgroundColor(0x66071315);
            loadingScreen.addView(shade, new FrameLayout.LayoutParams(-1, -1));
            loadingIndicator = new WuxiaLoadingView(this);
            loadingScreen.addView(loadingIndicator, new FrameLayout.LayoutParams(-1, -1));
            loadingIndicator.begin();
        }
        // Attach to the gateway dialog while it is showing, otherwise to the SDL layout.
        ViewGroup host = gatewayDialog == null
                ? mLayout : gatewayDialog.findViewById(android.R.id.content);
        // Moves the overlay between the SDL layout and the dialog content whenever the host
        // changes, since a view can have only one parent.
        if (host != null && loadingScreen.getParent() != host) {
            if (loadingScreen.getParent() instanceof ViewGroup) {
                ((ViewGroup) loadingScreen.getParent()).removeView(loadingScreen);
            }
            host.addView(loadingScreen,
                    new ViewGroup.LayoutParams(-1, -1));
        }
        // A hidden overlay restarts its animation; one that is already visible only resumes it.
        if (loadingScreen.getVisibility() != View.VISIBLE) loadingIndicator.begin();
        else loadingIndicator.resume();
        loadingScreen.setVisibility(View.VISIBLE);
        loadingScreen.bringToFront();
    }

    /**
     * Stops automatic reconnection and clears its state. Incrementing the epoch makes any attempt
     * still running on the network thread discard its result.
     */
    private void pauseReconnect() {
        reconnectEpoch++;
        reconnectBusy = false;
        reconnectEnabled = false;
        reconnectFailures = 0;
        reconnectAt = 0;
        reconnectText("");
    }

    /**
     * Records the last login for prefilling the gateway. With neither remember nor auto it wipes
     * the stored credentials and stops resume and reconnect. Otherwise it saves everything,
     * including the role bytes as Base64, and stores resume equal to auto.
     */
    private void rememberLogin(String host, String server, String user, String password,
            byte[] role, boolean remember, boolean automatic) {
        lastLoginHost = host;
        lastLoginServer = server;
        lastLoginUser = user;
        if (!remember && !automatic) {
            loginVault.clear();
            savedLogin = null;
            getSharedPreferences("login-session", Context.MODE_PRIVATE)
                    .edit().putBoolean("resume", false).apply();
            reconnectEnabled = false;
            return;
        }
        try {
            savedLogin = new org.json.JSONObject()
                    .put("host", host).put("server", server).put("user", user)
                    .put("password", password)
                    .put("role", Base64.encodeToString(role, Base64.NO_WRAP)).put("remember", true)
                    .put("auto", automatic);
            loginVault.save(savedLogin);
        } catch (Exception failure) {
            Toast.makeText(this,
                    R.string.ui_khong_luu_duoc_dang_nhap_an_toan_phien_hien_tai_van_hoat_dong,
                    Toast.LENGTH_LONG).show();
        }
        getSharedPreferences("login-session", Context.MODE_PRIVATE)
                .edit().putBoolean("resume", automatic).apply();
        // Reconnection is switched on whenever credentials are kept, even without auto. Once this
        // activity is recreated, initSavedLogin enables it again only when auto is set.
        reconnectEnabled = true;
        reconnectFailures = 0;
        reconnectAt = 0;
    }

    /**
     * True only when the active network reports internet capability. A missing network or missing
     * capabilities count as offline.
     */
    private boolean networkAvailable() {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        android.net.Network active = manager.getActiveNetwork();
        android.net.NetworkCapabilities capabilities = active == null ? null
                : manager.getNetworkCapabilities(active);
        return capabilities != null && capabilities.hasCapability(
                android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Runs a full sign-in from savedLogin on the network thread. The credentials are captured
     * first, so later changes to savedLogin do not affect this attempt. It checks the epoch before
     * the request, after it and before posting back.
     */
    private void startReconnect() {
        reconnectBusy = true;
        final int epoch = reconnectEpoch;
        org.json.JSONObject credentials = savedLogin;
        reconnectText(getString(R.string.reconnect_connecting));
        network.execute(() -> {
            String message;
            boolean retry;
            boolean success = false;
            try {
                if (epoch != reconnectEpoch) return;
                // Any earlier gateway connection is closed before the new request.
                gatewayClose();
                byte[] gateway = gatewayRequest(credentials.getString("host"),
                        credentials.getString("user"),
                        loginDigest(credentials.getString("password")));
                if (epoch != reconnectEpoch) {
                    gatewayClose();
                    return;
                }
                int status = ReconnectPolicy.status(gateway);
                // Status 1 carries a role list. The stored role is matched against it, and only a
                // match selects that role. A missing role stops reconnection instead of retrying.
                if (status == 1) {
                    byte[] role = Base64.decode(credentials.getString("role"), Base64.NO_WRAP);
                    int index = ReconnectPolicy.findRole(gateway, role);
                    if (index >= 0) {
                        gatewaySelect(index);
                        success = true;
                        message = "";
                        retry = false;
                    } else {
                        message = getString(R.string.reconnect_role_missing);
                        retry = false;
                    }
                } else {
                    message = describe(gateway);
                    // Other statuses retry only when ReconnectPolicy allows it. Status 4 also
                    // stops after ten consecutive failures; for example, reconnectFailures 10 ends
                    // reconnection.
                    retry = ReconnectPolicy.retryStatus(status)
                            && (status != 4 || reconnectFailures < 10);
                }
            } catch (Exception error) {
                // Any exception, from the network, a missing JSON key or the digest, counts as
                // retriable.
                message = getString(R.string.reconnect_game_server_failed);
                retry = true;
            }
            final String finalMessage = message;
            final boolean finalRetry = retry;
            final boolean finalSuccess = success;
            if (epoch != reconnectEpoch) {
                gatewayClose();
                return;
            }
            // Only a successful selection keeps the gateway connection open.
            if (!finalSuccess) gatewayClose();
            runOnUiThread(() -> {
                // A result that arrives after the activity left the foreground is dropped without
                // clearing reconnectBusy. onStop has already cleared it.
                if (epoch != reconnectEpoch || !uiForeground) return;
                reconnectBusy = false;
                if (finalSuccess) {
                    reconnectFailures = 0;
                    reconnectAt = 0;
                    reconnectText("");
                    Toast.makeText(this, R.string.ui_da_ket_noi_lai_nhan_vat, Toast.LENGTH_SHORT).show();
                } else if (finalRetry) {
                    // Each retriable failure raises the count and schedules the next attempt
                    // ReconnectPolicy.delay(count) milliseconds from now. reconnectPoll waits for
                    // that moment.
                    reconnectFailures++;
                    reconnectAt = android.os.SystemClock.elapsedRealtime()
                            + ReconnectPolicy.delay(reconnectFailures);
                    reconnectText(getString(R.string.reconnect_retry_suffix, finalMessage));
                } else {
                    reconnectEnabled = false;
                    reconnectText(getString(R.string.reconnect_login_suffix, finalMessage));
                }
            });
        });
    }

    /**
     * Called from native code to refresh the strength ranking panel, but only once it has been
     * opened.
     */
    @SuppressWarnings("unused") void pollStrengthRank() {
        if (strengthRank != null) strengthRank.update();
    }

    @SuppressWarnings("unused") void pollMissionRank() {
        if (missionRank != null) missionRank.update();
    }

    /**
     * Toggles the mission ranking panel, creating it on first use. A failure is logged and shown
     * as a toast instead of propagating to the caller.
     */
    @SuppressWarnings("unused")
    public void showMissionRank() {
        try {
            if (!uiForeground) return;
            if (missionRank == null) missionRank = new PcMissionRank(this);
            missionRank.toggle();
        } catch (Exception error) {
            android.util.Log.e("JX_MISSION_RANK", "Mission rank panel failed", error);
            Toast.makeText(this, "Không mở được bảng xếp hạng chiến trường.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the inventory and skills panels before showing the strength ranking, so only one of
     * these panels is open at a time.
     */
    @SuppressWarnings("unused")
    public void showStrengthRank() {
        try {
            if (!uiForeground) return;
            if (inventoryUi != null) inventoryUi.close();
            if (skillsUi != null) skillsUi.close();
            if (strengthRank == null) strengthRank = new PcStrengthRank(this);
            strengthRank.show();
        } catch (Exception error) {
            android.util.Log.e("JX_RANK", "Rank panel failed", error);
            Toast.makeText(this, R.string.ui_khong_doc_duoc_giao_dien_bang_xep_hang,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports whether the menu should mark a claimable reward. It returns false in the background
     * or when reward data cannot be read.
     */
    @SuppressWarnings("unused") boolean menuHasClaimableReward() {
        if (!uiForeground) return false;
        try {
            if (rewardHub == null) rewardHub = new PcRewardHub(this);
            return rewardHub.menuHasClaimableReward();
        } catch (java.io.IOException error) {
            android.util.Log.w("JX_MENU", "Reward status unavailable", error);
            return false;
        }
    }

    /**
     * Feeds fresh reward state to the hub only while its window is open.
     */
    @SuppressWarnings("unused") void pollRewards() {
        if (rewardHub != null && rewardHub.opened()) {
            rewardHub.update(PcRewardState.read());
        }
    }

    /**
     * Opens the reward hub on the given page, creating it on first use. The five public entry
     * points below differ only in the mode number they pass.
     */
    private void showRewardPage(int mode) {
        try {
            if (!uiForeground) return;
            if (rewardHub == null) rewardHub = new PcRewardHub(this);
            rewardHub.show(mode);
        } catch (Exception error) {
            android.util.Log.e("JX_REWARD", "Reward hub failed", error);
            Toast.makeText(this, R.string.ui_khong_tai_duoc_giao_dien_hoat_dong,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("unused") public void showHoatDong() { showRewardPage(0); }
    @SuppressWarnings("unused") public void showThuongMoc() { showRewardPage(4); }
    @SuppressWarnings("unused") public void showMocNap() { showRewardPage(3); }
    @SuppressWarnings("unused") public void showMocHoatDong() { showRewardPage(1); }
    @SuppressWarnings("unused") public void showBXHTongHop() { showRewardPage(2); }

    /**
     * Opens the guild create sheet once for each new non-zero request serial, then always updates
     * an existing guild panel. For example, the values 0, 5, 5, 7 open the sheet at 5 and again at
     * 7.
     */
    @SuppressWarnings("unused") void pollGuild() {
        int request = guildCreateRequest();
        if (request == 0) {
            guildCreateSerial = 0;
        } else if (request != guildCreateSerial) {
            guildCreateSerial = request;
            try {
                if (guildUi == null) guildUi = new PcGuild(this);
                guildUi.showCreate();
            } catch (Exception error) {
                android.util.Log.e("JX_GUILD", "Create sheet", error);
            }
        }
        if (guildUi != null) guildUi.update();
    }

    @SuppressWarnings("unused") public void showGuild() {
        try { if (guildUi == null) guildUi = new PcGuild(this); guildUi.show(); }
        catch (Exception error) {
            android.util.Log.e("JX_GUILD", "Guild panel failed", error);
            Toast.makeText(this, R.string.ui_khong_doc_duoc_giao_dien_bang_hoi,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Throttled to one update every 500 ms by elapsed real time, and it creates the friends helper
     * on its first call.
     */
    @SuppressWarnings("unused") void pollFriends() {
        if (!uiForeground) return;
        long now = android.os.SystemClock.elapsedRealtime();
        if (now < friendsPoll) return;
        friendsPoll = now + 500;
        try { if (friendsUi == null) friendsUi = new PcFriends(this); friendsUi.update(); }
        catch (Exception error) { android.util.Log.e("JX_FRIEND", "Friend panel failed", error); }
    }

    /**
     * Closes the other panels, polls once so the friends helper exists and has data, then toggles
     * it. If creation failed, friendsUi stays null and nothing opens.
     */
    @SuppressWarnings("unused") public void showFriends() {
        if (!uiForeground) return;
        if (inventoryUi != null) inventoryUi.close();
        if (skillsUi != null) skillsUi.close();
        if (teamUi != null) teamUi.close();
        pollFriends();
        if (friendsUi != null) friendsUi.toggle();
    }

    /**
     * Creates the team helper on first use and refreshes it. Failures are only logged.
     */
    @SuppressWarnings("unused") void pollTeam() {
        if (!uiForeground) return;
        try {
            if (teamUi == null) teamUi = new PcTeam(this);
            teamUi.update();
        } catch (Exception error) {
            android.util.Log.e("JX_TEAM", "Team panel failed", error);
        }
    }

    /**
     * Polls first so the team helper exists before its member menu opens.
     */
    @SuppressWarnings("unused") void teamMemberMenu(int id) {
        pollTeam();
        if (teamUi != null) teamUi.memberMenu(id);
    }

    @SuppressWarnings("unused") public void showTeam() {
        if (!uiForeground) return;
        if (inventoryUi != null) inventoryUi.close();
        if (skillsUi != null) skillsUi.close();
        pollTeam();
        if (teamUi != null) teamUi.show();
    }

    /**
     * Asks auto play to follow a team member and reports the outcome in a toast. A failure to
     * create the auto helper is only logged.
     */
    @SuppressWarnings("unused") void followTeamMember(String name, boolean leader) {
        try {
            if (autoMenu == null) autoMenu = new PcAutoPlay(this);
            Toast.makeText(this, autoMenu.follow(name, leader)
                    ? getString(R.string.auto_following, name)
                    : getString(R.string.auto_follow_unavailable), Toast.LENGTH_SHORT).show();
        } catch (java.io.IOException error) {
            android.util.Log.e("JX_AUTO", "Follow failed", error);
        }
    }

    @SuppressWarnings("unused") void followSelectedPlayer(int id, String name) {
        Toast.makeText(this, followPlayer(id)
                ? getString(R.string.auto_following, name)
                : getString(R.string.auto_follow_unavailable), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the new quick auto state. It returns false when the activity is in the background or
     * finishing, or when the auto helper cannot be created.
     */
    @SuppressWarnings("unused") boolean toggleAutoQuick() {
        if (!uiForeground || isFinishing() || isDestroyed()) return false;
        try {
            if (autoMenu == null) autoMenu = new PcAutoPlay(this);
            return autoMenu.toggleQuick();
        } catch (java.io.IOException error) {
            android.util.Log.e("JX_AUTO", "Quick toggle failed", error);
            return false;
        }
    }

    /**
     * Expects at least three values. state[1] == 0 re-arms the switch. Otherwise auto is enabled
     * once, and only while armed with state[0] non-zero and state[2] positive. A successful enable
     * disarms until the next re-arm; for example, {1,1,3} enables once and later {1,1,3} calls do
     * nothing.
     */
    @SuppressWarnings("unused") void autoEnableOnWorldEntry(int[] state) {
        if (state == null || state.length < 3) return;
        if (state[1] == 0) {
            autoEntryArmed = true;
            return;
        }
        if (!autoEntryArmed || state[0] == 0 || state[2] <= 0) return;
        try {
            if (autoMenu == null) autoMenu = new PcAutoPlay(this);
            if (autoMenu.enableOnWorldEntry()) {
                autoEntryArmed = false;
                android.util.Log.i("JX_AUTO", "Auto enabled on world entry");
            }
        } catch (java.io.IOException error) {
            android.util.Log.e("JX_AUTO", "Auto entry initialization failed", error);
        }
    }

    boolean autoPlayPanelVisible() { return autoMenu != null && autoMenu.opened(); }
    float inventoryRightInset() { return hud == null ? 0f : hud.inventoryRightInset(); }
    boolean autoShortcutContains(float x, float y) {
        return hud != null && hud.autoShortcutContains(x, y);
    }
    /**
     * Toggles the auto panel: it closes the panel when open and otherwise goes through
     * showAutoPlay, which closes the inventory and skills panels first.
     */
    void toggleAutoPlayPanel() {
        if (autoPlayPanelVisible()) autoMenu.close();
        else showAutoPlay();
    }
    /**
     * Joins host and server title with "|". Both are empty until the first successful login in
     * this activity.
     */
    @SuppressWarnings("unused") String beginnerGuideIdentity() {
        return lastLoginHost + "|" + lastLoginServer;
    }
    /**
     * Opens the auto panel at a given page on the UI thread, closing the inventory and skills
     * panels first.
     */
    @SuppressWarnings("unused") void showAutoPlayPage(int page) {
        runOnUiThread(() -> {
            if (!uiForeground || isFinishing() || isDestroyed()) return;
            try {
                if (inventoryUi != null) inventoryUi.close();
                if (skillsUi != null) skillsUi.close();
                if (autoMenu == null) autoMenu = new PcAutoPlay(this);
                autoMenu.showPage(page);
            } catch (java.io.IOException error) {
                Toast.makeText(this, R.string.ui_khong_doc_duoc_giao_dien_auto,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
    @SuppressWarnings("unused") public void showAutoPlay() {
        runOnUiThread(() -> {
            if (!uiForeground || isFinishing() || isDestroyed()) return;
            try {
                if (inventoryUi != null) inventoryUi.close();
                if (skillsUi != null) skillsUi.close();
                if (autoMenu == null) autoMenu = new PcAutoPlay(this);
                autoMenu.show();
            } catch (java.io.IOException error) {
                android.util.Log.e("JX_AUTO", "Auto UI failed", error);
                Toast.makeText(this, R.string.ui_khong_doc_duoc_giao_dien_auto,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the options menu on the UI thread, creating it on first use. A load failure is only
     * logged.
     */
    @SuppressWarnings("unused") public void showOptions() {
        runOnUiThread(() -> {
            if (!uiForeground) return;
            try {
                if (optionsMenu == null) optionsMenu = new PcOptions(this);
                optionsMenu.show();
            } catch (java.io.IOException error) {
                android.util.Log.e("JX_OPTIONS", "Options failed", error);
            }
        });
    }

    @SuppressWarnings("unused") void showBeginnerGuide() {
        runOnUiThread(() -> {
            if (uiForeground && hud != null && !isFinishing() && !isDestroyed()) {
                hud.showBeginnerGuide();
            }
        });
    }

    @SuppressWarnings("unused") public void showSystemMenu() {
        runOnUiThread(() -> {
            if (!uiForeground || isFinishing() || isDestroyed()) return;
            try {
                if (inventoryUi != null) inventoryUi.close();
                if (skillsUi != null) skillsUi.close();
                if (systemMenu == null) systemMenu = new PcSystemMenu(this);
                systemMenu.show();
            } catch (java.io.IOException error) {
                android.util.Log.e("JX_SYSTEM", "System menu failed", error);
                Toast.makeText(this, R.string.ui_khong_doc_duoc_menu_he_thong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns to the login screen. It flags the exit so the gateway prefills the last values,
     * stops reconnection, clears resume and invalidates pending login callbacks. It closes every
     * panel and dialogue and resets the NPC serial. The gateway is closed on the network thread,
     * and only after that does the login screen open on the UI thread, so the new screen never
     * shares the old connection.
     */
    void leaveGame() {
        loginAfterExit = true;
        autoEntryArmed = true;
        pauseReconnect();
        getSharedPreferences("login-session", Context.MODE_PRIVATE)
                .edit().putBoolean("resume", false).apply();
        generation.incrementAndGet();
        if (getStringUi != null) getStringUi.close();
        if (playerTrade != null) playerTrade.close(false);
        if (autoMenu != null) autoMenu.close();
        if (systemMenu != null) systemMenu.close();
        if (optionsMenu != null) optionsMenu.close();
        if (teamUi != null) teamUi.stop();
        if (friendsUi != null) friendsUi.stop();
        if (guildUi != null) guildUi.stop();
        if (strengthRank != null) strengthRank.stop();
        if (rewardHub != null) rewardHub.dismiss();
        if (npcDialog != null) { npcDialog.dismiss(); npcDialog = null; }
        npcSerial = 0;
        network.execute(() -> {
            gatewayClose();
            runOnUiThread(() -> {
                if (uiForeground && !isFinishing() && !isDestroyed()) showGateway();
            });
        });
    }

    /**
     * Only when the native offline request succeeds does it stop reconnection and clear resume. A
     * refused request changes nothing.
     */
    void startOfflineTraining() {
        if (!requestOffline()) {
            Toast.makeText(this, R.string.offline_training_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        pauseReconnect();
        getSharedPreferences("login-session", Context.MODE_PRIVATE)
                .edit().putBoolean("resume", false).apply();
        Toast.makeText(this, R.string.offline_training_requested, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the shared inventory helper, creating it on first use. Other panels use it to look
     * up items.
     */
    InventoryUi itemCatalog() {
        if (inventoryUi == null) inventoryUi = new InventoryUi(this);
        return inventoryUi;
    }

    PcSprites pcSprites() throws java.io.IOException {
        if (sprites == null) sprites = new PcSprites(this);
        return sprites;
    }

    @SuppressWarnings("unused") public void showSkills() {
        openSkills(null, 0, null);
    }

    void chooseSkill(String title, int current, java.util.function.IntConsumer consumer) {
        openSkills(title, current, consumer);
    }

    /**
     * Opens the skill picker filtered by the given predicate on the UI thread. The chosen skill is
     * passed to the consumer.
     */
    void chooseFilteredSkill(String title, int current, java.util.function.IntPredicate filter,
                             java.util.function.IntConsumer consumer) {
        runOnUiThread(() -> {
            if (!uiForeground || isFinishing() || isDestroyed()) return;
            try {
                if (skillsUi == null) skillsUi = new PcSkills(this);
                skillsUi.showFiltered(title, current, filter, consumer);
            } catch (java.io.IOException error) {
                android.util.Log.e("JX_AUTO", "Filtered skill picker failed", error);
                Toast.makeText(this, R.string.ui_khong_doc_duoc_bang_ky_nang,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    void chooseJoystickSkill(String title, int current, boolean offline,
                             java.util.function.IntConsumer consumer) {
        runOnUiThread(() -> {
            if (!uiForeground || isFinishing() || isDestroyed()) return;
            try {
                if (skillsUi == null) skillsUi = new PcSkills(this);
                skillsUi.showJoystick(title, current, offline, consumer);
            } catch (java.io.IOException error) {
                android.util.Log.e("JX_SKILLS", "Joystick skill picker failed", error);
                Toast.makeText(this, R.string.ui_khong_doc_duoc_bang_ky_nang,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The three pickers below share the skills helper and differ only in the method they call on
     * it. Each runs on the UI thread and reports a load failure in a toast.
     */
    void chooseAutoSkillCatalog(String title, int current, int[] settings,
                                java.util.function.IntConsumer consumer) {
        runOnUiThread(() -> {
            if (!uiForeground || isFinishing() || isDestroyed()) return;
            try {
                if (skillsUi == null) skillsUi = new PcSkills(this);
                skillsUi.showSkillCatalog(title, current, settings, consumer);
            } catch (java.io.IOException error) {
                android.util.Log.e("JX_AUTO", "Skill catalog failed", error);
                Toast.makeText(this, R.string.ui_khong_doc_duoc_danh_muc_ky_nang_auto,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    void chooseAutoItem(String title, int current, int[] settings, java.util.function.IntConsumer consumer) {
        runOnUiThread(() -> {
            if (!uiForeground || isFinishing() || isDestroyed()) return;
            try {
                if (skillsUi == null) skillsUi = new PcSkills(this);
                skillsUi.showCatalog(title, current, settings, consumer);
            } catch (java.io.IOException error) {
                android.util.Log.e("JX_AUTO", "Item picker failed", error);
                Toast.makeText(this, R.string.ui_khong_doc_duoc_danh_muc_vat_pham_auto,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shared by showSkills and chooseSkill. With a null title and consumer it opens the plain
     * panel. An already open skills panel is closed before it is shown again.
     */
    private void openSkills(String title, int current, java.util.function.IntConsumer consumer) {
        runOnUiThread(() -> {
            if (!uiForeground || isFinishing() || isDestroyed()) return;
            if (inventoryUi != null) inventoryUi.close();
            if (skillsUi != null) skillsUi.close();
            try {
                if (skillsUi == null) skillsUi = new PcSkills(this);
                skillsUi.show(title, current, consumer);
            } catch (Exception error) {
                android.util.Log.e("JX_SKILLS", "Skill panel failed", error);
                Toast.makeText(this, R.string.ui_khong_doc_duoc_bang_ky_nang, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads the character stat table and then the combat skill table from assets into native code.
     * The first is capped at 8 MiB and the second at 16 MiB, and exceeding a cap throws.
     * statsLoaded is set only after both loads are accepted, so a failure leaves it false and the
     * next call reads both again.
     */
    void ensureCharacterStats() throws java.io.IOException {
        if (statsLoaded) return;
        try (java.io.InputStream input = getAssets().open("character-stats.tsv");
             java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream()) {
            byte[] chunk = new byte[16384];
            for (int n; (n = input.read(chunk)) != -1;) {
                bytes.write(chunk, 0, n);
                if (bytes.size() > 8 * 1024 * 1024) throw new java.io.IOException("Stat budget");
            }
            if (!loadCharacterStats(bytes.toByteArray())) throw new java.io.IOException("PC stat table");
            try (java.io.InputStream combat = getAssets().open("combat-skills.tsv");
                 java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream()) {
                for (int n; (n = combat.read(chunk)) != -1;) {
                    data.write(chunk, 0, n);
                    if (data.size() > 16 * 1024 * 1024) throw new java.io.IOException("Combat budget");
                }
                if (!loadCombatStats(data.toByteArray())) throw new java.io.IOException("PC combat table");
            }
            statsLoaded = true;
        }
    }

    /**
     * Case-insensitive match against the native character name, the last typed user and the stored
     * user. A null seller is never one's own.
     */
    boolean isOwnMarketSeller(String seller) {
        return seller != null && (seller.equalsIgnoreCase(characterName()) ||
                seller.equalsIgnoreCase(lastLoginUser) ||
                savedLogin != null && seller.equalsIgnoreCase(savedLogin.optString("user", "")));
    }

    /**
     * Needs at least eight values with s[7] non-zero. A new world in s[0] resets the serial, and a
     * new non-zero serial in s[1] opens storage page s[2]. For example, {3,9,1,…,1} opens page 1
     * once; a repeated serial 9 does nothing.
     */
    private void pollStorage() {
        int[] s = storageSnapshot();
        if (s == null || s.length < 8 || s[7] == 0) return;
        if (boxWorld != s[0]) { boxWorld = s[0]; boxSerial = 0; }
        if (s[1] == 0 || s[1] == boxSerial) return;
        boxSerial = s[1];
        if (inventoryUi == null) inventoryUi = new InventoryUi(this);
        inventoryUi.showStorage(s[2]);
    }

    /**
     * Shows the text-input prompt, creating the helper on first use. The verifier decides whether
     * an entered value is accepted.
     */
    void showGetString(String title, String message, int minimum, int maximum, long maskedUntil,
                              boolean alphaNumeric, java.util.function.Function<String, Boolean> verifier) {
        try {
            if (getStringUi == null) getStringUi = new PcGetString(this);
            getStringUi.show(title, message, minimum, maximum, maskedUntil, alphaNumeric, verifier);
        } catch (java.io.IOException error) {
            android.util.Log.e("JX_INPUT", "UiGetString", error);
            Toast.makeText(this, R.string.get_string_ui_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void pollGetString() {
        try { if (getStringUi == null) getStringUi = new PcGetString(this); getStringUi.poll(); }
        catch (java.io.IOException error) { android.util.Log.e("JX_INPUT", "UiGetString poll", error); }
    }

    /**
     * Cancels the pending tick before dismissing, so a queued tick cannot rebuild the dialog right
     * away.
     */
    private void closeMapCountdown() {
        mapCountdownHandler.removeCallbacks(mapCountdownTick);
        if (mapCountdownDialog != null) {
            mapCountdownDialog.dismiss();
            mapCountdownDialog = null;
            mapCountdownText = null;
            mapCountdownTitle = null;
        }
    }

    /**
     * Shows the native auto map countdown in a non-cancelable dialog. This happens only in the
     * foreground with the world rendered, no loading or reconnect message, and the overlay hidden.
     * While shown it re-polls every 100 ms. An empty payload or any blocking state closes it.
     */
    private void pollMapCountdown() {
        mapCountdownHandler.removeCallbacks(mapCountdownTick);
        String payload = autoMapCountdown();
        boolean showOverlay = uiForeground && !isFinishing() && !isDestroyed()
                && !startupLoading && !entryLoading && sceneLoading == 0
                && renderedWorldReady && reconnectMessage.isEmpty()
                && (loadingScreen == null || loadingScreen.getVisibility() != View.VISIBLE);
        if (!showOverlay || payload == null || payload.isEmpty()) {
            closeMapCountdown();
            return;
        }
        // The text before the first newline is the title and the rest is the body. For example,
        // "A\nB" gives title "A" and body "B". Without a newline the title is "Auto" and the whole
        // payload is the body.
        int separator = payload.indexOf('\n');
        String title = separator < 0 ? "Auto" : payload.substring(0, separator);
        String detail = separator < 0 ? payload : payload.substring(separator + 1);
        if (mapCountdownDialog == null) {
            float density = getResources().getDisplayMetrics().density;
            int padding = (int) (20 * density);
            android.widget.LinearLayout panel = new android.widget.LinearLayout(this);
            panel.setOrientation(android.widget.LinearLayout.VERTICAL);
            panel.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xff172c2a);
            background.setCornerRadius(14 * density);
            background.setStroke((int) Math.max(1, density), 0xffb59b58);
            panel.setBackground(background);

            mapCountdownTitle = new TextView(this);
            mapCountdownTitle.setText(title);
            mapCountdownTitle.setTextColor(0xffffd983);
            mapCountdownTitle.setTextSize(19);
            mapCountdownTitle.setGravity(Gravity.CENTER);
            mapCountdownTitle.setTypeface(null, Typeface.BOLD);
            panel.addView(mapCountdownTitle);

            mapCountdownText = new TextView(this);
            mapCountdownText.setTextColor(0xfff0eee5);
            mapCountdownText.setTextSize(16);
            mapCountdownText.setGravity(Gravity.CENTER);
            mapCountdownText.setPadding(0, padding, 0, padding);
            panel.addView(mapCountdownText);

            Button stop = new Button(this);
            stop.setText("Tắt Auto");
            stop.setTextSize(16);
            stop.setTextColor(0xffffe7b1);
            stop.setAllCaps(false);
            GradientDrawable button = new GradientDrawable();
            button.setColor(0xff713e32);
            button.setCornerRadius(8 * density);
            stop.setBackground(button);
            panel.addView(stop, new android.widget.LinearLayout.LayoutParams(
                    -1, (int) (48 * density)));
            // Stops native auto play and closes the dialog at once rather than waiting for the
            // next tick.
            stop.setOnClickListener(view -> {
                stopAutoForMapCountdown();
                closeMapCountdown();
            });

            mapCountdownDialog = new AlertDialog.Builder(this)
                    .setView(panel)
                    .create();
            mapCountdownDialog.setCancelable(false);
            mapCountdownDialog.setCanceledOnTouchOutside(false);
            mapCountdownDialog.show();
            Window window = mapCountdownDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // The width is capped at 380 dp and also kept inside the screen width minus
                // padding on both sides.
                window.setLayout(Math.min((int) (380 * density),
                        getResources().getDisplayMetrics().widthPixels - padding * 2), -2);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.28f);
            }
        }
        mapCountdownTitle.setText(title);
        mapCountdownText.setText(detail);
        mapCountdownHandler.postDelayed(mapCountdownTick, 100);
    }

    /**
     * The first line identifies the owner; a new owner resets the seen serial to 0. Every further
     * line is "serial<TAB>name", and only serials above the last seen are shown. For example,
     * lines "A", "5\tX", "6\t" with seen 5 show one notice using the default label. Lines that
     * fail to parse are skipped.
     */
    private void pollPickupNotices() {
        String payload = pickupNotices();
        if (payload == null) return;
        String[] lines = payload.split("\n");
        if (lines.length == 0) return;
        if (!pickupOwner.equals(lines[0])) {
            pickupOwner = lines[0];
            pickupSeen = 0;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            String[] fields = lines[i].split("\t", 2);
            if (fields.length < 2) continue;
            long serial;
            try { serial = Long.parseLong(fields[0]); }
            catch (NumberFormatException ignored) { continue; }
            if (serial <= pickupSeen) continue;
            pickupSeen = serial;
            if (text.length() > 0) text.append("\n");
            text.append("Đã nhặt: ").append(fields[1].isEmpty() ? "Vật phẩm" : fields[1]);
        }
        if (text.length() > 0 && uiForeground) {
            Toast.makeText(this, text.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs exactly five values. A notice is shown only when the previous snapshot has the same
     * non-zero key in slot 0 and no later slot has decreased. Each changed slot i adds labels[i-1]
     * and the difference, grouped with vi-VN separators. For example, slots 1 and 3 rising by 1500
     * and 20 give two lines, "…+1.500" and "…+20". The snapshot is always stored, even when
     * nothing is shown.
     */
    private void pollResourceChanges() {
        long[] current = resourceChanges();
        if (current == null || current.length != 5) return;
        long[] previous = previousResourceChanges;
        previousResourceChanges = current;
        if (current[0] == 0 || previous == null || previous[0] != current[0]) return;
        for (int i = 1; i < current.length; i++) if (current[i] < previous[i]) return;

        StringBuilder text = new StringBuilder();
        String[] labels = new String[] {
                "Ngân lượng +", "Ngân lượng \u2212",
                "Kinh nghiệm +", "Kinh nghiệm \u2212"
        };
        for (int i = 1; i < current.length; i++) {
            long difference = current[i] - previous[i];
            if (difference == 0) continue;
            if (text.length() > 0) text.append("\n");
            text.append(labels[i - 1]).append(NumberFormat
                    .getIntegerInstance(Locale.forLanguageTag("vi-VN"))
                    .format(difference));
        }
        if (text.length() == 0 || !uiForeground) return;
        // Cancels the previous notice so rapid changes replace it instead of queuing behind it.
        if (resourceToast != null) resourceToast.cancel();
        resourceToast = Toast.makeText(this, text.toString(), Toast.LENGTH_SHORT);
        resourceToast.show();
    }

    /**
     * One polling pass: pickups, map countdown, resource changes, the reward UI, storage, trade,
     * the text prompt, remote equipment, the services helper and then the reward hub.
     */
    void pollServices() {
        pollPickupNotices();
        pollMapCountdown();
        pollResourceChanges();
        try {
            if (daTauRewardUi == null) daTauRewardUi = new PcDaTauReward(this);
            daTauRewardUi.poll();
        } catch (java.io.IOException error) {
            android.util.Log.e("JX_DATAU", "Reward UI", error);
        }
        pollStorage();
        pollTrade();
        pollGetString();
        pollParadeItems();
        if (services == null) services = new PcServices(this);
        services.poll();
        pollRewards();
    }

    void showCompanionIfDual() {
        if (services == null) services = new PcServices(this);
        services.showCompanionIfDual();
    }

    void showCompanionInInventory(PcDongHanh companion) {
        if (inventoryUi == null) inventoryUi = new InventoryUi(this);
        inventoryUi.showCompanion(companion);
    }

    void showCompanion() {
        if (services == null) services = new PcServices(this);
        services.showCompanion();
    }

    void showTongSkills() {
        if (services == null) services = new PcServices(this);
        services.showTongSkills();
    }

    void showRise() {
        if (services == null) services = new PcServices(this);
        services.showRise();
    }

    void showLifeSkill() {
        if (services == null) services = new PcServices(this);
        services.showLifeSkill();
    }

    void showMeridians() {
        if (services == null) services = new PcServices(this);
        services.showMeridians();
    }

    void showShopOnline() {
        if (services == null) services = new PcServices(this);
        services.showShopOnline();
    }

    void showWorldMap() {
        if (services == null) services = new PcServices(this);
        services.showWorldMap();
    }

    /**
     * Clears the NPC dialogue, inventory and skills panels before a service screen opens.
     */
    void closeInventoryForService() {
        if (npcDialog != null) {
            npcDialog.dismiss();
            npcDialog = null;
        }
        if (inventoryUi != null) inventoryUi.close();
        if (skillsUi != null) skillsUi.close();
    }

    /**
     * Native inventory command 7, with the companion flag passed as "1" or "0".
     */
    static boolean breakItem(int source, int slot, boolean companion) {
        return inventoryUiAction(7, source, slot, companion ? "1" : "0");
    }

    void showItemDetails(int baseIndex) {
        itemCatalog().showItem(baseIndex);
    }

    /**
     * An empty or missing payload leaves the remote equipment view as it is.
     */
    void pollParadeItems() {
        String payload = paradeSnapshot();
        if (payload == null || payload.isEmpty()) return;
        try {
            if (paradeItems == null) paradeItems = new PcParadeItem(this);
            paradeItems.update(payload);
        } catch (Exception error) {
            android.util.Log.e("JX_PARADE", "Cannot show remote equipment", error);
        }
    }

    /**
     * Parses the trade snapshot and answers each new invite serial with one dialog. Cancel sends
     * command 2 with 0 and confirm sends it with 1. The full snapshot then goes to the trade
     * panel. A null parse skips both steps.
     */
    void pollTrade() {
        String snapshot = playerTradeSnapshot();
        PcTrade.State state = PcTrade.State.parse(snapshot);
        if (state == null) return;
        if (state.inviteSerial != 0 && state.inviteSerial != tradeInviteSeen) {
            tradeInviteSeen = state.inviteSerial;
            String name = state.inviteName.isEmpty()
                    ? getString(R.string.trade_partner) : state.inviteName;
            new AlertDialog.Builder(this).setTitle(R.string.trade_invitation_title)
                    .setMessage(getString(R.string.trade_invitation, name))
                    .setCancelable(false)
                    .setNegativeButton(R.string.action_cancel, (dialog, which) ->
                            playerTradeAction(2, state.inviteSerial, 0, 0))
                    .setPositiveButton(R.string.action_confirm, (dialog, which) ->
                            playerTradeAction(2, state.inviteSerial, 1, 0))
                    .show();
        }
        try {
            if (playerTrade == null) playerTrade = new PcTrade(this);
            playerTrade.poll(snapshot);
        } catch (java.io.IOException error) {
            android.util.Log.e("JX_TRADE", "Trade UI", error);
            Toast.makeText(this, R.string.trade_ui_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the bag on the UI thread and closes the skills panel first.
     */
    @SuppressWarnings("unused") public void showInventory() {
        runOnUiThread(() -> {
        if (!uiForeground) return;
        if (inventoryUi == null) inventoryUi = new InventoryUi(this);
        if (skillsUi != null) skillsUi.close();
        inventoryUi.show(false);
        });
    }

    /**
     * Opens storage page 4 on the UI thread.
     */
    @SuppressWarnings("unused") public void showExpandItem() {
        runOnUiThread(() -> {
        if (!uiForeground) return;
        if (inventoryUi == null) inventoryUi = new InventoryUi(this);
        if (skillsUi != null) skillsUi.close();
        inventoryUi.showStorage(4);
        });
    }

    static String decodeLegacy(byte[] bytes) {
        return legacyName(bytes);
    }

    // Returns width, height, then the ARGB pixels of the rendered name.
    public static int[] rasterName(String name) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(12f);
        paint.setColor(0xffffffff);
        int width = Math.max(1, Math.min(1024, (int) Math.ceil(paint.measureText(name)) + 6));
        Bitmap bitmap = Bitmap.createBitmap(width, 22, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setShadowLayer(2f, 0f, 1f, 0xff000000);
        canvas.drawText(name, 3f, 16f, paint);
        int[] pixels = new int[width * 22 + 2];
        pixels[0] = width;
        pixels[1] = 22;
        bitmap.getPixels(pixels, 2, width, 0, 0, width, 22);
        bitmap.recycle();
        return pixels;
    }

    /**
     * Called from native code. Any open dialogue and panel is closed first. Bit 1 makes the
     * dialogue dismissible, bit 2 sends the choice back to native code, bit 4 selects the wide
     * layout and bit 8 makes it scrollable. A zero serial or an empty option list only records the
     * serial.
     */
    @SuppressWarnings("unused")
    public void showNpcDialogue(int serial, int flags, String title, String[] options) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || !uiForeground) return;
            if (npcDialog != null) {
                npcDialog.dismiss();
                npcDialog = null;
            }
            if (inventoryUi != null) inventoryUi.close();
            if (skillsUi != null) skillsUi.close();
            // Flag 0x10 opens the inventory instead of a dialogue.
            if ((flags & 0x10) != 0) {
                if (inventoryUi == null) inventoryUi = new InventoryUi(this);
                inventoryUi.show(true);
                return;
            }
            npcSerial = serial;
            if (serial == 0 || options.length == 0) return;
            boolean dismissible = (flags & 1) != 0;
            boolean sendAnswer = (flags & 2) != 0;
            boolean wideLayout = (flags & 4) != 0;
            boolean scrollable = (flags & 8) != 0;
            IntConsumer onChoice = choice -> {
                // A choice made in a dialogue that was since replaced is dropped. A failed send is
                // reported as an expired dialogue, and the dialogue closes either way.
                if (npcSerial != serial) return;
                if (sendAnswer && !npcAnswer(serial, choice)) {
                    Toast.makeText(this, R.string.ui_hoi_thoai_da_het_hieu_luc, Toast.LENGTH_SHORT).show();
                }
                if (npcDialog != null) {
                    npcDialog.dismiss();
                    npcDialog = null;
                }
            };
            npcDialog = NpcChoiceDialog.show(this,
                    title.isEmpty() ? getString(R.string.dialogue_default_title) : title, options,
                    dismissible, sendAnswer, wideLayout, scrollable, onChoice);
        });
    }

    /**
     * Libraries load in this order, so the C++ runtime and SDL are present before the game library
     * that needs them.
     */
    @Override protected String[] getLibraries() {
        return new String[] {"c++_shared", "SDL3", "main"};
    }

    /**
     * Converts dp to pixels with rounding. For example, 10 dp at density 2.75 gives 27.5, which
     * rounds to 28.
     */
    private int dip(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable loginShape(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dip(radius));
        shape.setStroke(dip(1), 0x77d8b865);
        return shape;
    }

    private TextView loginText(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Builds a single-line login field with autofill excluded and state saving off. Text typed
     * there is not restored by the framework.
     */
    private EditText loginField(String hint, int inputType) {
        boolean compact = LoginScene.compact(this);
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setHintTextColor(0xff66737a);
        field.setTextColor(0xff101820);
        field.setTextSize(compact ? 13f : 15f);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setSaveEnabled(false);
        field.setPadding(dip(compact ? 10 : 14), 0, dip(compact ? 10 : 14), 0);
        LoginTheme.field(field);
        if (Build.VERSION.SDK_INT >= 26) {
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        return field;
    }

    /**
     * In compact layouts the minimum height is cleared and the padding narrowed, so buttons fit
     * short screens.
     */
    private Button loginButton(int label) {
        boolean compact = LoginScene.compact(this);
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(compact ? 11f : 13f);
        button.setAllCaps(false);
        if (compact) {
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setPadding(dip(5), 0, dip(5), 0);
        }
        return button;
    }

    String resourceVersionLabel() {
        return ResourceDownloadManager.installedVersion(new File(getExternalFilesDir(null), "pc-data"));
    }

    private void openLoginUrl(int url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url))));
        } catch (Exception error) {
            Toast.makeText(this, R.string.login_open_url_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Settings text is read as ISO-8859-1 so each byte survives unchanged, then decoded by the
     * native legacyName.
     */
    private String legacySetting(String value) {
        return legacyName(value.getBytes(StandardCharsets.ISO_8859_1)).trim();
    }

    // Finds a child by name, falling back to a case-insensitive match.
    private static File loginConfigChild(File directory, String name) {
        File exact = new File(directory, name);
        if (exact.exists()) return exact;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.getName().equalsIgnoreCase(name)) return child;
            }
        }
        return exact;
    }

    /**
     * Reads settings/ServerLists.ini, or serverlist.ini when the first is missing, from pc-data,
     * matching names case-insensitively. Only sections whose lowercase name starts with "region_"
     * count. For example, [Region_1] with Count=2 reads 0_Address/0_Title and 1_Address/1_Title;
     * blank addresses are skipped and a missing title falls back to the host. Any read error is
     * logged and the built-in default server is used.
     */
    private List<LoginServer> loadLoginServers() {
        ArrayList<LoginServer> servers = new ArrayList<>();
        File settings = loginConfigChild(new File(getExternalFilesDir(null), "pc-data"), "settings");
        File file = loginConfigChild(settings, "ServerLists.ini");
        if (!file.isFile()) file = loginConfigChild(settings, "serverlist.ini");
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = input.read(chunk)) != -1;) {
                bytes.write(chunk, 0, n);
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<>();
            String section = "";
            // Comment lines start with ";" or "#". Keys before the first section are dropped, and
            // a repeated section header merges into the first one with the same name.
            for (String raw : text.replace("\r", "").split("\n")) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    sections.putIfAbsent(section, new LinkedHashMap<>());
                } else {
                    int equals = line.indexOf('=');
                    if (equals >= 1 && !section.isEmpty()) {
                        sections.get(section).put(line.substring(0, equals).trim(),
                                line.substring(equals + 1).trim());
                    }
                }
            }
            for (Map.Entry<String, LinkedHashMap<String, String>> entry : sections.entrySet()) {
                if (!entry.getKey().toLowerCase(Locale.ROOT).startsWith("region_")) continue;
                Map<String, String> values = entry.getValue();
                int count = 0;
                try {
                    // A missing or non-numeric Count reads as 0, so that section adds no servers.
                    count = Integer.parseInt(values.getOrDefault("Count", "0"));
                } catch (NumberFormatException ignored) {}
                for (int i = 0; i < count; i++) {
                    String address = values.get(i + "_Address");
                    String title = values.get(i + "_Title");
                    if (address == null || address.trim().isEmpty()) continue;
                    String host = address.trim();
                    String name = title == null ? host : legacySetting(title);
                    servers.add(new LoginServer(name.isEmpty() ? host : GameBranding.display(name), host));
                }
            }
        } catch (Exception error) {
            Log.e("JX_LOGIN", "Cannot load server list", error);
        }
        if (servers.isEmpty()) {
            servers.add(new LoginServer(getString(R.string.login_default_server_name),
                    getString(R.string.ui_ip_gate_way)));
        }
        return servers;
    }

    /**
     * Builds and shows the full-screen login dialog on the UI thread; it returns at once if a
     * dialog is already open. It stops reconnection and takes a new generation, so callbacks from
     * an earlier login are dropped. Every control belongs to this one dialog, and the submit
     * runnable passes them to submitLogin.
     */
    public void showGateway() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || gatewayDialog != null) return;
            initSavedLogin();
            pauseReconnect();
            boolean afterExit = loginAfterExit;
            loginAfterExit = false;
            int loginGeneration = generation.incrementAndGet();
            // A one-element array so the lambdas below can raise it. Each raise cancels the
            // pending role-list expiry.
            int[] roleSession = {0};
            boolean compact = LoginScene.compact(this);
            boolean wide = getResources().getConfiguration().screenWidthDp >= 720;
            List<LoginServer> servers = loadLoginServers();

            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(0xff081015);
            ImageView background = new ImageView(this);
            background.setImageResource(R.drawable.resource_download_wuxia);
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(background, new FrameLayout.LayoutParams(-1, -1));
            View shade = new View(this);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {0x88061117, 0x33061117, 0xdd061117}));
            root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout panel = new LinearLayout(this);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER_HORIZONTAL);
            panel.setPadding(dip(compact ? 18 : 26), dip(compact ? 8 : 18), dip(compact ? 18 : 26),
                    dip(compact ? 8 : 18));
            panel.setBackground(LoginTheme.shape(panel, 0xf21a3033, 0xf509151b, 0xff8f8157, 16));
            panel.setElevation(dip(12));
            TextView title = loginText(getString(wide ? R.string.login_panel_title : R.string.ui_vo_lam_dang_nhap),
                    compact ? 20 : 25, 0xffe5c783);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(Typeface.create("serif", Typeface.BOLD));
            title.setShadowLayer(5f, 0f, 2f, 0xff000000);
            panel.addView(title, new LinearLayout.LayoutParams(-1, dip(compact ? 34 : 44)));
            TextView subtitle = loginText(getString(R.string.login_panel_subtitle), compact ? 10 : 12, 0xff9eafb0);
            subtitle.setGravity(Gravity.CENTER);
            subtitle.setPadding(0, 0, 0, dip(8));
            panel.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
            View divider = new View(this);
            divider.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {0x008f8157, 0xffc7ae70, 0x008f8157}));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dip(1));
            dividerParams.setMargins(dip(30), 0, dip(30), dip(8));
            panel.addView(divider, dividerParams);
            panel.addView(loginText(getString(R.string.login_server_label), compact ? 10 : 11, 0xffe5c783),
                    new LinearLayout.LayoutParams(-1, -2));

            Spinner spinner = new Spinner(this);
            spinner.setAdapter(new ArrayAdapter<LoginServer>(this, android.R.layout.simple_spinner_dropdown_item,
                    servers) {
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    TextView item = (TextView) super.getView(position, convertView, parent);
                    item.setTextColor(0xffeee8dc);
                    item.setTextSize(compact ? 13f : 15f);
                    item.setSingleLine(true);
                    item.setEllipsize(TextUtils.TruncateAt.END);
                    item.setPadding(PreviewActivity.this.dip(12), 0, PreviewActivity.this.dip(30), 0);
                    return item;
                }

                @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    TextView item = (TextView) super.getDropDownView(position, convertView, parent);
                    item.setTextColor(0xffeee8dc);
                    item.setTextSize(14f);
                    item.setBackgroundColor(0xff101e23);
                    item.setPadding(PreviewActivity.this.dip(12), PreviewActivity.this.dip(12),
                            PreviewActivity.this.dip(12), PreviewActivity.this.dip(12));
                    return item;
                }
            });
            spinner.setBackground(LoginTheme.shape(spinner, 0xff193438, 0xff102629, 0xff68795e, 8));
            FrameLayout spinnerFrame = new FrameLayout(this);
            spinnerFrame.addView(spinner, new FrameLayout.LayoutParams(-1, -1));
            TextView arrow = loginText("\u2304", 18, 0xffe5c783);
            arrow.setGravity(Gravity.CENTER);
            arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            spinnerFrame.addView(arrow, new FrameLayout.LayoutParams(dip(30), -1, Gravity.END));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, dip(compact ? 38 : 44));
            rowParams.setMargins(0, dip(compact ? 2 : 5), 0, dip(compact ? 2 : 5));
            panel.addView(spinnerFrame, rowParams);

            EditText account = loginField(getString(R.string.login_account_hint),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            panel.addView(account, new LinearLayout.LayoutParams(rowParams));
            EditText password = loginField(getString(R.string.login_password_hint),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            panel.addView(password, new LinearLayout.LayoutParams(rowParams));
            panel.addView(KeyboardDialogs.controls(account, password));

            CheckBox remember = new CheckBox(this);
            remember.setText(R.string.login_remember_credentials);
            remember.setTextColor(0xffffffff);
            CheckBox automatic = new CheckBox(this);
            automatic.setText(R.string.login_automatic);
            automatic.setTextColor(0xffffffff);
            for (CheckBox box : new CheckBox[] {remember, automatic}) {
                box.setTextColor(0xff9eafb0);
                box.setTextSize(compact ? 11f : 12f);
                box.setMinHeight(dip(40));
                box.setPadding(0, 0, 0, 0);
                box.setButtonTintList(new ColorStateList(
                        new int[][] {{android.R.attr.state_checked}, {}},
                        new int[] {0xffe5c783, 0xff718982}));
            }
            LinearLayout checks = new LinearLayout(this);
            checks.setGravity(Gravity.CENTER);
            checks.addView(remember, new LinearLayout.LayoutParams(0, -1, 1f));
            checks.addView(automatic, new LinearLayout.LayoutParams(0, -1, 1f));
            panel.addView(checks, new LinearLayout.LayoutParams(-1, dip(40)));

            Button enter = loginButton(R.string.login_enter_world);
            Button register = loginButton(R.string.login_register);
            LoginTheme.button(enter, true);
            LoginTheme.button(register, false);
            LinearLayout actions = new LinearLayout(this);
            actions.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams enterParams = new LinearLayout.LayoutParams(0, dip(compact ? 42 : 48), 1.7f);
            enterParams.setMargins(0, 0, dip(8), 0);
            actions.addView(enter, enterParams);
            actions.addView(register, new LinearLayout.LayoutParams(0, dip(compact ? 42 : 48), 1f));
            panel.addView(actions, new LinearLayout.LayoutParams(-1, dip(compact ? 46 : 54)));
            register.setOnClickListener(clicked -> RegistrationView.show(this, (newUser, newPassword) -> {
                account.setText(newUser);
                password.setText(newPassword);
                if (newPassword.isEmpty()) {
                    password.requestFocus();
                } else {
                    account.clearFocus();
                }
            }));

            LinearLayout links = new LinearLayout(this);
            links.setGravity(Gravity.CENTER);
            int[] linkLabels = {R.string.login_social_zalo, R.string.login_social_roadmap,
                    R.string.login_social_fanpage, R.string.login_social_home};
            int[] linkUrls = {R.string.login_zalo_url, R.string.login_roadmap_url, R.string.login_fanpage_url,
                    R.string.login_home_url};
            for (int i = 0; i < 4; i++) {
                Button link = loginButton(linkLabels[i]);
                LoginTheme.button(link, false);
                link.setTextSize(compact ? 10f : 11f);
                int url = linkUrls[i];
                link.setOnClickListener(clicked -> openLoginUrl(url));
                LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(0, dip(40), 1f);
                if (i > 0) linkParams.leftMargin = dip(5);
                links.addView(link, linkParams);
            }
            LinearLayout.LayoutParams linksParams = new LinearLayout.LayoutParams(-1, dip(48));
            linksParams.topMargin = dip(4);
            panel.addView(links, linksParams);

            TextView status = loginText("", compact ? 10 : 12, 0xffffdc82);
            status.setGravity(Gravity.CENTER);
            status.setTextIsSelectable(true);
            status.setPadding(0, dip(compact ? 2 : 5), 0, dip(compact ? 2 : 5));
            panel.addView(status, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout roleBox = new LinearLayout(this);
            roleBox.setOrientation(LinearLayout.VERTICAL);
            panel.addView(roleBox, new LinearLayout.LayoutParams(-1, -2));

            // After leaving the game, the last typed host, server and user win. Otherwise the
            // stored values are used, and an empty host becomes the default gateway.
            String host;
            if (afterExit && !lastLoginHost.isEmpty()) host = lastLoginHost;
            else host = savedLogin == null ? "" : savedLogin.optString("host", "");
            String server;
            if (afterExit && !lastLoginServer.isEmpty()) server = lastLoginServer;
            else server = savedLogin == null ? "" : savedLogin.optString("server", "");
            int selection = 0;
            boolean serverFound = false;
            // The server is selected by stored title first. Only when no title matches is it
            // selected by address, compared case-insensitively; when neither matches, the first
            // server stays selected.
            if (!server.isEmpty()) {
                for (int i = 0; i < servers.size(); i++) {
                    if (servers.get(i).title.equals(server)) {
                        selection = i;
                        serverFound = true;
                        break;
                    }
                }
            }
            if (host.isEmpty()) host = getString(R.string.ui_ip_gate_way).trim();
            if (!serverFound) {
                for (int i = 0; i < servers.size(); i++) {
                    if (servers.get(i).address.equalsIgnoreCase(host)) {
                        selection = i;
                        break;
                    }
                }
            }
            spinner.setSelection(selection);

            boolean rememberSaved = savedLogin != null && savedLogin.optBoolean("remember", true);
            boolean autoSaved = savedLogin != null && savedLogin.optBoolean("auto", false);
            remember.setChecked(rememberSaved || autoSaved);
            automatic.setChecked(autoSaved);
            String user;
            if (afterExit && !lastLoginUser.isEmpty()) user = lastLoginUser;
            else user = savedLogin == null ? "" : savedLogin.optString("user", "");
            if (!user.isEmpty()) account.setText(user);
            // A stored password is prefilled only on a fresh start, never after leaving the game.
            if (!afterExit && savedLogin != null && (rememberSaved || autoSaved)) {
                password.setText(savedLogin.optString("password", ""));
            }
            // Unchecking remember also clears auto, erases the stored credentials and disables
            // resume, so they are not used again.
            remember.setOnCheckedChangeListener((toggle, checked) -> {
                if (!checked) {
                    automatic.setChecked(false);
                    savedLogin = null;
                    loginVault.clear();
                    getSharedPreferences("login-session", Context.MODE_PRIVATE)
                            .edit().putBoolean("resume", false).apply();
                }
            });
            automatic.setOnCheckedChangeListener((toggle, checked) -> {
                if (checked) remember.setChecked(true);
            });

            int screenWidthDp = getResources().getConfiguration().screenWidthDp;
            // Wide screens give the panel half the width, at most 410 dp. Others use the width
            // minus 32 dp, clamped to 260..460. For example, 600 dp gives 460 and 280 dp gives
            // 260.
            int panelWidth = wide ? Math.min(410, screenWidthDp / 2)
                    : Math.min(460, Math.max(260, screenWidthDp - 32));
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true);
            LinearLayout content = new LinearLayout(this);
            content.setGravity(Gravity.CENTER);
            content.setPadding(dip(compact ? 8 : 20), dip(compact ? 4 : 12), dip(compact ? 8 : 20),
                    dip(compact ? 4 : 12));
            if (wide) {
                LinearLayout brand = new LinearLayout(this);
                brand.setOrientation(LinearLayout.VERTICAL);
                brand.setGravity(Gravity.CENTER);
                brand.setPadding(dip(24), dip(24), dip(32), dip(24));
                TextView eyebrow = loginText(getString(R.string.login_brand_eyebrow), 11, 0xffe5c783);
                eyebrow.setLetterSpacing(0.2f);
                eyebrow.setGravity(Gravity.CENTER);
                brand.addView(eyebrow);
                TextView brandTitle = loginText(getString(R.string.ui_vo_lam_dang_nhap), 36, 0xffffdc8e);
                brandTitle.setGravity(Gravity.CENTER);
                brandTitle.setTypeface(Typeface.create("serif", Typeface.BOLD));
                brandTitle.setShadowLayer(8f, 0f, 3f, 0xff000000);
                brandTitle.setPadding(0, dip(12), 0, dip(14));
                brand.addView(brandTitle, new LinearLayout.LayoutParams(-1, -2));
                TextView tagline = loginText(getString(R.string.login_brand_tagline), 14, 0xffe2e7df);
                tagline.setGravity(Gravity.CENTER);
                tagline.setShadowLayer(4f, 0f, 1f, 0xff000000);
                brand.addView(tagline, new LinearLayout.LayoutParams(-1, -2));
                content.addView(brand, new LinearLayout.LayoutParams(0, -2, 1f));
            }
            content.addView(panel, new LinearLayout.LayoutParams(dip(panelWidth), -2));
            scroll.addView(content, new FrameLayout.LayoutParams(-1, -1));
            root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
            TextView version = loginText(resourceVersionLabel(), compact ? 9 : 10, 0xccdce7ea);
            version.setIncludeFontPadding(false);
            version.setPadding(0, 0, 0, 0);
            version.setShadowLayer(2f, 0f, 1f, 0xff000000);
            FrameLayout.LayoutParams versionParams = new FrameLayout.LayoutParams(-2, -2,
                    Gravity.TOP | Gravity.START);
            versionParams.setMargins(dip(2), 0, 0, 0);
            root.addView(version, versionParams);

            gatewayDialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
            gatewayDialog.setContentView(root);
            gatewayDialog.setCancelable(false);
            // Closing the dialog dismisses the gateway on the network thread while that executor
            // still runs, and invalidates pending login callbacks. It erases the password field
            // and ends entry loading once the world has rendered.
            gatewayDialog.setOnDismissListener(dialog -> {
                if (!network.isShutdown()) network.execute(() -> gatewayDismiss());
                generation.incrementAndGet();
                password.setText("");
                gatewayDialog = null;
                if (renderedWorldReady) entryLoading = false;
                refreshLoadingScreen();
            });
            // A saved login that may sign in on its own keeps the loading screen up.
            boolean autoLogin = !afterExit && !gatewayAutoAttempted && savedLogin != null
                    && (rememberSaved || autoSaved) && account.length() > 0 && password.length() > 0;
            entryLoading = autoLogin;
            startupLoading = false;
            refreshLoadingScreen();
            gatewayDialog.show();
            gatewayDialog.getWindow().setLayout(-1, -1);
            gatewayDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            KeyboardDialogs.fit(gatewayDialog);
            // Set and refreshed again after show and the window resize. This re-attaches the
            // overlay to the laid-out dialog content and brings it to the front.
            startupLoading = false;
            entryLoading = autoLogin;
            refreshLoadingScreen();

            Runnable submit = () -> submitLogin(servers, spinner, account, password, status, roleSession,
                    remember, automatic, roleBox, enter, loginGeneration, root);
            enter.setOnClickListener(clicked -> submit.run());
            // Only on debuggable builds started with the preview_creation extra: it opens the role
            // creation screen directly, without signing in. Its create handler only replies with a
            // fixed message.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && getIntent().getBooleanExtra("preview_creation", false)) {
                entryLoading = false;
                startupLoading = false;
                gatewayAutoAttempted = true;
                refreshLoadingScreen();
                KUiSelNativePlace.CreateHandler previewCreate = (roleName, faction, gender, nativePlace, callback) ->
                        callback.accept("Bản xem thử giao diện");
                new KUiSelNativePlace(this, gatewayDialog, () -> gatewayDialog.setContentView(root),
                        previewCreate).show();
                return;
            }
            if (autoLogin) {
                gatewayAutoAttempted = true;
                // Posted rather than run, so the submit happens after the dialog has been laid
                // out.
                enter.post(submit);
            }
        });
    }

    /**
     * Checks the input on the UI thread. The user must be 1..31 and the password 1..16 printable
     * ASCII characters with no spaces; for example, "ab cd" fails. It hashes the password, locks
     * the form, shows entry loading and hands the request to the network thread.
     */
    void submitLogin(List<LoginServer> servers, Spinner spinner, EditText account, EditText password,
            TextView status, int[] roleSession, CheckBox remember, CheckBox automatic, LinearLayout roleBox,
            Button enter, int loginGeneration, FrameLayout root) {
        LoginServer server = servers.get(Math.max(0, spinner.getSelectedItemPosition()));
        String host = server.address;
        String user = account.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty() || user.length() > 31 || pass.isEmpty() || pass.length() > 16
                || !user.matches("[!-~]+") || !pass.matches("[!-~]+")) {
            entryLoading = false;
            refreshLoadingScreen();
            status.setText(R.string.ui_nhap_tai_khoan_ascii_toi_da_31_ky_tu_va_mat_khau_ascii_1_16_ky_t);
            return;
        }
        String digest;
        try {
            digest = loginDigest(pass);
        } catch (Exception error) {
            entryLoading = false;
            refreshLoadingScreen();
            status.setText(R.string.ui_khong_the_xu_ly_mat_khau);
            return;
        }
        // Each submission takes a new role session number. This cancels the expiry timer left by
        // an earlier role list.
        int session = ++roleSession[0];
        boolean keep = remember.isChecked() || automatic.isChecked();
        boolean auto = automatic.isChecked();
        roleBox.removeAllViews();
        entryLoading = true;
        renderedWorldReady = false;
        refreshLoadingScreen();
        enter.setEnabled(false);
        spinner.setEnabled(false);
        account.setEnabled(false);
        password.setEnabled(false);
        remember.setEnabled(false);
        automatic.setEnabled(false);
        status.setText(R.string.login_status_signing_in);
        network.execute(() -> requestLogin(host, user, digest, loginGeneration, status, enter, roleSession,
                server, pass, keep, auto, password, root, spinner, account, remember, automatic, session, roleBox));
    }

    /**
     * Runs on the network thread. It sends the request, builds the status text from the reply or
     * the error, then goes back to the UI thread. There it returns if a newer login screen has
     * taken over.
     */
    void requestLogin(String host, String user, String digest, int loginGeneration, TextView status,
            Button enter, int[] roleSession, LoginServer server, String pass, boolean keep, boolean auto,
            EditText password, FrameLayout root, Spinner spinner, EditText account, CheckBox remember,
            CheckBox automatic, int session, LinearLayout roleBox) {
        byte[] response = null;
        String description;
        try {
            response = gatewayRequest(host, user, digest);
            description = describe(response);
        } catch (Exception error) {
            description = getString(R.string.login_error_incomplete, error.getMessage());
        }
        byte[] roles = response;
        String result = description;
        runOnUiThread(() -> {
            if (generation.get() != loginGeneration || isFinishing() || isDestroyed()) return;
            status.setText(result);
            enter.setEnabled(true);
            // A reply counts as a role list only with code 1 and a length of exactly count × 42 +
            // 5, the same rule describe uses. Anything else leaves the status text and unlocks the
            // form.
            if (roles != null && roles.length >= 5 && number(roles, 0) == 1
                    && roles.length == (roles[4] & 0xff) * 42 + 5) {
                // Selecting a role shows loading and selects it on the network thread. Success
                // stores the login and closes the dialog, whose dismiss listener finishes the
                // hand-off. Failure hides loading and reports back to the picker.
                KUiSelPlayer.SelectHandler select = (index, role, callback) -> {
                    entryLoading = true;
                    renderedWorldReady = false;
                    refreshLoadingScreen();
                    roleSession[0]++;
                    network.execute(() -> {
                        boolean selected = false;
                        String selectResult;
                        try {
                            String reply = gatewaySelect(index);
                            selected = true;
                            Log.i("JX_GATEWAY", reply.replace('\n', ' '));
                            selectResult = getString(R.string.login_character_ready);
                        } catch (Exception failure) {
                            selectResult = getString(R.string.login_error_incomplete, failure.getMessage());
                        }
                        String selectMessage = selectResult;
                        boolean entered = selected;
                        runOnUiThread(() -> {
                            if (generation.get() != loginGeneration || isFinishing() || isDestroyed()) return;
                            if (entered) {
                                rememberLogin(host, server.title, user, pass, role, keep, auto);
                                password.setText("");
                                if (gatewayDialog != null) gatewayDialog.dismiss();
                            } else {
                                entryLoading = false;
                                refreshLoadingScreen();
                                callback.accept(selectMessage);
                            }
                        });
                    });
                };
                KUiSelNativePlace.CreateHandler create = (roleName, faction, gender, nativePlace, callback) -> {
                    entryLoading = true;
                    renderedWorldReady = false;
                    refreshLoadingScreen();
                    roleSession[0]++;
                    network.execute(() -> createRole(roleName, faction, gender, nativePlace, loginGeneration, host,
                            server, user, pass, keep, auto, password, callback));
                };
                // Going back closes the gateway on the network thread, restores the login form and
                // unlocks it. Raising roleSession disarms the expiry timer.
                Runnable back = () -> {
                    entryLoading = false;
                    refreshLoadingScreen();
                    roleSession[0]++;
                    network.execute(() -> gatewayClose());
                    if (gatewayDialog != null) {
                        gatewayDialog.setContentView(root);
                        gatewayDialog.getWindow().setLayout(-1, -1);
                    }
                    status.setText("");
                    enter.setEnabled(true);
                    spinner.setEnabled(true);
                    account.setEnabled(true);
                    password.setEnabled(true);
                    remember.setEnabled(true);
                    automatic.setEnabled(true);
                };
                // The role list expires after five minutes without a choice.
                status.postDelayed(() -> {
                    // Runs only if no newer login, selection, creation or back action happened in
                    // the meantime. It closes the gateway and adds the expiry notice.
                    if (generation.get() == loginGeneration && roleSession[0] == session && !network.isShutdown()) {
                        roleSession[0]++;
                        roleBox.removeAllViews();
                        network.execute(() -> gatewayClose());
                        status.append(getString(R.string.login_role_session_expired));
                    }
                }, 300000L);
                String savedRole = savedLogin == null ? "" : savedLogin.optString("role", "");
                KUiSelPlayer picker = new KUiSelPlayer(this, gatewayDialog, roles, savedRole, select, create, back);
                // The role picker and the creation screen wait for the user; entering a role
                // turns the loading screen on again.
                entryLoading = false;
                picker.show();
                refreshLoadingScreen();
                return;
            }
            entryLoading = false;
            refreshLoadingScreen();
            spinner.setEnabled(true);
            account.setEnabled(true);
            password.setEnabled(true);
            remember.setEnabled(true);
            automatic.setEnabled(true);
            Log.i("JX_GATEWAY", "Login request completed; details shown on login screen");
        });
    }

    /**
     * Runs on the network thread. A created role is stored as the US-ASCII bytes of its name and
     * entered the same way as a selected role; a failure goes back to the creation screen through
     * the callback.
     */
    void createRole(String roleName, int faction, int gender, int nativePlace, int loginGeneration,
            String host, LoginServer server, String user, String pass, boolean keep, boolean auto,
            EditText password, Consumer<String> callback) {
        boolean created = false;
        String createResult;
        try {
            String reply = gatewayCreate(roleName, faction, gender, nativePlace);
            created = true;
            Log.i("JX_GATEWAY", reply.replace('\n', ' '));
            createResult = getString(R.string.login_character_ready);
        } catch (Exception error) {
            createResult = getString(R.string.login_error_incomplete, error.getMessage());
        }
        String createMessage = createResult;
        boolean entered = created;
        runOnUiThread(() -> {
            if (generation.get() != loginGeneration || isFinishing() || isDestroyed()) return;
            if (entered) {
                rememberLogin(host, server.title, user, pass, roleName.getBytes(StandardCharsets.US_ASCII),
                        keep, auto);
                password.setText("");
                if (gatewayDialog != null) gatewayDialog.dismiss();
            } else {
                entryLoading = false;
                refreshLoadingScreen();
                callback.accept(createMessage);
            }
        });
    }

    // Reads a little-endian 32-bit integer.
    private static int number(byte[] bytes, int offset) {
        // For example, bytes {1,0,0,0} read as 1, and {0,1,0,0} as 256.
        return bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    /**
     * Turns a gateway reply into status text. The code comes from the first four bytes: code 1
     * continues into the role list and other codes map to fixed messages. For example, a 89-byte
     * reply with count 2 lists two roles; the second starts at offset 47 and its number is read at
     * 85.
     */
    private String describe(byte[] response) {
        if (response == null || response.length < 4) {
            return getString(R.string.login_error_invalid_response);
        }
        int code = number(response, 0);
        switch (code) {
            case 0: return getString(R.string.login_probe_success);
            case 1: break;
            case 3: return getString(R.string.login_error_credentials);
            case 4: return getString(R.string.login_error_account_unavailable);
            case 5: return getString(R.string.login_error_usage_expired);
            case 10: return getString(R.string.login_error_protocol);
            case 11: return getString(R.string.login_error_temporarily_locked);
            case 12: return getString(R.string.login_error_server_full);
            default: return getString(R.string.login_error_rejected, code);
        }
        if (response.length < 5) return getString(R.string.login_error_no_roles);
        // After a 5-byte header, each role takes 42 bytes, starting with a name of up to 32 bytes.
        int count = response[4] & 0xff;
        if (response.length != count * 42 + 5) return getString(R.string.login_error_invalid_roles);
        StringBuilder text = new StringBuilder(getString(R.string.login_success_roles, count));
        for (int role = 0; role < count; role++) {
            int offset = role * 42 + 5;
            int length = 0;
            while (length < 32 && response[offset + length] != 0) length++;
            String name = legacyName(Arrays.copyOfRange(response, offset, offset + length));
            text.append(getString(R.string.login_role_line, role + 1, name, number(response, role * 42 + 43)));
        }
        return text.append(getString(R.string.login_role_timeout_help)).toString();
    }

    /**
     * Restores the foreground session: orientation, fullscreen, 60 Hz and the overlay. After 650
     * ms it opens the gateway if the session is offline, and after 1.5 s it starts the reconnect
     * poll. It then applies saved visual, audio and brightness options and starts the HUD.
     */
    @Override protected void onStart() {
        super.onStart();
        lockLandscape();
        requestFullscreen();
        requestSmoothFrameRate();
        uiForeground = true;
        refreshLoadingScreen();
        initSavedLogin();
        // Removing any queued poll first keeps exactly one poll loop running across onStart calls.
        reconnectHandler.removeCallbacks(reconnectPoll);
        reconnectHandler.postDelayed(reconnectPoll, 1500);
        reconnectHandler.postDelayed(() -> {
            if (uiForeground && !sessionOnline() && gatewayDialog == null && !reconnectBusy) showGateway();
        }, 650);
        SharedPreferences options = getSharedPreferences("pc-options", Context.MODE_PRIVATE);
        visualOptions(options.getInt("visibility", 0));
        applyAudioVolumes(options.getInt("music", 100), options.getInt("sound", 100));
        if (options.contains("brightness")) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Stored as a percentage, with a floor of 0.01. For example, 50 gives 0.5 and 0 gives
            // 0.01.
            params.screenBrightness = Math.max(0.01f, options.getInt("brightness", 50) / 100f);
            getWindow().setAttributes(params);
        }
        try {
            if (hud == null) {
                hud = new PcHud(this);
                mLayout.addView(hud, new ViewGroup.LayoutParams(-1, -1));
            }
            refreshLoadingScreen();
            hud.start();
        } catch (Exception error) {
            setHudReady(false);
            Log.e("JX_HUD", "HUD load failed", error);
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            lockLandscape();
            requestFullscreen();
        }
    }

    /**
     * Stops reconnection and invalidates login callbacks before closing the gateway dialog, so its
     * dismiss listener cannot revive them. It clears uiForeground before refreshing, so the
     * overlay hides, then closes every panel.
     */
    @Override protected void onStop() {
        reconnectEpoch++;
        reconnectBusy = false;
        reconnectHandler.removeCallbacks(reconnectPoll);
        generation.incrementAndGet();
        if (gatewayDialog != null) gatewayDialog.dismiss();
        if (services != null) services.stop();
        if (hud != null) hud.stop();
        if (systemMenu != null) systemMenu.close();
        if (optionsMenu != null) optionsMenu.close();
        if (teamUi != null) teamUi.stop();
        if (friendsUi != null) friendsUi.stop();
        if (guildUi != null) guildUi.stop();
        if (strengthRank != null) strengthRank.stop();
        if (missionRank != null) missionRank.stop();
        uiForeground = false;
        startupLoading = false;
        entryLoading = false;
        refreshLoadingScreen();
        if (getStringUi != null) getStringUi.close();
        if (playerTrade != null) playerTrade.close(false);
        if (paradeItems != null) paradeItems.dismiss();
        if (inventoryUi != null) inventoryUi.close();
        if (skillsUi != null) skillsUi.close();
        if (npcDialog != null) { npcDialog.dismiss(); npcDialog = null; }
        npcSerial = 0;
        super.onStop();
    }

    /**
     * The gateway close is queued before shutdown. shutdown still runs tasks already queued, so
     * the connection is closed while new tasks are refused.
     */
    @Override protected void onDestroy() {
        closeMapCountdown();
        reconnectEpoch++;
        reconnectHandler.removeCallbacks(reconnectPoll);
        generation.incrementAndGet();
        network.execute(() -> gatewayClose());
        network.shutdown();
        releasePcMusic();
        GameConnectionService.stop(this);
        super.onDestroy();
    }

    /**
     * Bound to native functions in the libraries listed by getLibraries. The names and signatures
     * must match the native symbols exactly, or the call fails with UnsatisfiedLinkError.
     */
    static native String statusSnapshot();
    static native String paradeSnapshot();
    static native String paradeItemDescription(int baseIndex);
    static native String npcBarSnapshot();
    static native boolean npcDialogue(int serial);
    static native boolean questMapRequest(int mapId, int x, int y);
    static native boolean updateAutoSettings(int[] values);
    static native boolean configureAuto(int[] values, boolean force);
    static native boolean loadAutoShop(byte[] settings);
    static native boolean autoState();
    static native boolean autoCombatAllowed(int slot, boolean memory);
    static native boolean autoSupportAllowed(int slot);
    static native String autoMapCountdown();
    static native void stopAutoForMapCountdown();
    static native boolean autoHandlesTeamPrompt(int mapId);
    static native void autoShopVisible(int index);
    static native byte[] shopCatalogData(String npc, byte[] ground, byte[] detail, byte[] limit);
    static native byte[] shopPromotionData(String npcs);
    static native int[] lienTramSnapshot();
    static native int[] skillCooldownSnapshot();
    static native int skillTooltipPlayerLevel();
    static native String skillDamageDescription(int skillIndex, int skill);
    static native int[] miniSkillsSnapshot();
    static native String[] teamSnapshot();
    static native boolean selectSkill(int slot, boolean skill);
    static native boolean chatSend(int channel, String text);
    static native String[] chatSnapshot();
    static native String[] newsSnapshot();
    static native String[] rewardSnapshot();
    static native int[] pcSpritePixels(String category, int index, int variant);
    static native int[] pcSpriteFilePixels(String path, String layout, int variant);
    static native boolean equipmentMove(int fromBag,
            int fromSlot, int toBag, int toSlot, int maxSame, int maxTotal,
            int minSame, int minTotal);
    static native boolean teamAction(int command, int id);
    static native String[] friendSnapshot();
    static native boolean friendAction(int command, String name, String value, int group);
    static native boolean guildAction(int command, String name, int slot, int skillId,
                                      int level, int amount, int permission);
    static native void guildConfigure(int world);
    static native boolean guildManage(int operation, String name, int flags,
            int firstState, int secondState, String message);
    static native void guildCosts(int amount, int tax);
    static native int guildCreateRequest();
    static native void guildCreateRequirements(int world, int salt, int cost);
    static native int guildWorld();
    static native long questMovementStamp();
    static native void mobileJoystick(int x, int y);
    static native void mobileAttack(boolean active);
    static native void mobileSelectTarget(float x, float y);
    static native int[] hudSnapshot();
    static native int inventoryUiState();
    static native boolean playerAction(int command);
    static native boolean playerPkAction(int mode);
    static native int playerPkMode();
    static native String playerTradeSnapshot();
    static native boolean playerTradeAction(int command, int inviteSerial, int first, int second);
    static native boolean playerTradeMove(int target, int itemId, int quantity);
    static native boolean playerTradeWilling();
    static native boolean inputString(int kind, String value);
    static native String inputPromptSnapshot();
    static native int[] skillUiSnapshot();
    static native boolean upgradeSkill(int skillId, int targetLevel);
    static native String inventoryStallName();
    static native int[] inventorySnapshot();
    static native boolean inventoryStack(int bag, int fromSlot, int count);
    static native boolean inventoryCanStack(int itemIndex, int bag, int slot);
    static native boolean inventoryMove(int fromBag, int fromSlot, int toBag, int toSlot, int count);
    static native boolean inventoryPrepareTrade();
    static native boolean inventoryUiAction(int command, int variable, int color, String text);
    static native boolean shopRepair(int bag, int slot);
    static native int shopSaleInflation();
    static native boolean shopSell(int bag, int slot);
    static native int shopBuy(int index, int itemIndex, int grid, int quality, int itemId);
    static native long shopUtc();
    static native String shopOnlineSnapshot();
    static native boolean shopOnlineFilter(int category, int option, int subclass,
            int grid, int options, int minLevel, int maxLevel, int repetition);
    static native boolean shopOnlineBuy(int id);
    static native String shopOnlineItemDescription(int id);
    static native boolean shopOnlineSell();
    static native int[] daTauRewardState();
    static native boolean configureDaTau(int[] settings);
    static native boolean daTauMilestoneAction(int milestone, int mode, int join);
    static native boolean chooseDaTauReward(int milestone, int selected);
    static native boolean serviceAction(int operation, int main, int sub, int value);
    static native boolean serviceAutoMove(int kind, int grid);
    static native boolean useMedicine(int inventoryIndex);
    static native boolean serviceMove(int fromBag, int fromSlot, int toBag, int toSlot, int value);
    static native String[] missionSnapshot();
    static native boolean useQuickItem(int slot);
    static native int[] quickItemCounts();
    static native int[] serviceActorPixels(String serverIp, int mission, int player,
            int boss, int team);
    static native String lifeSkillItemDescription(int lifeSkill, int lifeSkillLevel,
            int action, int value, int quality, int itemId, boolean requested);
    static native int[] miniMapActors();
    static native byte[] miniMapData(String name, int destination);
    static native void visualOptions(int mode);
    static native boolean rankQuery(int mode);
    static native String[] rankSnapshot(int mode);
    static native long[] resourceChanges();
    static native void audioVolumes(int master, int sound);
    static native boolean addAttribute(int attribute, int amount);
    static native boolean autoAuraAllowed(int slot);
    static native String autoTownState();
    static native int autoTravelMapKind(int mapId);
    static native String characterName();
    static native boolean configureAutoActivity(int[] values, int[] extra);
    static native boolean configureAutoLoot(int[] values, int[] items);
    static native boolean configureAutoTravel(int[] values, int[] maps, int[] points, String name,
            String[] names);
    static native String daTauState(long[] values);
    static native boolean followPlayer(int id);
    /**
     * The gateway calls are private, so only this class reaches them. Here they run on the network
     * executor.
     */
    private static native void gatewayClose();
    private static native String gatewayCreate(String roleName, int faction, int gender, int nativePlace);
    private static native void gatewayDismiss();
    private static native byte[] gatewayRequest(String host, String user, String digest);
    private static native String gatewaySelect(int index);
    static native String[] guildSnapshot();
    static native boolean itemCanShortKey(int itemIndex);
    static native String itemDescription(int itemIndex);
    static native String legacyName(byte[] bytes);
    static native boolean loadCastSkills(byte[] data);
    static native boolean loadCharacterStats(byte[] data);
    static native boolean loadCombatStats(byte[] data);
    static native boolean loadSkills(byte[] data);
    static native void miniMapCancel();
    static native boolean miniMapNavigate(int mapId, int x, int y);
    static native String[] notificationSnapshot();
    private static native boolean npcAnswer(int serial, int choice);
    static native String pickupNotices();
    static native boolean quickMove(int itemId, int key);
    static native boolean requestOffline();
    private static native boolean sessionOnline();
    static native String serviceSnapshot();
    static native void setAutoMainSkill(int skillId);
    static native void setHudReady(boolean ready);
    static native int[] skillsSnapshot();
    static native boolean storageMove(int itemId, int place, int x, int y);
    static native int[] storageSnapshot();
    static native boolean viewPlayerItems(int id, String name);
    static native String worldMapSnapshot();

    /**
     * A server entry from the server list. toString returns the title because the spinner's
     * ArrayAdapter shows each item's toString.
     */
    static final class LoginServer {
        final String title;
        final String address;

        LoginServer(String title, String address) {
            this.title = title;
            this.address = address;
        }

        @Override public String toString() {
            return title;
        }
    }
}
