/*
 * Handles two broadcasts. After boot it rebuilds the app's notifications and restarts the floating
 * button from stored flags. On the app's long-press-home action it toggles the recent apps screen
 * through the status bar service.
 */
package wq.myhomebutton;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ServiceManager;
import android.preference.PreferenceManager;

import com.android.internal.statusbar.IStatusBarService;

public class GlobalBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Goes through the hidden status bar service binder, by reflection because newer releases
	 * lack toggleRecentApps. A failure is only logged, so a failed toggle is silent.
	 */
	private void toggleRecents() {
		IStatusBarService statusBarService = IStatusBarService.Stub.asInterface(
                ServiceManager.getService(Context.STATUS_BAR_SERVICE));
        try {
        	IStatusBarService.class.getMethod("toggleRecentApps").invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Each flag left on is posted again through CombinedNotifier, and the combined notification
	 * also takes its three style flags. A set "floating" flag restarts FloatingService. Every flag
	 * defaults to false when it is absent.
	 */
	private void restoreNotifications(Context context) {
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs.getBoolean("pressHome", false)) CombinedNotifier.showPressHome(context, notificationManager);
		if (prefs.getBoolean("longPressHome", false)) CombinedNotifier.showLongPressHome(context, notificationManager);
		if (prefs.getBoolean("screenshot", false)) CombinedNotifier.showScreenshot(context, notificationManager);
		if (prefs.getBoolean("combinedNotification", false)) {
			boolean isIconTransparent = prefs.getBoolean("combinedIconTransparent", false);
			boolean isNotificationTop = prefs.getBoolean("combinedNotificationTop", false);
			boolean isDarkBackground = prefs.getBoolean("combinedBackground", false);
			CombinedNotifier.showCombinedNotification(context, notificationManager, isIconTransparent, isNotificationTop, isDarkBackground);
		}
		if (prefs.getBoolean("floating", false)) {
			context.startService(new Intent(context, FloatingService.class));
		}
	}

	/**
	 * The constant is on the left of each equals check, so a null action matches neither branch,
	 * and any other action is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			restoreNotifications(context);
		} else if ("wq.myhomebutton.LONGPRESSHOME".equals(action)) {
			toggleRecents();
		}
	}
}
