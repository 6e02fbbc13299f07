/*
 * Checks that starting the game starts GameConnectionService. The service is then created and
 * started by hand from the very Intent the activity sent, because Robolectric only records started
 * services. It must post its foreground notification and download the optional extra.pak from a
 * local ResourceServer that serves stubs/resources, without creating login.wav. It must also hold
 * a wake lock only while the engine reports autoRunning. The manifest URL reaches the app through
 * a system property, which the @After method clears so that it cannot leak into other tests.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.Engine;
import net.evnelix.stubs.ResourceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** GameConnectionService as the game starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameConnectionServiceTest {
    /**
     * Uses the basedir property when it is set, else the working directory.
     */
    private static final File SAMPLE = new File(System.getProperty("basedir", "."), "stubs/resources");

    @After public void clearSetting() {
        System.clearProperty("resource.manifest.url");
    }

    @Test public void gameStartsItWithNotificationOptionalDownloadAndWakeLockWhileAutoRuns() throws Exception {
        try (ResourceServer server = ResourceServer.start(SAMPLE)) {
            System.setProperty("resource.manifest.url", server.manifestUrl().toString());
            PreviewActivity game = GameRun.start();
            Intent started = shadowOf(game).getNextStartedService();
            assertEquals(GameConnectionService.class.getName(), started.getComponent().getClassName());
            ServiceController<GameConnectionService> service =
                    Robolectric.buildService(GameConnectionService.class, started).create().startCommand(0, 1);

            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals(game.getString(R.string.background_notification_title),
                    notification.extras.getString(Notification.EXTRA_TITLE));

            File pak = new File(game.getExternalFilesDir(null), "pc-data/data/extra.pak");
            // The download does not finish on the main thread, so the test polls up to 2000 times
            // at 10 ms, about 20 seconds.
            for (int wait = 0; wait < 2000 && !pak.isFile(); wait++) Thread.sleep(10);
            assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "data/extra.pak").toPath()),
                    Files.readAllBytes(pak.toPath()));
            assertFalse(new File(game.getExternalFilesDir(null), "pc-data/music/login.wav").exists());

            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            // Each idle(1000) gives the service a second to react to the changed autoRunning
            // answer. Destroying the service must release a lock taken while Auto runs.
            assertFalse(lock.isHeld());
            Engine.answer("autoRunning", true);
            GameRun.idle(1000);
            assertTrue(lock.isHeld());
            Engine.answer("autoRunning", false);
            GameRun.idle(1000);
            assertFalse(lock.isHeld());
            Engine.answer("autoRunning", true);
            GameRun.idle(1000);
            service.destroy();
            assertFalse(lock.isHeld());
        }
    }
}
