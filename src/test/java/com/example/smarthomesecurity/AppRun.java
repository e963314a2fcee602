/*
 * Drives app screens under Robolectric the way the platform would. launch() resolves the package's
 * launch intent, start() builds and sets up the activity named by an intent's component, and
 * follow() takes the next in-package intent an activity started and starts that one. Waiting
 * helpers work the shared main looper, either for a fixed stretch of looper time or in a polling
 * loop with real sleeps, so background threads can answer and post back. View helpers walk the
 * decor view tree depth-first to read or click texts, and dialog and menu helpers read the latest
 * ones from Robolectric shadows. callError and call block on a latch for one SmartHomeApiClient
 * callback.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Runs the app as Android would under Robolectric: launch intent, then each screen it starts. */
public final class AppRun {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AppRun() {}

    public static Context context() {
        // The application Robolectric built for the current test; helpers and tests read services
        // and SharedPreferences through it.
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the package's launcher activity and follows the screen it opens. */
    public static Activity launch() {
        Context context = context();
        // The launch intent names the manifest's launcher activity, and start() needs its
        // component class name.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = start(launch);
        // The launcher is expected to open another screen at once; follow fails the test if it did
        // not.
        return follow(launcher);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The class is found from the component's class name string, which is why the cast is
            // unchecked; setup() drives the activity through create, start and resume so its
            // layout is in place.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** Opens the next screen of this app that the given one started. */
    public static Activity follow(Activity from) {
        // Each getNextStartedActivity call removes one intent from the activity's queue, so the
        // intents skipped here, those with no component or for another package, are consumed and
        // lost.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(from.getPackageName()))) {
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        return start(next);
    }

    public static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs what falls due; idle(0)
        // runs only work already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 10_000 ms is the ten-second limit; a timeout fails the test with the given description.
        if (!await(condition, 10_000)) throw new AssertionError("Timed out waiting for " + what);
    }

    public static boolean await(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, not looper time, so threads outside the looper get real
        // time to finish.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs everything due on the main looper, including callbacks other threads posted,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // Polls every 20 ms; after an interrupt the flag is restored, later sleeps return at
            // once and the loop keeps polling until the deadline.
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // With millis of zero or less the condition is never checked and the result is false.
        return false;
    }

    /** The texts the screen shows, one a line, in layout order. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Pre-order walk: a view's own text comes before its children's, and an INVISIBLE or GONE view
     * hides its whole subtree; buttons are TextViews, so their labels are included, and empty
     * texts add no blank lines.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Clicks the first visible view that shows this text. */
    public static void click(Activity activity, String text) {
        // The search starts at the activity's own decor view, so views in dialog windows are never
        // found here.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No '" + text + "' on " + activity.getClass().getSimpleName());
        // performClick runs the listener synchronously; anything it posts waits for the looper to
        // be idled.
        view.performClick();
    }

    /** The first view of this type below root. */
    public static <T extends View> T first(View root, Class<T> type) {
        // Pre-order and depth-first; unlike find, visibility is not checked, so a hidden view can
        // be returned.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals needs the whole text to match: "Hall" does not match a view showing "Hall
        // Switch".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog on top, once its show has run. */
    public static AlertDialog dialog() {
        // Runs work already due on the looper first so a dialog whose show was posted is the
        // latest; the cast needs an androidx AlertDialog.
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the popup menu on top. */
    public static void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Titles must match exactly; the listener is called directly with the matching item
            // instead of clicking the popup.
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** Runs one API call and waits for its answer; the error text, or null on success. */
    public static String callError(Consumer<SmartHomeApiClient.Result> action, JSONObject[] out) {
        // One count: whichever callback runs first releases the wait.
        CountDownLatch done = new CountDownLatch(1);
        // The one-element arrays let the anonymous callback write results out, since captured
        // locals must be effectively final.
        String[] error = {null};
        action.accept(new SmartHomeApiClient.Result() {
            @Override public void success(JSONObject response) { out[0] = response; done.countDown(); }
            @Override public void error(String message) { error[0] = message; done.countDown(); }
        });
        // The main looper is not idled while waiting, so this returns only when the callback runs
        // on another thread; otherwise the assertion fails after 10 s.
        try { assertTrue(done.await(10, TimeUnit.SECONDS)); } catch (InterruptedException e) { throw new AssertionError(e); }
        // Null after success; on error out[0] is left as the caller set it.
        return error[0];
    }

    /**
     * Turns an error callback into an AssertionError carrying its message and returns the success
     * response.
     */
    public static JSONObject call(Consumer<SmartHomeApiClient.Result> action) {
        JSONObject[] out = {null};
        String error = callError(action, out);
        if (error != null) throw new AssertionError(error);
        return out[0];
    }
}
