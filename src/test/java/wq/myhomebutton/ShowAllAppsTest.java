/*
 * Robolectric tests of ShowAllApps, the app picker opened from CombinedSetting's yourApps row.
 * Test apps are installed through TestSupport.installApp, and the screen is built from the intent
 * that CombinedSetting started. Rows are tapped on the list fragment of the selected action-bar
 * tab. Each tab's list comes from a loader that works in the background, so list() polls until
 * rows appear. Picks on the user and system tabs share one limit of nine, shown as the action
 * bar's count, and the done menu item saves them under yourApps.
 */
package wq.myhomebutton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import wq.myhomebutton.model.AppEntry;

@RunWith(RobolectricTestRunner.class)
public class ShowAllAppsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open(); every helper below reads the screen from it, so open() must run first.
     */
    private ShowAllApps screen;

    /** Opens ShowAllApps from CombinedSetting's "yourApps", as a user does. */
    private void open() {
        CombinedSetting combined = Robolectric.setupActivity(CombinedSetting.class);
        TestSupport.clickPreference(combined, "yourApps");
        // The started intent is taken from the shadow application, so the picker gets exactly the
        // intent CombinedSetting sent.
        screen = Robolectric.buildActivity(ShowAllApps.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The selected tab's picker's list, once its loader has delivered. */
    private ListView list() throws InterruptedException {
        // Up to 250 rounds of idling and sleeping 20 ms, about five seconds, give the background
        // load time to finish. Tab index 0 maps to the user tag and any other index to system. A
        // list counts as loaded only once it has a row, so an empty tab ends in the
        // AssertionError.
        for (int i = 0; i < 250; i++) {
            TestSupport.idle();
            ListFragment picker = (ListFragment) screen.getSupportFragmentManager().findFragmentByTag(
                    screen.getActionBar().getSelectedNavigationIndex() == 0 ? "user" : "system");
            if (picker != null && picker.getView() != null && picker.getListAdapter().getCount() > 0) return picker.getListView();
            Thread.sleep(20);
        }
        throw new AssertionError("the picker listed nothing");
    }

    private List<String> labels() throws InterruptedException {
        ListView list = list();
        List<String> labels = new ArrayList<>();
        // Labels are read from the AppEntry items as plain strings, so a styled label compares by
        // its text alone.
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(((AppEntry) list.getAdapter().getItem(i)).label.toString());
        return labels;
    }

    private void tap(int position) throws InterruptedException {
        ListView list = list();
        // The adapter builds the row view, and position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String count() {
        // The count is the text of yourAppsNum in the action bar's custom view.
        return ((TextView) screen.getActionBar().getCustomView().findViewById(R.id.yourAppsNum)).getText().toString();
    }

    @Test
    public void tabsListLaunchableUserAndSystemAppsByLabel() throws Exception {
        TestSupport.installApp("app.zeta", "Zeta", false, true);
        TestSupport.installApp("app.alpha", "Alpha", false, true);
        SpannableString styled = new SpannableString("Mid");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        TestSupport.installApp("app.mid", styled, false, true);
        TestSupport.installApp("app.hidden", "Hidden", false, false);
        TestSupport.installApp("sys.beta", "Beta", true, true);
        TestSupport.installApp("sys.hidden", "System hidden", true, false);
        open();
        // Non-launchable apps are left out, and the list is sorted by label with the app itself
        // among them. The bold Mid label sorts by its text.
        assertEquals(Arrays.asList("Alpha", "Mid", app.getString(R.string.app_name), "Zeta"), labels());
        ActionBar bar = screen.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        TestSupport.idle();
        // The system tab holds only the launchable system app.
        assertEquals(Arrays.asList("Beta"), labels());
    }

    @Test
    public void anAppListLoadedAgainReachesTheShownList() throws Exception {
        open();
        ListView list = list();
        TestSupport.installApp("app.new", "New", false, true);
        // the loader's content changed, so it loads and delivers the list again
        ((ListFragment) screen.getSupportFragmentManager().findFragmentByTag("user")).getLoaderManager().getLoader(0).onContentChanged();
        // The loop waits until the adapter holds two entries, the app itself and New.
        // idleMainLooper then advances 100 ms so pending layout runs before the rows are counted.
        for (int i = 0; i < 250 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // getChildCount counts row views, not adapter items, so this checks that the reloaded list
        // reached the shown ListView.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void tapsCheckAndUncheckRowsUpToNine() throws Exception {
        for (int i = 0; i < 10; i++) TestSupport.installApp("app.n" + i, "App " + i, false, true);
        open();
        // Nine taps fill the limit. The tenth tap is refused with a toast, the count stays 9 and
        // the tenth checkbox stays unchecked. Untapping row 0 then frees a slot.
        for (int i = 0; i < 9; i++) tap(i);
        assertEquals("9", count());
        tap(9);
        assertEquals("You have selected 9 apps!", ShadowToast.getTextOfLatestToast());
        assertEquals("9", count());
        ListView list = list();
        ViewGroup tenth = (ViewGroup) list.getAdapter().getView(9, null, list);
        assertFalse(((android.widget.CheckBox) tenth.findViewById(R.id.checkbox)).isChecked());
        tap(0);
        assertEquals("8", count());
    }

    @Test
    public void picksOnBothTabsAreSavedTogetherUnderOneLimit() throws Exception {
        for (int i = 0; i < 8; i++) TestSupport.installApp("app.n" + i, "App " + i, false, true);
        TestSupport.installApp("sys.camera", "Camera", true, true);
        TestSupport.installApp("sys.clock", "Clock", true, true);
        open();
        // Eight user apps plus the system tab's Camera make nine, so Clock is refused. The limit
        // spans both tabs and survives switching back.
        for (int i = 0; i < 8; i++) tap(i);
        ActionBar bar = screen.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        tap(0);
        assertEquals("9", count());
        tap(1);
        assertEquals("You have selected 9 apps!", ShadowToast.getTextOfLatestToast());
        bar.selectTab(bar.getTabAt(0));
        TestSupport.idle();
        assertEquals("9", count());
        // The done menu item's id is the ic_menu_done drawable id.
        shadowOf(screen).clickMenuItem(R.drawable.ic_menu_done);
        TestSupport.idle();
        Set<String> saved = prefs.getStringSet("yourApps", null);
        assertEquals(9, saved.size());
        // Only two of the nine saved names are spot-checked, one from each tab.
        assertTrue(saved.contains("app.n0") && saved.contains("sys.camera"));
    }

    @Test
    public void okSavesTheAppsAndRepostsTheCombinedNotification() throws Exception {
        TestSupport.installApp("app.one", "One", false, true);
        TestSupport.installApp("app.two", "Two", false, true);
        prefs.edit().putBoolean("combinedNotification", true).commit();
        open();
        // My Home Button, One, Two
        tap(1);
        tap(2);
        // Done must save exactly the two picked packages, toast the count and return to
        // CombinedSetting. Because combinedNotification was on, it must also repost the combined
        // notification with two app buttons.
        shadowOf(screen).clickMenuItem(R.drawable.ic_menu_done);
        TestSupport.idle();
        assertEquals(new HashSet<>(Arrays.asList("app.one", "app.two")), prefs.getStringSet("yourApps", null));
        assertEquals("selected 2 apps.", ShadowToast.getTextOfLatestToast());
        assertEquals(CombinedSetting.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ViewGroup shown = (ViewGroup) shadowOf(nm).getNotification(R.layout.combined_notification).contentView.apply(app, null);
        assertEquals(2, ((ViewGroup) shown.findViewById(R.id.combined_apps)).getChildCount());
    }

    @Test
    public void savedAppsNoLongerInstalledAreDropped() throws Exception {
        TestSupport.installApp("app.kept", "Kept", false, true);
        // app.removed is saved but never installed. The screen must count only the installed pick
        // and drop the other on save.
        prefs.edit().putStringSet("yourApps", new HashSet<>(Arrays.asList("app.kept", "app.removed"))).commit();
        open();
        // Waits for the load before the count is read.
        list();
        assertEquals("1", count());
        shadowOf(screen).clickMenuItem(R.drawable.ic_menu_done);
        TestSupport.idle();
        assertEquals(new HashSet<>(Arrays.asList("app.kept")), prefs.getStringSet("yourApps", null));
    }
}
