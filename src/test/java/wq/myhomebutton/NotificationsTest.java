/*
 * Robolectric tests of the ongoing notifications that the settings screens post. Each toggle is
 * clicked through TestSupport.clickPreference, and the posted notification is read back from the
 * shadow NotificationManager by id. The test then inspects the notification's tap intent or
 * inflated RemoteViews content. Ids are the resource ids the app posts under: a drawable for each
 * single-button notification and the layout for the combined one. Other tests cover restoring
 * notifications at boot through GlobalBroadcastReceiver, the shortcut activities finishing at
 * once, and the toggles being reset on first start.
 */
package wq.myhomebutton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import wq.myhomebutton.shortcut.DropDownStatusBar;
import wq.myhomebutton.shortcut.RecentAppsSwitcher;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * JUnit builds a new instance for each test, so these handles belong to that test's fresh
     * application and empty preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Gives the notification currently posted under this id, or null once it is cancelled, which
     * is how the tests check that a toggle turned off.
     */
    private Notification posted(int id) {
        return shadowOf(nm).getNotification(id);
    }

    /** Checks the box on MainSetting and returns the intent its notification's tap sends; unchecks it. */
    private Intent toggleOnMainSetting(String key, int id) {
        MainSetting screen = Robolectric.setupActivity(MainSetting.class);
        TestSupport.clickPreference(screen, key);
        Notification notification = posted(id);
        // The notification must be ongoing, so the user can't swipe it away; the second click on
        // the same key must then cancel it.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // getSavedIntent gives the Intent wrapped in the contentIntent PendingIntent without
        // sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        TestSupport.clickPreference(screen, key);
        assertNull(posted(id));
        return tap;
    }

    @Test
    public void pressHomeNotificationOpensTheHomeScreen() {
        // The home notification's tap must be a MAIN/HOME intent with FLAG_ACTIVITY_NEW_TASK,
        // which starting an activity from a non-activity context needs.
        Intent tap = toggleOnMainSetting("pressHome", R.drawable.ic_home_launcher);
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertTrue(tap.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void longPressHomeNotificationReachesTheReceiverWhichSurvives() throws Exception {
        MainSetting screen = Robolectric.setupActivity(MainSetting.class);
        TestSupport.clickPreference(screen, "longPressHome");
        // send() fires the PendingIntent, and idle() then runs the main looper so the broadcast is
        // recorded before it is read back.
        posted(R.drawable.ic_longhome_launcher).contentIntent.send();
        TestSupport.idle();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("wq.myhomebutton.LONGPRESSHOME", sent.getAction());
        // The broadcast must resolve to a GlobalBroadcastReceiver, and the toggle must still
        // switch the notification off afterwards.
        assertTrue(shadowOf(app).getReceiversForIntent(sent).get(0) instanceof GlobalBroadcastReceiver);
        TestSupport.clickPreference(screen, "longPressHome");
        assertNull(posted(R.drawable.ic_longhome_launcher));
    }

    @Test
    public void screenshotNotificationStartsFloatingActivity() {
        Intent tap = toggleOnMainSetting("screenshot", R.drawable.ic_screenshot);
        assertEquals(FloatingActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void combinedNotificationHoldsTheButtonsAndAtMostNineApps() {
        // Ten launchable apps plus the non-launchable app.gone are chosen, eleven in all. The
        // notification must still show only nine app buttons, and the first must launch app.n0.
        for (int i = 0; i < 10; i++) TestSupport.installApp("app.n" + i, "App " + i, false, true);
        TestSupport.installApp("app.gone", "Gone", false, false);
        HashSet<String> chosen = new HashSet<>(Arrays.asList("app.n0", "app.n1", "app.n2", "app.n3", "app.n4",
                "app.n5", "app.n6", "app.n7", "app.n8", "app.n9", "app.gone"));
        // commit() writes synchronously, so CombinedSetting sees the set when it builds the
        // notification.
        prefs.edit().putStringSet("yourApps", chosen).commit();
        CombinedSetting screen = Robolectric.setupActivity(CombinedSetting.class);
        TestSupport.clickPreference(screen, "combinedNotification");

        // contentView.apply inflates the RemoteViews into a real view tree, so its buttons can be
        // clicked like views.
        View view = posted(R.layout.combined_notification).contentView.apply(app, null);
        view.findViewById(R.id.combined_home).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        view.findViewById(R.id.combined_status_bar).performClick();
        assertEquals(DropDownStatusBar.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The recents and lock clicks are checked only through the broadcast list: LONGPRESSHOME
        // must be the first broadcast and the lock screen action the second.
        view.findViewById(R.id.combined_recents).performClick();
        view.findViewById(R.id.combined_lock).performClick();
        assertEquals("wq.myhomebutton.LONGPRESSHOME", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("wq.mylockscreen.lockscreen", shadowOf(app).getBroadcastIntents().get(1).getAction());

        ViewGroup apps = view.findViewById(R.id.combined_apps);
        // Nine children, not ten: the cap holds even though ten of the chosen apps are launchable.
        assertEquals(9, apps.getChildCount());
        apps.getChildAt(0).performClick();
        assertEquals("app.n0", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        TestSupport.clickPreference(screen, "combinedNotification");
        assertNull(posted(R.layout.combined_notification));
    }

    @Test
    public void combinedOptionsDependOnItAndRepostAtOnce() {
        CombinedSetting screen = Robolectric.setupActivity(CombinedSetting.class);
        // combinedIconTransparent stays disabled until combinedNotification is on.
        assertFalse(screen.findPreference("combinedIconTransparent").isEnabled());
        TestSupport.clickPreference(screen, "combinedNotification");
        // These are the defaults before any option is set: the ic_home_status small icon and
        // default priority.
        assertEquals(R.drawable.ic_home_status, posted(R.layout.combined_notification).icon);
        assertEquals(Notification.PRIORITY_DEFAULT, posted(R.layout.combined_notification).priority);

        // Each option click must repost at once, so the notification is read again after every
        // click. The icon stays transparent after the background change, so each option adds to
        // the others rather than replacing them.
        TestSupport.clickPreference(screen, "combinedIconTransparent");
        assertEquals(android.R.color.transparent, posted(R.layout.combined_notification).icon);
        TestSupport.clickPreference(screen, "combinedNotificationTop");
        assertEquals(Notification.PRIORITY_MAX, posted(R.layout.combined_notification).priority);
        TestSupport.clickPreference(screen, "combinedBackground");
        View root = posted(R.layout.combined_notification).contentView.apply(app, null);
        assertEquals(app.getResources().getColor(R.color.combined_background_black),
                ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(android.R.color.transparent, posted(R.layout.combined_notification).icon);
    }

    @Test
    public void lockOpensTheStorePageOrTheWebPage() {
        CombinedSetting screen = Robolectric.setupActivity(CombinedSetting.class);
        // With no activity that resolves the market: URI, the lock row opens the https details
        // page. Once an activity is registered for that URI, the market: URI is used instead.
        TestSupport.clickPreference(screen, "lock");
        assertEquals("https://play.google.com/store/apps/details?id=wq.mylockscreen",
                shadowOf(app).getNextStartedActivity().getDataString());

        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=wq.mylockscreen"));
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Details";
        // addResolveInfoForIntent makes the shadow package manager resolve the market intent to
        // this registered activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        TestSupport.clickPreference(screen, "lock");
        assertEquals("market://details?id=wq.mylockscreen", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void bootRestoresEachNotificationWhosePreferenceIsOnAndTheFloatingButton() {
        // Every toggle and floating are set directly in preferences, as if they had been saved
        // before a reboot. The receiver alone must then repost all four notifications and start
        // FloatingService.
        prefs.edit().putBoolean("pressHome", true).putBoolean("longPressHome", true).putBoolean("screenshot", true)
                .putBoolean("combinedNotification", true).putBoolean("floating", true).commit();
        // Calling onReceive directly runs the boot path synchronously, with no looper idling
        // needed before the checks.
        new GlobalBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(posted(R.drawable.ic_home_launcher));
        assertNotNull(posted(R.drawable.ic_longhome_launcher));
        assertNotNull(posted(R.drawable.ic_screenshot));
        assertNotNull(posted(R.layout.combined_notification));
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootWithEverythingOffPostsNothing() {
        new GlobalBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With no preference set, nothing is posted and no service starts, so the boot path treats
        // a missing key as off.
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shortcutsStartAndFinish() {
        // Each shortcut activity must already be finishing after setup. DropDownStatusBar is also
        // tried with single=false in its intent.
        assertTrue(Robolectric.setupActivity(DropDownStatusBar.class).isFinishing());
        Intent settings = new Intent(app, DropDownStatusBar.class).putExtra("single", false);
        assertTrue(Robolectric.buildActivity(DropDownStatusBar.class, settings).setup().get().isFinishing());
        assertTrue(Robolectric.setupActivity(RecentAppsSwitcher.class).isFinishing());
    }

    @Test
    public void firstStartAndUpdatesResetTheToggles() {
        prefs.edit().putBoolean("pressHome", true).putBoolean("combinedNotification", true).commit();
        MainSetting first = Robolectric.setupActivity(MainSetting.class);
        // Stale true values must be cleared on the first start, and versionCode set to 1. A second
        // start with the same version must leave a newly set toggle alone.
        assertFalse(prefs.getBoolean("pressHome", true));
        assertFalse(prefs.getBoolean("combinedNotification", true));
        assertEquals(1, prefs.getInt("versionCode", 0));

        prefs.edit().putBoolean("pressHome", true).commit();
        Robolectric.setupActivity(MainSetting.class);
        assertTrue(prefs.getBoolean("pressHome", false));
    }
}
