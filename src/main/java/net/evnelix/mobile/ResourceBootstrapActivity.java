/*
 * Makes sure game resources in the pc-data folder under the app's external files directory are
 * synchronized before PreviewActivity starts, with a full-screen loading view shown meanwhile.
 * start reads a manifest URL and hands the sync to a single background thread. Progress callbacks
 * are throttled and posted back to the UI thread. Success leads to launch, which lets the loading
 * view finish its animation before launchGame starts the game and closes this screen. A generation
 * counter ties each attempt's callbacks to that attempt, so results from an abandoned or destroyed
 * attempt are dropped, and the error panel's retry button calls start again.
 */
package net.evnelix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.evnelix.mobile.preview.R;

public final class ResourceBootstrapActivity extends Activity {
  /**
   * Single thread, so sync attempts run one at a time in submission order; onDestroy shuts it down
   * with interruption.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Incremented for each new sync attempt and in onDestroy; callbacks compare their captured value
   * against it and do nothing once it has moved on.
   */
  private final AtomicInteger generation = new AtomicInteger();
  private final Handler slideHandler = new Handler(Looper.getMainLooper());
  private WuxiaLoadingView progress;
  private LinearLayout errorPanel;
  private TextView status;
  private TextView detail;
  private Button retry;
  private File root;
  /**
   * True from a sync's submission until it fails or launches; start returns immediately while it
   * is set.
   */
  private volatile boolean running;
  /**
   * Set once by launch and never cleared, so start and launch do nothing afterwards.
   */
  private volatile boolean launched;
  /**
   * Time of the last accepted progress update in elapsedRealtime milliseconds; zero lets the next
   * update through.
   */
  private long lastUi;
  private String[] slideMessages;
  private int slideIndex;
  /**
   * Requests sensor-driven landscape only when it is not already the requested orientation.
   */
  private void lockLandscape() {
    if (getRequestedOrientation()
        != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
  }
  @Override protected void onCreate(Bundle saved) {
    // Requested both before and after super.onCreate; lockLandscape skips the second request when
    // the first already holds.
    lockLandscape();
    super.onCreate(saved);
    lockLandscape();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The same pc-data path is used by ShopCatalog when it builds the shop data.
    root = new File(getExternalFilesDir(null), "pc-data");
    buildUi();
    start();
  }
  @Override protected void onResume() {
    super.onResume();
    lockLandscape();
  }
  /**
   * Stacks, bottom to top, the background art, a translucent dark scrim, the loading view and a
   * centered error panel with status, detail and retry; the panel starts hidden and fail reveals
   * it.
   */
  private void buildUi() {
    FrameLayout panel = new FrameLayout(this);
    panel.setBackgroundColor(Color.rgb(8, 13, 17));
    ImageView image = new ImageView(this);
    image.setImageResource(R.drawable.resource_download_wuxia);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    panel.addView(image, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    View scrim = new View(this);
    // Alpha 0x4D is about 30% opacity, darkening the art so the bar and text stand out.
    scrim.setBackgroundColor(0x4D071016);
    panel.addView(scrim, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    progress = new WuxiaLoadingView(this);
    panel.addView(progress, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    errorPanel = new LinearLayout(this);
    errorPanel.setOrientation(LinearLayout.VERTICAL);
    errorPanel.setGravity(Gravity.CENTER);
    errorPanel.setPadding(dp(20), dp(12), dp(20), dp(12));
    errorPanel.setBackground(panelBackground(0xDD081015, 12));
    status = text("", 14, 0xFFFFFFFF);
    status.setGravity(Gravity.CENTER);
    errorPanel.addView(status, row(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    detail = text("", 12, 0xFFC1D0D8);
    detail.setGravity(Gravity.CENTER);
    errorPanel.addView(detail, row(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    retry = new Button(this);
    retry.setText(R.string.resource_action_retry);
    // Retry goes through start, which ignores the click while a sync is running or the game is
    // launching.
    retry.setOnClickListener(ignored -> start());
    errorPanel.addView(retry,
        row(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
    FrameLayout.LayoutParams errorLayout = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER);
    errorLayout.setMargins(dp(40), 0, dp(40), 0);
    panel.addView(errorPanel, errorLayout);
    setContentView(panel);
    errorPanel.setVisibility(View.GONE);
  }
  private TextView text(String value, int sp, int color) {
    TextView item = new TextView(this);
    item.setText(value);
    item.setTextSize(sp);
    item.setTextColor(color);
    item.setPadding(dp(4), dp(2), dp(4), dp(2));
    return item;
  }
  private LinearLayout.LayoutParams row(int width, int height) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
        width, height);
    layout.setMargins(0, dp(2), 0, dp(2));
    return layout;
  }
  private GradientDrawable panelBackground(int color, int radius) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(color);
    background.setCornerRadius(dp(radius));
    background.setStroke(dp(1), 0x55D6B66A);
    return background;
  }
  /**
   * Converts density-independent pixels to physical pixels, rounded; e.g. 20 dp at density 2.75
   * gives 55 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
  private String configuredUrl() {
    // A system property named resource.manifest.url takes precedence over the build-time constant.
    return System.getProperty("resource.manifest.url", net.evnelix.mobile.preview.BuildConfig.RESOURCE_MANIFEST_URL);
  }
  /**
   * Begins one sync attempt unless one is running or the game is launching; with no URL it
   * launches directly if the runtime data is already ready and fails otherwise, and an unparseable
   * URL fails without using the worker.
   */
  private void start() {
    if (running || launched) return;
    errorPanel.setVisibility(View.GONE);
    progress.begin();
    // Clears the throttle so the first progress callback of this attempt is shown.
    lastUi = 0;
    String configured = configuredUrl();
    if (configured.isEmpty()) {
      if (ResourceDownloadManager.runtimeReady(root)) launch();
      else fail(getString(R.string.resource_error_url_missing));
      return;
    }
    URL manifestUrl;
    try {
      manifestUrl = new URL(configured);
    } catch (Exception invalid) {
      fail(getString(R.string.resource_error_url_invalid));
      return;
    }
    // Captured before the worker starts; every callback below compares against it.
    int current = generation.incrementAndGet();
    running = true;
    status.setText(R.string.resource_status_contacting_server);
    detail.setText(configured);
    progress.setProgress(0, 0);
    worker.execute(() -> {
      try {
        // The final argument is a check that turns true once a newer attempt or onDestroy has
        // bumped generation.
        ResourceDownloadManager.syncRequired(this::getString, manifestUrl, root,
            new ResourceDownloadManager.Listener() {
              @Override public void status(String message, long done, long total) {
                update(current, message, done, total, false);
              }
              @Override public void downloadingFile(String message, long done, long total, long fileDone, long fileTotal) {
                update(current, message, done, total, true, fileDone, fileTotal);
              }
            }, () -> current != generation.get());
        // Success is reported on the UI thread and launches only if this attempt is still current.
        runOnUiThread(() -> {
          if (current == generation.get()) launch();
        });
      } catch (Exception failure) {
        Log.e("JX_RESOURCE", "Resource sync failed", failure);
        runOnUiThread(() -> {
          // Shows the exception message, or a generic localized message when it has none, again
          // only for the current attempt.
          if (current == generation.get()) fail(failure.getMessage() == null
              ? getString(R.string.resource_error_download_default)
              : failure.getMessage());
        });
      }
    });
  }
  private void update(int token, String message, long done, long total,
      boolean displayTotal) {
    // Overall-only progress: the per-file counters simply mirror the overall ones.
    update(token, message, done, total, displayTotal, done, total);
  }
  private void update(int token, String message, long done, long total,
      boolean displayTotal, long fileDone, long fileTotal) {
    // Drops updates from stale attempts before any throttling work.
    if (token != generation.get()) return;
    long now = SystemClock.elapsedRealtime();
    // Per-file updates are limited to one every 120 ms except the one where fileDone reaches
    // fileTotal; status updates are never throttled.
    if (displayTotal && fileDone < fileTotal && now - lastUi < 120) return;
    lastUi = now;
    runOnUiThread(() -> {
      // Rechecked on the UI thread because a newer attempt may have started between posting and
      // running.
      if (token != generation.get()) return;
      progress.setProgress(done, total);
      // Only file downloads whose name ends in .pak, ignoring case, put a label on the bar.
      boolean pak = displayTotal
          && message.toLowerCase(Locale.ROOT).endsWith(".pak");
      String unixMessage = message.replace('\\', '/');
      // Backslashes were turned into slashes so this keeps the bare file name; e.g.
      // data\maps\a.pak becomes a.pak, and with no slash lastIndexOf gives -1 so the whole string
      // stays.
      String displayedName = unixMessage.substring(unixMessage.lastIndexOf('/') + 1);
      progress.setDownloadLabel(pak
          ? getString(R.string.loading_pak_file, displayedName,
              (int) Math.max(0, Math.min(100,
                  fileTotal > 0 ? fileDone * 100.0 / fileTotal : 0)))
          : "");
      status.setText(message);
      detail.setText(getString(R.string.resource_download_progress,
          format(done), format(total)));
    });
  }
  /**
   * Ends the attempt so start can run again, clears the bar label and reveals the error panel with
   * the reason.
   */
  private void fail(String message) {
    running = false;
    progress.setDownloadLabel("");
    status.setText(R.string.resource_status_cannot_start);
    detail.setText(message);
    errorPanel.setVisibility(View.VISIBLE);
  }
  /**
   * Uses the largest binary unit the value reaches; e.g. 1,572,864 bytes is at least 1,048,576 and
   * shows as 1.5 in the MB format, while anything under 1 MiB, zero included, uses KB.
   */
  private String format(long bytes) {
    if (bytes >= 1_073_741_824L)
      return getString(R.string.resource_size_gb, bytes / 1_073_741_824d);
    if (bytes >= 1_048_576L)
      return getString(R.string.resource_size_mb, bytes / 1_048_576d);
    return getString(R.string.resource_size_kb, bytes / 1024d);
  }
  /**
   * Runs at most once and only while the activity is alive; the loading view plays its finish
   * animation and then calls launchGame.
   */
  private void launch() {
    if (launched || isFinishing() || isDestroyed()) return;
    launched = true;
    running = false;
    progress.finish(this::launchGame);
  }

  private void launchGame() {
    // Rechecked because the finish animation ends later, after the activity may already be
    // closing.
    if (isFinishing() || isDestroyed()) return;
    Intent game = new Intent(this, PreviewActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // The preview_creation flag is forwarded only in debuggable builds.
    if ((getApplicationInfo().flags
        & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      game.putExtra("preview_creation", getIntent()
          .getBooleanExtra("preview_creation", false));
    }
    startActivity(game);
    // Suppress the default activity transition animations.
    overridePendingTransition(0, 0);
    finish();
    // Repeated after finish so this activity's closing is not animated either.
    overridePendingTransition(0, 0);
  }

  @Override protected void onDestroy() {
    // Makes pending callbacks stale, drops queued handler messages and interrupts the worker
    // before the activity goes away.
    generation.incrementAndGet();
    slideHandler.removeCallbacksAndMessages(null);
    worker.shutdownNow();
    super.onDestroy();
  }
}
