/*
 * Tests the launcher's resource download end to end against a local ResourceServer serving a
 * folder, and calls ResourceDownloadManager directly with crafted manifests. A manifest is
 * tab-separated: a version line, then rows of kind, path, size and lowercase SHA-256 hex. The
 * launcher reads the manifest address from the resource.manifest.url system property, which each
 * test sets and clearSetting removes afterwards. Failures surface as IOException messages built
 * from string resources, and pump runs the launcher's worker and main looper until a condition
 * holds.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.ResourceServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's resource download (ResourceBootstrapActivity and ResourceDownloadManager). */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
    /**
     * Falls back to the working directory when the basedir property is unset.
     */
    private static final File SAMPLE = new File(System.getProperty("basedir", "."), "stubs/resources");
    /**
     * The launcher is expected to request these in exactly this order, right after the manifest.
     */
    private static final String[] REQUIRED = {
            "settings/ServerLists.ini", "settings/NativePlaceList.ini", "settings/StringResource.txt", "music/login.wav"};

    @Rule public final TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Clears the property so a later test never reaches a server that has already been closed.
     */
    @After public void clearSetting() {
        System.clearProperty("resource.manifest.url");
    }

    @Test public void launcherDownloadsRequiredSetThenStartsGameAndNextLaunchDownloadsNothing() throws Exception {
        try (ResourceServer server = ResourceServer.start(SAMPLE)) {
            System.setProperty("resource.manifest.url", server.manifestUrl().toString());
            ResourceBootstrapActivity first = Robolectric.buildActivity(ResourceBootstrapActivity.class).setup().get();
            assertEquals(PreviewActivity.class.getName(), waitForGame(first).getComponent().getClassName());

            List<String> expected = new ArrayList<>(List.of("/resource-manifest.tsv"));
            for (String path : REQUIRED) {
                expected.add("/" + path);
                assertArrayEquals(path, Files.readAllBytes(new File(SAMPLE, path).toPath()),
                        Files.readAllBytes(new File(root(), path).toPath()));
            }
            assertEquals(expected, server.requests());
            // Optional files such as this one are never fetched by the launcher itself.
            assertFalse(new File(root(), "data/extra.pak").exists());
            // The progress line reached the whole set: 96 + 333 + 136 + 844 bytes.
            String size = app().getString(R.string.resource_size_kb, 1409 / 1024d);
            assertEquals(app().getString(R.string.resource_download_progress, size, size), texts(first)[1]);
            assertEquals("sample-1", ResourceDownloadManager.installedVersion(root()));

            ResourceBootstrapActivity second = Robolectric.buildActivity(ResourceBootstrapActivity.class).setup().get();
            assertEquals(PreviewActivity.class.getName(), waitForGame(second).getComponent().getClassName());
            // With the set already installed, the second launch fetches only the manifest: one
            // more request.
            assertEquals(expected.size() + 1, server.requests().size());
        }
    }

    @Test public void unreachableServerShowsErrorPanelAndRetryRunsAgain() throws Exception {
        int closed;
        // Binding to port 0 picks a free port, and closing the socket straight away leaves a port
        // that refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        System.setProperty("resource.manifest.url", "http://127.0.0.1:" + closed + "/resource-manifest.tsv");
        ResourceBootstrapActivity launcher = Robolectric.buildActivity(ResourceBootstrapActivity.class).setup().get();
        Button retry = retry(launcher);
        View panel = (View) retry.getParent();
        // The error panel appears only after the worker fails, so the looper is pumped until it
        // turns visible.
        pump(launcher, () -> panel.getVisibility() == View.VISIBLE);
        assertArrayEquals(new String[] {app().getString(R.string.resource_status_cannot_start),
                app().getString(R.string.resource_error_download_default)}, texts(launcher));
        assertNull(shadowOf(launcher).peekNextStartedActivity());

        try (ResourceServer server = ResourceServer.start(SAMPLE)) {
            System.setProperty("resource.manifest.url", server.manifestUrl().toString());
            retry.performClick();
            // Retry hides the panel at once, before any download runs.
            assertEquals(View.GONE, panel.getVisibility());
            assertEquals(PreviewActivity.class.getName(), waitForGame(launcher).getComponent().getClassName());
            assertTrue(ResourceDownloadManager.runtimeReady(root()));
        }
    }

    @Test public void downloadedFilesThatFailTheirChecksAreRefusedAndLeaveNothing() throws Exception {
        // Fifteen bytes long, which is the size the cases below compare against.
        byte[] good = "[List]\nCount=0\n".getBytes(StandardCharsets.UTF_8);
        File site = site("a.ini", good);
        String sha = sha(good);
        // Each case breaks one check: size 15 with the wrong hash, size 20 against 15 bytes served
        // (too short), size 9 (more than promised) and a path leaving the root through ..
        Object[][] cases = {
                {"required\ta.ini\t15\t" + sha("other"), R.string.resource_error_sha_mismatch},
                {"required\ta.ini\t20\t" + sha, R.string.resource_error_incomplete_data},
                {"required\ta.ini\t9\t" + sha, R.string.resource_error_response_too_large},
                {"required\t../a.ini\t15\t" + sha, R.string.resource_error_path_escape},
        };
        try (ResourceServer server = ResourceServer.start(site)) {
            for (Object[] row : cases) {
                write(site, "resource-manifest.tsv", "version\t2\n" + row[0] + "\n");
                File root = temporary.newFolder();
                String path = ((String) row[0]).split("\t")[1];
                assertEquals(app().getString((Integer) row[1], path), failure(server, root));
                // A refused file leaves the root empty, with no partial file behind.
                assertArrayEquals(path, new String[0], root.list());
                // The ../a.ini case must not write beside the root either.
                assertFalse(new File(root.getParentFile(), "a.ini").exists());
            }
            // A changed file (same size, other bytes) is fetched again; a whole good set is installed.
            write(site, "resource-manifest.tsv", "version\t2\nrequired\ta.ini\t15\t" + sha + "\n");
            File root = temporary.newFolder();
            // Same 15 bytes as good but different content, so a size match alone must not count as
            // installed.
            write(root, "a.ini", "[List]\nCount=9\n");
            ResourceDownloadManager.syncRequired(app()::getString, server.manifestUrl(), root, silent(), () -> false);
            assertArrayEquals(good, Files.readAllBytes(new File(root, "a.ini").toPath()));
            assertTrue(ResourceDownloadManager.runtimeReady(root));
        }
    }

    @Test public void manifestsThatFailTheChecksAreRefused() throws Exception {
        String sha = sha("x");
        Object[][] cases = {
                {"required\ta.ini\t1\t" + sha, app().getString(R.string.resource_error_manifest_format)},
                {"version\t2\nrequired\ta.ini\t1", app().getString(R.string.resource_error_manifest_line, 2)},
                {"# files\nversion\t2\n\nrequired\ta.ini\tone\t" + sha,
                        app().getString(R.string.resource_error_manifest_size, "a.ini")},
                {"version\t2\nrequired\ta.ini\t1\tnone", app().getString(R.string.resource_error_manifest_missing_data)},
                {"version\t2\nrequired\tbig.pak\t" + (5L << 30) + "\t" + sha,
                        app().getString(R.string.resource_error_file_too_large, "big.pak")},
                {"version\t2\nrequired\ta.ini\t1\t" + sha + "\noptional\tA.INI\t1\t" + sha,
                        app().getString(R.string.resource_error_manifest_file, "A.INI")},
                {"version\t2\n", app().getString(R.string.resource_error_manifest_no_files)},
                {"", app().getString(R.string.resource_error_manifest_empty_or_large)},
        };
        File site = temporary.newFolder();
        try (ResourceServer server = ResourceServer.start(site)) {
            for (Object[] row : cases) {
                write(site, "resource-manifest.tsv", (String) row[0]);
                assertEquals((String) row[0], row[1], failure(server, temporary.newFolder()));
            }
            // With the manifest gone the server answers 404, and the message carries that status.
            new File(site, "resource-manifest.tsv").delete();
            assertEquals(app().getString(R.string.resource_error_manifest_download, 404),
                    failure(server, temporary.newFolder()));
        }
    }

    @Test public void cancelStopsTheDownloadAndOptionalFailuresAreCounted() throws Exception {
        byte[] big = new byte[300_000];
        Arrays.fill(big, (byte) 7);
        File site = site("data/big.pak", big);
        write(site, "data/good.pak", "good");
        // Only big.pak is required; bad.pak is listed but never written to the site, so fetching
        // it fails.
        write(site, "resource-manifest.tsv", "version\t3\nrequired\tdata/big.pak\t300000\t" + sha(big)
                + "\noptional\tdata/good.pak\t4\t" + sha("good") + "\noptional\tdata/bad.pak\t4\t" + sha("good") + "\n");
        try (ResourceServer server = ResourceServer.start(site)) {
            File root = temporary.newFolder();
            boolean[] cancel = {false};
            List<Long> fileDone = new ArrayList<>();
            ResourceDownloadManager.Listener listener = new ResourceDownloadManager.Listener() {
                @Override public void status(String message, long done, long total) {
                }

                @Override public void downloadingFile(String message, long done, long total, long part, long whole) {
                    fileDone.add(part);
                    // Cancelling from the first progress report means the worker checks the flag
                    // between chunks.
                    cancel[0] = true;
                }
            };
            try {
                ResourceDownloadManager.syncRequired(app()::getString, server.manifestUrl(), root, listener,
                        () -> cancel[0]);
                fail("a cancelled sync returned");
            } catch (IOException stopped) {
                assertEquals(app().getString(R.string.resource_error_cancelled), stopped.getMessage());
            }
            // Exactly one report arrives before the cancel takes effect.
            assertEquals(1, fileDone.size());
            assertFalse(new File(root, "data/big.pak").exists());
            // Neither the file nor its .part temporary may remain after a cancel.
            assertFalse(new File(root, "data/big.pak.part").exists());

            // Per-chunk progress ends with a report at fileDone == fileTotal.
            fileDone.clear();
            cancel[0] = false;
            ResourceDownloadManager.syncRequired(app()::getString, server.manifestUrl(), root, new ResourceDownloadManager.Listener() {
                @Override public void status(String message, long done, long total) {
                }

                @Override public void downloadingFile(String message, long done, long total, long part, long whole) {
                    fileDone.add(part);
                }
            }, () -> false);
            assertTrue(fileDone.size() > 2);
            // More than two reports prove progress per chunk, and the last one must equal the
            // file's size.
            assertEquals(300_000L, (long) fileDone.get(fileDone.size() - 1));

            // Returns the number of optional files that failed: one, bad.pak, while good.pak is
            // still installed.
            assertEquals(1, ResourceDownloadManager.syncOptional(app()::getString, server.manifestUrl(), root,
                    silent(), () -> false));
            assertTrue(new File(root, "data/good.pak").isFile());
            assertFalse(new File(root, "data/bad.pak").exists());
        }
    }

    @Test public void withoutTheServerTheInstalledSetStartsOnlyWhileComplete() throws Exception {
        File root = temporary.newFolder();
        URL manifest;
        try (ResourceServer server = ResourceServer.start(SAMPLE)) {
            manifest = server.manifestUrl();
            // The server is closed when this block ends, so the later syncs run offline.
            ResourceDownloadManager.syncRequired(app()::getString, manifest, root, silent(), () -> false);
        }
        List<String> statuses = new ArrayList<>();
        // Listener works as a lambda, so status is its only abstract method and downloadingFile
        // has a default.
        ResourceDownloadManager.syncRequired(app()::getString, manifest, root,
                (message, done, total) -> statuses.add(message), () -> false);
        // A complete installed set starts offline without an exception, ending on the offline
        // status.
        assertEquals(app().getString(R.string.resource_status_offline), statuses.get(statuses.size() - 1));

        new File(root, "music/login.wav").delete();
        assertFalse(ResourceDownloadManager.runtimeReady(root));
        // The installed version is still read after a file goes missing.
        assertEquals("sample-1", ResourceDownloadManager.installedVersion(root));
        try {
            ResourceDownloadManager.syncRequired(app()::getString, manifest, root, silent(), () -> false);
            fail("an incomplete set started without the server");
        } catch (IOException unreachable) {
            // No message of its own: the launcher shows resource_error_download_default.
            assertNull(unreachable.getMessage());
        }
        // A folder with nothing installed yields an empty version rather than an exception.
        assertEquals("", ResourceDownloadManager.installedVersion(temporary.newFolder()));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File root() {
        return new File(app().getExternalFilesDir(null), "pc-data");
    }

    private static ResourceDownloadManager.Listener silent() {
        return (message, done, total) -> { };
    }

    /** The status and detail lines of the launcher, the first two lines of its error panel (with Retry). */
    private static String[] texts(ResourceBootstrapActivity launcher) {
        // Relies on the status and detail lines being the first two children of the panel that
        // holds Retry.
        ViewGroup panel = (ViewGroup) retry(launcher).getParent();
        return new String[] {((TextView) panel.getChildAt(0)).getText().toString(),
                ((TextView) panel.getChildAt(1)).getText().toString()};
    }

    private static Button retry(ResourceBootstrapActivity launcher) {
        for (Button button : GameRun.views(launcher.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(app().getString(R.string.resource_action_retry))) return button;
        }
        throw new AssertionError("no Retry button");
    }

    /** Lets the launcher's worker and main looper run (drawing its loading bar) until done holds. */
    private static void pump(ResourceBootstrapActivity launcher, BooleanSupplier done) throws Exception {
        View decor = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // At most 2000 steps of 10 ms real sleep plus 50 ms of looper time, so a stuck launcher
        // fails after about 20 s; drawing the decor each step runs the loading bar's draw code.
        for (int step = 0; step < 2000 && !done.getAsBoolean(); step++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(bitmap));
        }
        assertTrue("the launcher did not get there", done.getAsBoolean());
    }

    private static Intent waitForGame(ResourceBootstrapActivity launcher) throws Exception {
        pump(launcher, () -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertTrue(launcher.isFinishing());
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity then takes
        // it.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static String failure(ResourceServer server, File root) throws Exception {
        try {
            ResourceDownloadManager.syncRequired(app()::getString, server.manifestUrl(), root, silent(), () -> false);
        } catch (IOException refused) {
            return refused.getMessage();
        }
        // Reached only when no IOException was thrown, so a sync that should have been refused
        // fails the test.
        throw new AssertionError("the sync succeeded");
    }

    private File site(String path, byte[] content) throws IOException {
        File site = temporary.newFolder();
        File file = new File(site, path);
        // Creates the folders a nested path such as data/big.pak needs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return site;
    }

    private static void write(File folder, String path, String text) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha(String text) throws Exception {
        return sha(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase two-digit hex per byte, 64 characters, the form the manifest rows carry.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
