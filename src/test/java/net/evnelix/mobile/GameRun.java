/*
 * Test harness shared by the UI tests. start() and inWorld() build PreviewActivity and walk the
 * gateway dialog into the world, and touches are built as MotionEvents dispatched from a view's
 * root. Every touch ends in idle(), which advances the main looper in 50 ms steps while flushing
 * the activity's network executor and drawing each shown window, so state reached by a touch has
 * settled before a caller asserts. All state is static and refers to the last activity start()
 * built; started() ignores a leftover from an earlier test's application. Reflection reads private
 * fields, and the view-tree searches and the drawn() recorder inspect what is on screen.
 */
package net.evnelix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.AndroidKeyStore;
import net.evnelix.stubs.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs PreviewActivity under Robolectric with the engine stand-in (net.evnelix.stubs.Engine) the way a
 * player meets it: start, the login dialog, the world, touches. Main-looper time only moves in idle().
 */
final class GameRun {
    /**
     * These fields are static so helpers reach the activity without being passed it; start()
     * replaces them in each test.
     */
    private static ActivityController<PreviewActivity> controller;
    private static PreviewActivity activity;
    /**
     * A reusable bitmap for drawFrame, created again only when a window's size differs from it.
     */
    private static Bitmap frame;
    /**
     * The down time of the current gesture: touch() sets it on ACTION_DOWN, and the events that
     * follow reuse it.
     */
    private static long downTime;

    private GameRun() {
    }

    /**
     * Builds PreviewActivity (created, started, resumed, visible) and idles past its start delays; the
     * keystore stand-in is in place first, as every device has its keystore.
     */
    static PreviewActivity start() {
        AndroidKeyStore.install();
        controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        activity = controller.get();
        idle(1000);
        return activity;
    }

    /** The controller of the activity that start() built, to pause, stop, restart or destroy it. */
    static ActivityController<PreviewActivity> controller() {
        return controller;
    }

    /** Starts the activity and logs in with the role packet the engine answers (one role unless set). */
    static PreviewActivity inWorld() {
        start();
        login("tester", "secret");
        enterRole();
        activity.setSceneLoading(4);
        idle(1000);
        return activity;
    }

    /** Enters the world with this gatewayRequest answer (see Engine.roles). */
    static PreviewActivity inWorld(byte[] roles) {
        Engine.answer("gatewayRequest", roles);
        return inWorld();
    }

    /**
     * Fills the login form of the showing gateway dialog and presses its login button, then idles until
     * the gateway's replies are handled (with roles, the saved one is entered by itself; otherwise the role
     * picker shows).
     */
    static void login(String account, String password) {
        View form = gateway().getWindow().getDecorView();
        List<EditText> fields = views(form, EditText.class);
        // The first two EditTexts in tree order are taken as the account and password fields.
        fields.get(0).setText(account);
        fields.get(1).setText(password);
        tap(find(form, activity.getString(R.string.login_enter_world)));
        idle(500);
    }

    /** Presses Enter on the gateway's role picker, where the first role is selected, and idles until it is entered. */
    static void enterRole() {
        tap(find(gateway().getWindow().getDecorView(), activity.getString(R.string.select_player_enter)));
        idle(500);
    }

    /** The activity's gateway dialog (login, role and character screens), which must be showing. */
    static Dialog gateway() {
        Dialog dialog = field(activity, "gatewayDialog");
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no gateway dialog showing");
        return dialog;
    }

    /** The HUD that onStart attached to the SDL layout, or null. */
    static PcHud hud() {
        List<PcHud> huds = views(activity.getWindow().getDecorView(), PcHud.class);
        // The first PcHud in drawing order is returned.
        return huds.isEmpty() ? null : huds.get(0);
    }

