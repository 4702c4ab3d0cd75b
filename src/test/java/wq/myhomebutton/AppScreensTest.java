/*
 * Opens the app's screens the way a user would, from the launcher entry and then through
 * preference rows, under Robolectric. launch and open both build the activity from the exact
 * intent that was started, so components and extras are checked as the app sent them. The tests
 * then read preferences, intents and dialogs from the opened screens.
 */
package wq.myhomebutton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asks the package manager for the launcher intent, checks that it names MainSetting, and
     * builds that activity by loading the class by name with the intent attached.
     */
    private MainSetting launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainSetting.class.getName(), launch.getComponent().getClassName());
        return (MainSetting) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    /** Taps the row and starts the screen it opens, as the system would. */
    private <T extends Activity> T open(PreferenceActivity from, String key, Class<T> screen) {
        // Fails unless the next started activity is screen; otherwise it builds and sets up screen
        // with the started intent, so any extras it carries reach it.
        TestSupport.clickPreference(from, key);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void launcherEntryOpensMainSettingWithItsPreferences() throws Exception {
        MainSetting main = launch();
        // Each key is passed as the failure message, so a missing preference is named.
        for (String key : new String[] {"pressHome", "longPressHome", "screenshot", "toCombination", "floating", "about"}) {
            assertNotNull(key, main.findPreference(key));
        }
    }

    @Test
    public void eachScreenOpensFromTheRowThatLeadsToIt() throws Exception {
        MainSetting main = launch();
        assertNotNull(open(main, "toCombination", CombinedSetting.class).findPreference("yourApps"));
        assertNotNull(open(main, "about", AboutActivity.class).findPreference("version"));
        FloatingSetting floating = open(main, "floating", FloatingSetting.class);
        TestSupport.clickPreference(floating, "reorder");
        // Item 1 of the reorder dialog is expected to start ReorderActivity with isRoot false. The
        // default of true in getBooleanExtra makes a missing extra fail.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent reorder = shadowOf(app).getNextStartedActivity();
        assertFalse(reorder.getBooleanExtra("isRoot", true));
        assertNotNull(Robolectric.buildActivity(ReorderActivity.class, reorder).setup().get().findViewById(R.id.rootListView));
    }

    @Test
    public void aboutShowsTheVersionAndHoldsTheMailShareAndUpIntents() throws Exception {
        // Checks the version row's summary and its dialog, the author row's chooser around a mail
        // intent, the share row's plain text intent, the page row's started intent, and Up
        // returning to MainSetting.
        AboutActivity about = open(launch(), "about", AboutActivity.class);
        assertEquals("1.0", about.findPreference("version").getSummary());
        TestSupport.clickPreference(about, "version");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prompt), shadowOf(prompt).getTitle());

        // The author row's intent is a chooser, and the mail intent it offers sits in
        // EXTRA_INTENT.
        Intent author = about.findPreference("author").getIntent();
        assertEquals(Intent.ACTION_CHOOSER, author.getAction());
        Intent mail = author.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"developer@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent share = about.findPreference("share").getIntent();
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.share_information), share.getStringExtra(Intent.EXTRA_TEXT));

        TestSupport.clickPreference(about, "page");
        assertEquals("https://play.google.com/store/apps/details?id=wq.myhomebutton", shadowOf(app).getNextStartedActivity().getDataString());
        // Up is the home menu item. The started intent must clear the stack above MainSetting,
        // which is checked through the CLEAR_TOP bit.
        shadowOf(about).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(MainSetting.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
