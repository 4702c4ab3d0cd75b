/*
 * Shared helpers for the Robolectric tests: tapping a preference row through its ListView,
 * registering packages and launcher activities with the shadow package manager, listing overlay
 * windows, draining the main looper and reading a key log file line by line. Each tap ends with
 * idle(), so work it posted on the main thread has run before the caller checks results.
 */
package wq.myhomebutton;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Helpers that act as a user does on this host: tapping preference rows, reading the device. */
final class TestSupport {
    private TestSupport() {}

    /** Taps the row of the preference with this key, as a user does on the list. */
    static void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity against the Preference for the key, so the adapter item
            // must be the same instance that findPreference returns. A missing key fails with an
            // AssertionError rather than doing nothing.
            if (adapter.getItem(i) == activity.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Installs an app on this host; a launchable one gets a launcher activity pkg.Main. */
    static void installApp(String pkg, CharSequence label, boolean system, boolean launchable) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // loadLabel returns nonLocalizedLabel as is when it is set, so a styled label reaches the
        // app unchanged.
        info.applicationInfo.nonLocalizedLabel = label;
        // A system app carries only FLAG_SYSTEM, and a user app has no flags at all.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packages.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            // Only a MAIN/LAUNCHER filter makes the activity appear in launcher queries.
            // Non-launchable packages get no activity at all.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addActivityIfNotPresent(main);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    /** The floating overlay windows, in the order they were added. */
    static List<ViewGroup> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<ViewGroup> overlays = new ArrayList<>();
        for (View view : windows.getViews()) {
            // Only TYPE_SYSTEM_ALERT windows count as overlays, and each one's root is taken as a
            // ViewGroup.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                overlays.add((ViewGroup) view);
            }
        }
        return overlays;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File deviceLog() {
        String path = System.getenv("DEVICE_KEY_LOG");
        // The DEVICE_KEY_LOG environment variable, when set, overrides the default log path.
        return new File(path != null ? path : "/tmp/myhomebutton-keys.log");
    }

    static List<String> deviceKeys() throws Exception {
        File log = deviceLog();
        // A log that hasn't been written yet reads as no lines rather than an error.
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    /** Waits up to 10 s for the device stand-in to record this line. */
    static void awaitDeviceKey(String line) throws Exception {
        // 200 polls 50 ms apart make the 10 s. The file is read again on each poll and once more
        // for the failure message.
        for (int i = 0; i < 200 && !deviceKeys().contains(line); i++) Thread.sleep(50);
        if (!deviceKeys().contains(line)) throw new AssertionError("device got " + deviceKeys() + ", not " + line);
    }
}
