/*
 * Runs a foreground service with a low-importance ongoing notification whose tap reopens
 * PreviewActivity. On creation it starts a loop on the main looper that polls the native
 * autoRunning flag once a second and holds a partial wake lock only while the flag is true. Each
 * start command launches a background download of optional resources through
 * ResourceDownloadManager.syncOptional into pc-data under the app's external files directory,
 * unless a download is already pending. A generation counter shared by the worker and onDestroy
 * cancels an in-flight download and keeps a cancelled task from clearing the running flag.
 */
package net.evnelix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.evnelix.mobile.preview.R;

public final class GameConnectionService extends Service {
    private static final String CHANNEL = "vlbd_game_online";
    private static final int NOTIFICATION = 2107;
    private final ExecutorService resourceWorker = Executors.newSingleThreadExecutor();
    /**
     * Incremented once per download start and once on destroy. Each task compares the value it
     * captured against this counter to detect cancellation.
     */
    private final AtomicInteger resourceGeneration = new AtomicInteger();
    private final Handler autoHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a download task is queued or running, so repeated start commands never queue a
     * second one.
     */
    private volatile boolean optionalRunning;
    private PowerManager.WakeLock autoWakeLock;
    /**
     * Reschedules itself every second until onDestroy removes it, so the wake lock follows the
     * native state within about a second.
     */
    private final Runnable keepAutoAwake = new Runnable() {
        @Override
        public void run() {
            boolean running = false;
            // If the native method is not linked, the error is swallowed and the loop treats the
            // flag as false, releasing any held lock.
            try {
                running = autoRunning();
            } catch (UnsatisfiedLinkError ignored) {
            }
            if (running) {
                if (!autoWakeLock.isHeld()) {
                    autoWakeLock.acquire();
                }
            } else if (autoWakeLock.isHeld()) {
                autoWakeLock.release();
            }
            autoHandler.postDelayed(this, 1000);
        }
    };

    static void start(Context context) {
        context.startService(new Intent(context, GameConnectionService.class));
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, GameConnectionService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                getString(R.string.background_channel_name),
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.background_channel_description));
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        // FLAG_IMMUTABLE is mandatory for PendingIntents on recent Android targets. UPDATE_CURRENT
        // refreshes an existing matching PendingIntent.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent opener = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, PreviewActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            flags);
        Notification notification = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.background_notification_title))
            .setContentText(getString(R.string.background_notification_text))
            .setContentIntent(opener)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();
        startForeground(NOTIFICATION, notification);
        PowerManager power = (PowerManager)getSystemService(POWER_SERVICE);
        autoWakeLock = power.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            getPackageName() + ":PlayerAI");
        // Not reference counted, so a single release frees the lock no matter how often it was
        // acquired.
        autoWakeLock.setReferenceCounted(false);
        autoHandler.post(keepAutoAwake);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startOptionalResources();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and restarts the download.
        return START_STICKY;
    }

    private void startOptionalResources() {
        // Start commands arrive on the main thread, so another start cannot race this check and
        // the set below.
        if (optionalRunning) {
            return;
        }
        optionalRunning = true;
        int generation = resourceGeneration.incrementAndGet();
        resourceWorker.execute(() -> {
            try {
                File directory = getExternalFilesDir(null);
                // Without external storage there is no target directory, so the task ends here,
                // and the finally block still clears the flag.
                if (directory == null) {
                    return;
                }
                // A newer generation (restart or destroy) cancels this download
                int missing = ResourceDownloadManager.syncOptional(
                    (int identifier, Object[] args) -> getString(identifier, args),
                    new URL(System.getProperty("resource.manifest.url", net.evnelix.mobile.preview.BuildConfig.RESOURCE_MANIFEST_URL)),
                    new File(directory, "pc-data"),
                    (name, current, total) -> Log.d(
                        "JX_OPTIONAL_RESOURCE",
                        name + " " + current + "/" + total),
                    () -> generation != resourceGeneration.get());
                if (missing == 0) {
                    Log.i("JX_OPTIONAL_RESOURCE", "Optional PAK download completed");
                } else {
                    Log.w("JX_OPTIONAL_RESOURCE", missing + " optional PAK files will be retried next launch");
                }
            } catch (Exception exception) {
                Log.w("JX_OPTIONAL_RESOURCE", "Optional PAK download stopped; it will resume next launch", exception);
            } finally {
                // Only a task whose generation is still current clears the flag. After onDestroy
                // increments the counter, the cancelled task leaves the flag alone.
                if (generation == resourceGeneration.get()) {
                    optionalRunning = false;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        autoHandler.removeCallbacks(keepAutoAwake);
        if (autoWakeLock != null && autoWakeLock.isHeld()) {
            autoWakeLock.release();
        }
        // The increment makes the in-flight task's cancel check return true. shutdownNow then
        // interrupts the worker and drops any queued task.
        resourceGeneration.incrementAndGet();
        resourceWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Implemented in native code, and its result alone decides whether the wake lock is held.
     */
    private static native boolean autoRunning();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported, so the service is driven only through start and stop.
        return null;
    }
}
