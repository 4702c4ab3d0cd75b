package wq.myhomebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Test
    public void launcherEntryOpensMainSettingWithItsPreferences() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("wq.myhomebutton");
        assertEquals(MainSetting.class.getName(), launch.getComponent().getClassName());
        PreferenceActivity main = (PreferenceActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(PreferenceActivity.class), launch).setup().get();
        for (String key : new String[] {"pressHome", "longPressHome", "screenshot", "toCombination", "floating", "about"}) {
            assertNotNull(key, main.findPreference(key));
        }
    }
}