    /** The root view of the topmost showing dialog, else of the activity's window. */
    static View top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The search runs from the newest dialog and skips entries that are not showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * Lets ms of main-looper time pass in 50 ms steps, running what falls due and waiting, at every step,
     * for the activity's network thread (where the gateway natives run) and what it posts back; after
     * each step the showing windows are drawn, as the device draws frames (Robolectric draws none, and
     * views here animate and place their touch areas in onDraw).
     */
    static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Settling first runs work queued before the call, before time moves.
        settle(looper);
        for (long done = 0; done < ms; done += 50) {
            // The last step is shortened, so idle(120) moves 50, 50, then 20 ms.
            looper.idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            settle(looper);
            drawFrame();
            // Drawing can post new work, so both queues settle again after the frame.
            settle(looper);
        }
    }

    // Draws the activity's window and every showing dialog once.
    private static void drawFrame() {
        List<View> windows = new ArrayList<>();
        if (started() && !activity.isDestroyed()) windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) windows.add(dialog.getWindow().getDecorView());
        }
        for (View window : windows) {
            // Hidden or unmeasured windows are skipped, because Bitmap.createBitmap rejects a zero
            // width or height.
            if (!window.isShown() || window.getWidth() <= 0 || window.getHeight() <= 0) continue;
            if (frame == null || frame.getWidth() != window.getWidth()
                    || frame.getHeight() != window.getHeight()) {
                frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // Windows of the same size share one bitmap: only the draw calls matter, not the
            // pixels.
            window.draw(new Canvas(frame));
        }
    }

    // Runs due main-thread work and the network thread's queue until neither has anything left.
    private static void settle(ShadowLooper looper) {
        // The loop is capped at 100 rounds, so work that keeps posting more cannot spin forever;
        // settle then returns with the looper still busy.
        for (int round = 0; round < 100; round++) {
            // The network queue is flushed first, since its results are posted back to the main
            // looper.
            finishNetwork();
            if (looper.isIdle()) return;
            looper.idle();
        }
    }

    // Waits until every task queued so far on PreviewActivity's single network thread has run.
    private static void finishNetwork() {
        if (!started()) return;
        ExecutorService network = field(activity, "network");
        try {
            // A shut-down executor accepts no tasks, so it is awaited instead. Otherwise an empty
            // task is submitted, and it completes only after everything queued before it on the
            // single thread.
            if (network.isShutdown()) network.awaitTermination(10, TimeUnit.SECONDS);
            else network.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception error) {
            throw new AssertionError("network thread did not finish", error);
        }
    }

    // Whether start() built an activity in this test (each test has its own application).
    private static boolean started() {
        // An activity left from an earlier test belongs to another application, so it counts as
        // not started.
        return activity != null && activity.getApplication() == RuntimeEnvironment.getApplication();
    }

    /** A private field of the owner, declared in its class or a superclass, that a test cannot reach otherwise. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        // The search walks up the hierarchy, because getDeclaredField sees only a class's own
        // fields.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // The cast is unchecked: a wrong T fails only where the caller uses the value.
                return (T) field.get(owner);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            } catch (IllegalAccessException error) {
                throw new AssertionError(error);
            }
        }
        throw new AssertionError("no field " + name + " in " + owner.getClass());
    }

    /** Taps the middle of a view. */
    static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /**
     * Touches down and up at (x, y) of the view, dispatched from its window's root as a finger would
     * (scrolled into sight first, as a player scrolls to a control).
     */
    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    /** Holds a touch at (x, y) of the view past the long-press time, then lifts it. */
    static void longPress(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Holding past getLongPressTimeout lets the long-press callback fire during the idle.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    private static void touch(View view, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Only the down event checks reachability and scrolls, so the up event lands on the
            // same spot.
            reachable(view);
            // Asks the scrolling parents to bring a 1-pixel rectangle at the touch point into
            // view.
            view.requestRectangleOnScreen(new Rect((int) x, (int) y, (int) x + 1, (int) y + 1), true);
        }
        int[] at = new int[2];
        // x and y are relative to the view; adding its window position turns them into root
        // coordinates for the dispatch from the root.
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, at[0] + x, at[1] + y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    // A finger cannot reach a window that a later, touch-modal dialog covers.
    private static void reachable(View view) {
        View root = view.getRootView();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The check runs from the top dialog down to the view's own window, and any showing dialog
        // above it without FLAG_NOT_TOUCH_MODAL fails the touch with that dialog's text. A view in
        // the activity's window is checked against every showing dialog.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            if (window == root) return;
            int flags = dialog.getWindow().getAttributes().flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) {
                throw new AssertionError("a dialog covers the view:\n" + text(window));
            }
        }
    }

    /** The first shown view whose text is this text (a button, a label...), or an AssertionError. */
    static TextView find(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            // contentEquals compares against any CharSequence, a Spannable included, without
            // converting it first.
            if (view.isShown() && text.contentEquals(view.getText())) return view;
        }
        throw new AssertionError("no view shows \"" + text + "\" in:\n" + text(root));
    }

    /** Every shown TextView's text in the tree (buttons and fields included), one per line. */
    static String text(View root) {
        StringBuilder text = new StringBuilder();
        for (TextView view : views(root, TextView.class)) {
            // Empty texts are left out, so the failure listing shows only visible words.
            if (view.isShown() && view.getText().length() > 0) text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    /** The views of a type in the tree, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root comes first and its children follow depth first, so a parent precedes its
        // descendants.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    /** Every text the view draws in one frame, in drawing order, whichever drawText or drawTextRun form draws it. */
    static List<String> drawn(View view) {
        return drawn(view, null, false);
    }

    /**
     * drawn(view), also adding each entry's (x, y) to places when places is given and, with rects, an entry
     * "#colour" (hex ARGB) for each rectangle the view draws.
     */
    static List<String> drawn(View view, List<float[]> places, boolean rects) {
        List<String> texts = new ArrayList<>();
        // The canvas is at least 1 by 1, so an unmeasured view still draws. Every text form is
        // overridden to record instead of draw, so no glyphs reach the bitmap.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888)) {
            private void add(CharSequence text, float x, float y) {
                texts.add(text.toString());
                if (places != null) places.add(new float[] {x, y});
            }

            @Override public void drawText(String text, float x, float y, Paint paint) {
                add(text, x, y);
            }

            @Override public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                add(text.substring(start, end), x, y);
            }

            @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                add(text.subSequence(start, end), x, y);
            }

            @Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                add(new String(text, index, count), x, y);
            }

            @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart,
                    int contextEnd, float x, float y, boolean rtl, Paint paint) {
                add(text.subSequence(start, end), x, y);
            }

            @Override public void drawTextRun(char[] text, int index, int count, int contextIndex,
                    int contextCount, float x, float y, boolean rtl, Paint paint) {
                add(new String(text, index, count), x, y);
            }

            @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // The colour is written with Integer.toHexString, so opaque red 0xFFFF0000 becomes
                // "#ffff0000". The rectangle is still drawn through super.
                if (rects) add("#" + Integer.toHexString(paint.getColor()), left, top);
                super.drawRect(left, top, right, bottom, paint);
            }
        });
        return texts;
    }

    /** The controls of an asset's .ini layout (the file name with its extension), read as the app reads them. */
    static Map<String, PcUi.Control> ini(String file) {
        try (Reader in = new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open(file),
                StandardCharsets.UTF_8)) {
            return PcUi.read(in, "");
        } catch (IOException error) {
            throw new AssertionError(error);
        }
    }

    /** Draws the view into a PNG file (a real picture only under @GraphicsMode(NATIVE)). */
    static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // mkdirs' result is ignored, so a failure to create the directory shows when the stream
        // opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
