/*
 * Expands the system status bar from an activity with no content and closes it at once, choosing
 * the panel by API level and an intent extra.
 */
package wq.myhomebutton.shortcut;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Method;

public class DropDownStatusBar extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarManager sbm = (StatusBarManager)getSystemService(Context.STATUS_BAR_SERVICE);
        if (Build.VERSION.SDK_INT >= 17) {
            // A missing "single" extra counts as true, so the notifications panel opens unless the
            // caller passes false for quick settings.
            if (getIntent().getBooleanExtra("single", true)) {
                sbm.expandNotificationsPanel();
            } else {
                sbm.expandSettingsPanel();
            }
        } else {
            // Older releases only expose the hidden expand() method
            try {
                Method expand = StatusBarManager.class.getMethod("expand");
                expand.invoke(sbm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached even when reflection fails, so the activity never stays open.
        finish();
    }

}
