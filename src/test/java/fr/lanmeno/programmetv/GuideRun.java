package fr.lanmeno.programmetv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import guideserver.GuideServer;

/**
 * Runs the app as a user does, for the start command and the tests: the guide served by the
 * stand-in server, storage permission granted, then MainActivity launched in a fresh state.
 */
class GuideRun {

    /** Serves xmltv and points the JVM's proxy at the server, as the README's run does. */
    static GuideServer serve(File xmltv, int port) throws IOException {
        GuideServer server = new GuideServer(port, xmltv);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Read back from the server because port 0 means a free port was picked.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Launches MainActivity in a fresh state, storage permission granted; the guide loads on. */
    static ActivityController<MainActivity> start() {
        // A fresh process: the app's statics start empty.
        MainActivity.doc = null;
        // launch() waits for these flags to turn true, so one left over from an earlier run would
        // let it return before the tabs have loaded.
        Fragment_soir.finish = false;
        Fragment_2soir.finish = false;
        Fragment_now.restart = false;
        // Granted before setup, so MainActivity does not ask for storage and restart itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launches MainActivity and waits until every tab has loaded the guide. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = start();
        Fragment_now now = page(controller.get(), Fragment_now.class);
        GridView grid = controller.get().findViewById(R.id.grid);
        // now can be null when the fragment is not attached yet, and the condition is then checked
        // again on the next pass.
        waitUntil(() -> now != null && now.refreshLayout.isEnabled() && Fragment_soir.finish
                && Fragment_2soir.finish && grid.getAdapter() != null);
        return controller;
    }

    /** Runs the main looper until no thread of the app is left: download, loads and rows done. */
    static void settle() {
        // A thread counts as the app's while any frame of its stack is in the app's package.
        // Server and runner threads are ignored, and so is the thread running this check.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread != Thread.currentThread()
                && Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith("fr.lanmeno.programmetv."))));
    }

    /**
     * Returns the first attached fragment of that type, or null when there is none.
     */
    static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Runs the main looper, where the app's threads post their rows, until done holds. */
    static void waitUntil(BooleanSupplier done) {
        // A limit of 120 s, in nanoseconds. fail throws, so the loop ends there.
        long end = System.nanoTime() + 120_000_000_000L;
        while (true) {
            // Posted tasks only run here, so rows posted by background threads appear before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            try {
                // Gives background threads time to work between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The rows or cells that the list's adapter holds. */
    static List<Chaines> items(AdapterView<?> list) {
        List<Chaines> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((Chaines) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** Row i as the list shows it: the title, then the "HH:mm - HH:mm - Category" line. */
    static String row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row.
        View view = list.getAdapter().getView(i, null, list);
        return ((TextView) view.findViewById(R.id.tvNomChaine)).getText() + " | "
                + ((TextView) view.findViewById(R.id.tvID)).getText();
    }

    /** Clicks row or cell i as a user taps it. */
    static void tap(AdapterView<?> list, int i) {
        Adapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
    }

    /** A pull to refresh: the layout shows its spinner and tells its listener, then the reload ends. */
    static void swipe(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // The listener is a private field, read by reflection. If it is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first so that the wait below ends only when the reload calls setRefreshing(false).
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // A touch on the screen lays the list out again before the reload has posted a row.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ListView) {
                ((ListView) layout.getChildAt(i)).onTouchModeChanged(true);
            }
        }
        waitUntil(() -> !layout.isRefreshing());
    }
}
