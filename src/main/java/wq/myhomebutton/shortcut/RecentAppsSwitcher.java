/*
 * Shows the recent-apps view by calling the status bar service through its binder interface, then
 * closes the activity right away.
 */
package wq.myhomebutton.shortcut;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.statusbar.IStatusBarService;

public class RecentAppsSwitcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IStatusBarService statusbar = IStatusBarService.Stub.asInterface(ServiceManager.getService(Context.STATUS_BAR_SERVICE));
        Log.e("appdev",statusbar.toString());
        try {
            // Called by reflection, and any failure is only printed, so finish() still runs.
            IStatusBarService.class.getMethod("toggleRecentApps").invoke(statusbar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
