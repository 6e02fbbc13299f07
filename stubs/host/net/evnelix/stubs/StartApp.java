package net.evnelix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.evnelix.mobile.GameConnectionService;
import net.evnelix.mobile.PreviewActivity;
import net.evnelix.mobile.ResourceBootstrapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would here: the content server's stand-in (ResourceServer) serves the sample
 * resource set (stubs/resources), resource.manifest.url points at it, the launcher (ResourceBootstrapActivity)
 * downloads the set, then the game (PreviewActivity, with the engine stand-in) opens its login screen. What
 * each screen shows is drawn to target/screens/*.png.
 *
 * <p>Not a test (the normal test run skips it): {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final File BASE = new File(System.getProperty("basedir", "."));

    @Test public void start() throws Exception {
        try (ResourceServer server = ResourceServer.start(new File(BASE, "stubs/resources"))) {
            server.delay(Long.MAX_VALUE);
            System.setProperty("resource.manifest.url", server.manifestUrl().toString());
            System.out.println("Resource server: " + server.manifestUrl());

            Activity launcher = Robolectric.buildActivity(ResourceBootstrapActivity.class).setup().get();
            server.delay(400);
            boolean shown = false;
            // Each step advances the main looper 50 ms and redraws the launcher, until it starts
            // the next activity or 1000 steps pass; the first frame after five server requests is
            // saved.
            for (int step = 0; step < 1000 && shadowOf(launcher).peekNextStartedActivity() == null; step++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                View screen = launcher.getWindow().getDecorView();
                Bitmap bitmap = draw(screen);
                if (!shown && server.requests().size() >= 5) {
                    shown = true;
                    System.out.println("Downloading, after " + server.requests() + ": " + save(bitmap, "1-download.png"));
                }
            }
            Intent game = shadowOf(launcher).getNextStartedActivity();
            if (game == null) throw new AssertionError("the launcher did not start the game");
            System.out.println("Downloaded: " + server.requests());

            Activity preview = Robolectric.buildActivity(PreviewActivity.class, game).setup().get();
            Intent connection = shadowOf(preview).getNextStartedService();
            Robolectric.buildService(GameConnectionService.class, connection).create().startCommand(0, 1);
            File extra = new File(preview.getExternalFilesDir(null), "pc-data/data/extra.pak");
            // Waits at least 40 steps, then stops once extra.pak exists, giving up after 300.
            for (int step = 0; step < 300 && (step < 40 || !extra.isFile()); step++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            Dialog login = ShadowDialog.getLatestDialog();
            if (login == null || !login.isShowing()) throw new AssertionError("the game shows no login screen");
            System.out.println("Login screen: " + save(draw(login.getWindow().getDecorView()), "2-login.png"));
            System.out.println("Optional download (GameConnectionService): " + extra + (extra.isFile() ? "" : " missing"));
        }
    }

    private static Bitmap draw(View view) {
        // createBitmap rejects a zero width or height, so a view not yet laid out gets 1×1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String save(Bitmap bitmap, String name) throws Exception {
        File file = new File(BASE, "target/screens/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
