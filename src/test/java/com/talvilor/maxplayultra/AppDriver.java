/*
 * Drives MainActivity under Robolectric the way a TV remote user would. The constructor installs
 * DeviceKeyStore, starts the standin services, leaves touch mode and launches the activity. idle
 * moves the paused main looper forward in 50 ms steps and sleeps real time between them, so that
 * background threads can post back; until and await poll on top of it. Views are found by tag, or
 * else by text, across every shown window read from WindowManagerGlobal, starting from the last
 * window. tap, hold, type and key act on those views and then idle 300 ms; text and shot record
 * the screen.
 */
package com.talvilor.maxplayultra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part for the start program and the tests: starts the stand-ins, launches
 * MainActivity, lets its clock and background work move on, and finds views by the tags the code
 * sets, in the window on top first (dialogs before the activity).
 */
final class AppDriver {
    /**
     * Holds the activity's lifecycle; restart drives it through to destroy.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** Real milliseconds slept per 50 ms of the app's clock: the start paces them one to one. */
    long pace = 5;

    AppDriver() throws Exception {
        // Both are set up before the activity is built, so its first start already finds them.
        standin.DeviceKeyStore.install();
        standin.StandIn.start();
        // A TV is driven by D-pad, out of touch mode (Robolectric's native graphics start in it).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Robolectric's ShadowActivity answers getCurrentFocus from a field of its own; keep it on the
        // window's focus, as a device does (back-stack focus and dialogs read it).
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> Shadows.shadowOf(activity).setCurrentFocus(now));
    }

    /** A new start of the app: this one is closed, then started again over the same saved preferences and database. */
    AppDriver restart() throws Exception {
        // The old activity is fully destroyed before the new driver builds another one.
        controller.pause().stop().destroy();
        // A device removes the closed activity's windows, its dialogs included.
        for (View root : windows()) activity.getWindowManager().removeViewImmediate(root);
        UltraApp application = (UltraApp) activity.getApplication();
        // A new Repository on the same application makes the next start read saved state instead
        // of reusing fields left in memory.
        application.repository = new Repository(application);
        AppDriver again = new AppDriver();
        // Keeps the caller's pacing across the restart.
        again.pace = pace;
        return again;
    }

    /** Runs the main looper for the given time, letting background work post back. */
    void idle(long millis) {
        // Each step moves the looper clock 50 ms and sleeps pace real milliseconds: with pace 5,
        // idle(300) is 6 steps, 300 ms of app time and about 30 ms of sleep.
        for (long spent = 0; spent < millis; spent += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(pace); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Idles until the condition holds; false after the given seconds. */
    boolean until(BooleanSupplier condition, int seconds) {
        // The deadline is real time, while each round moves the app's clock 100 ms, so a wait can
        // cover more app time than real time.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            if (condition.getAsBoolean()) return true;
            idle(100);
        }
        // One more check after the deadline, so a condition that turned true during the last idle
        // still counts.
        return condition.getAsBoolean();
    }

    /** Waits up to 20 seconds for a shown view with the tag. */
    View await(Object tag) {
        // The result of until is not used; the find below decides, and it throws with the route
        // and the screen text.
        until(() -> find(tag) != null, 20);
        View view = find(tag);
        if (view == null) throw new AssertionError("no view tagged " + tag + " on " + activity.route + ":\n" + text());
        return view;
    }

    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            // Reads the platform's private list of window roots by reflection and filters a copy
            // of it, keeping only shown windows.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> shown = new ArrayList<>();
            for (View view : new ArrayList<>((List<View>) views.get(instance))) if (view.isShown()) shown.add(view);
            return shown;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The shown view with the tag, or else the one whose text is the given words (untagged buttons). */
    View find(Object tag) {
        List<View> roots = windows();
        // The pass by tag covers every window before the pass by text starts, so a tag in any
        // window beats a matching text in the top window.
        for (boolean byText : new boolean[]{false, true}) {
            // The last window in the list is taken as the top one, so a dialog is searched before
            // the activity under it.
            for (int i = roots.size() - 1; i >= 0; i--) {
                View view = search(roots.get(i), String.valueOf(tag), byText);
                if (view != null) return view;
            }
        }
        return null;
    }

    /**
     * Depth-first in child order; a view that is not shown is skipped with its whole subtree.
     */
    private static View search(View view, String tag, boolean byText) {
        if (!view.isShown()) return null;
        // Tags are compared through String.valueOf, so a numeric tag matches text such as "13";
        // text must match exactly.
        if (byText ? view instanceof TextView && tag.equals(((TextView) view).getText().toString()) : tag.equals(String.valueOf(view.getTag()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), tag, byText);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Focus is moved before the click, as a D-pad user would move it, so code that reads the
     * focused view sees this one.
     */
    void tap(Object tag) { View v = await(tag); v.requestFocus(); v.performClick(); idle(300); }
    void hold(Object tag) { View v = await(tag); v.requestFocus(); v.performLongClick(); idle(300); }
    /** Types into the field with the tag, or with "focused" into the field that has focus in the window on top. */
    void type(Object tag, String text) { ((EditText) ("focused".equals(tag) ? top().findFocus() : await(tag))).setText(text); idle(300); }

    /**
     * With no shown window, get(-1) throws.
     */
    static View top() { List<View> roots = windows(); return roots.get(roots.size() - 1); }

    /** Sends a key press (down and up) by its KeyEvent name, e.g. DPAD_CENTER, BACK, CHANNEL_UP. */
    void key(String name) {
        // The name gets the KEYCODE_ prefix, so "BACK" becomes KEYCODE_BACK; an unknown name
        // throws at once.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        View root = top();
        boolean handled = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // Keys nobody handles move focus, as the window's ViewRootImpl does for a remote.
        int direction = switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT;
            default -> 0;
        };
        View focused = root.findFocus();
        // Focus moves only when no view took the down event and the key is a direction.
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        // The up event is always sent, so views that act on key up still see it.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
    }

    /**
     * The visible texts (or else content descriptions) with their tags, top window last; "*" marks
     * the focused view. Ends with the last toast and the last activity the app started.
     */
    String text() {
        StringBuilder out = new StringBuilder();
        // Windows are walked bottom first, so the top window's lines come last.
        for (View root : windows()) collect(root, out);
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("toast: ").append(toast).append('\n');
        // peek leaves the intent in place, so repeated dumps show it each time.
        Intent started = Shadows.shadowOf(activity.getApplication()).peekNextStartedActivity();
        if (started != null) out.append("started: ").append(started.getAction()).append(' ').append(started.getData()).append('\n');
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        // A focused, tagged view is printed as "* [login-user] teste".
        String tag = (view.isFocused() ? "* " : "") + (view.getTag() == null ? "" : "[" + view.getTag() + "] ");
        // A TextView with empty text falls back to its content description, as the catalog grid's
        // "catalog:23" is read.
        CharSequence words = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : view.getContentDescription();
        if (words != null && words.length() > 0) {
            out.append(tag).append(words.toString().replace('\n', ' ')).append('\n');
        } else if (!tag.isEmpty()) {
            out.append(tag.trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** A PNG of the screen: the activity, then each dialog centred over its dim. */
    void shot(String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            // The activity is drawn in place; every other window is centred over it.
            if (root == decor) { root.draw(canvas); continue; }
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                // Dim is drawn below each dialog from its dimAmount: 0.6 gives an alpha of 153.
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
            }
            int save = canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            // Restoring the canvas makes the next dialog's offset start from the origin again.
            canvas.restoreToCount(save);
        }
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
