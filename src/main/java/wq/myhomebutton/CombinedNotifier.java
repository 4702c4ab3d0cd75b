/*
 * Posts the app's ongoing notifications: three single-action ones through post, and a combined one
 * built from RemoteViews with fixed buttons plus a launcher button per saved app. homeIntent and
 * recentsIntent are shared, so a Home or Recents tap fires the same kind of intent from any
 * notification. Each notification is posted under a resource id, so posting again with that id
 * replaces the shown one instead of adding another. toBitmap turns app icons into bitmaps because
 * the app buttons take their images through setImageViewBitmap.
 */
package wq.myhomebutton;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.TreeSet;

import wq.myhomebutton.shortcut.DropDownStatusBar;

/**
 * Posts the ongoing notifications. Each one's id is the resource id its callers cancel it by.
 */
public class CombinedNotifier {

	/**
	 * Cap on app buttons; the counting in showCombinedNotification lets exactly this many through.
	 */
	private static final int MAX_APPS = 9;

	/**
	 * Shared by the Home notification and the combined notification's Home button.
	 */
	private static Intent homeIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * A broadcast with request code 0 and no flags, so repeated calls match one and the same
	 * PendingIntent.
	 */
	private static PendingIntent recentsIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent("wq.myhomebutton.LONGPRESSHOME"), 0);
	}

	/**
	 * Builds the notification through the old constructor and setLatestEventInfo, with the title
	 * from a string resource and the app name as text; the id becomes the notify id, so there is
	 * one notification per id.
	 */
	@SuppressWarnings("deprecation")
	private static void post(Context context, NotificationManager nm, int id, int icon, int title,
			PendingIntent tapIntent) {
		// The null ticker means no text scrolls through the status bar when it is posted.
		Notification notification = new Notification(icon, null, System.currentTimeMillis());
		// Ongoing and no-clear keep it from being dismissed by a swipe or by clear all, so it
		// stays until it is cancelled by id.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(context, context.getString(title),
				context.getString(R.string.app_name), tapIntent);
		nm.notify(id, notification);
	}

	public static void showPressHome(Context context, NotificationManager nm) {
		post(context, nm, R.drawable.ic_home_launcher, R.drawable.ic_home_status, R.string.toHome,
				PendingIntent.getActivity(context, 0, homeIntent(), 0));
	}

	public static void showLongPressHome(Context context, NotificationManager nm) {
		// The launcher drawable serves both as the notification id and as the status bar icon.
		post(context, nm, R.drawable.ic_longhome_launcher, R.drawable.ic_longhome_launcher,
				R.string.longPressHome, recentsIntent(context));
	}

	public static void showScreenshot(Context context, NotificationManager nm) {
		Intent intent = new Intent(context, FloatingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		post(context, nm, R.drawable.ic_screenshot, R.drawable.ic_screenshot_status,
				R.string.take_screenshot, PendingIntent.getActivity(context, 0, intent, 0));
	}

	/**
	 * One notification holding the Home, Recents, status bar and lock buttons, then a button for
	 * each app saved under "yourApps" that can still be launched, at most 9.
	 */
	public static void showCombinedNotification(Context context, NotificationManager nm,
			boolean iconTransparent, boolean top, boolean background) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.combined_notification);
		views.setOnClickPendingIntent(R.id.combined_home,
				PendingIntent.getActivity(context, 0, homeIntent(), 0));
		views.setOnClickPendingIntent(R.id.combined_recents, recentsIntent(context));
		views.setOnClickPendingIntent(R.id.combined_status_bar, PendingIntent.getActivity(context, 0,
				new Intent(context, DropDownStatusBar.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
		views.setOnClickPendingIntent(R.id.combined_lock,
				PendingIntent.getBroadcast(context, 0, new Intent("wq.mylockscreen.lockscreen"), 0));
		// Without the flag, the layout's own background is kept.
		if (background) {
			views.setInt(R.id.combined_root, "setBackgroundResource", R.color.combined_background_black);
		}

		PackageManager pm = context.getPackageManager();
		int count = 0;
		// The TreeSet sorts the package names, so buttons keep one alphabetical order on every
		// rebuild. With nothing saved, the empty default adds no buttons.
		for (String packageName : new TreeSet<String>(PreferenceManager.getDefaultSharedPreferences(context)
				.getStringSet("yourApps", new HashSet<String>()))) {
			Intent launch = pm.getLaunchIntentForPackage(packageName);
			// A package without a launch intent, such as one no longer installed, is skipped
			// before counting, so it takes no slot.
			if (launch == null) continue;
			// count is compared before it is raised. The first nine apps pass with count 0 to 8
			// and leave it at 1 to 9. The tenth launchable app meets count 9 and ends the loop.
			if (count++ == MAX_APPS) break;
			RemoteViews app = new RemoteViews(context.getPackageName(), R.layout.combined_app);
			app.setImageViewBitmap(R.id.combined_app, toBitmap(launch.resolveActivityInfo(pm, 0).loadIcon(pm)));
			// count, now 1 to 9, is the request code, so each app's PendingIntent is kept apart
			// from the others and from the request code 0 ones above.
			app.setOnClickPendingIntent(R.id.combined_app, PendingIntent.getActivity(context, count,
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
			views.addView(R.id.combined_apps, app);
		}

		// With iconTransparent, the small icon is a transparent colour resource, which hides the
		// status bar icon while the notification stays.
		Notification notification = new Notification(
				iconTransparent ? android.R.color.transparent : R.drawable.ic_home_status, null,
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notification.contentView = views;
		// The top option raises the notification to the highest priority, above the others.
		notification.priority = top ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
		// Posted under the layout's id, which is also the id to cancel it by.
		nm.notify(R.layout.combined_notification, notification);
	}

	/**
	 * Draws the drawable onto a new ARGB_8888 bitmap at its intrinsic size.
	 */
	private static Bitmap toBitmap(Drawable icon) {
		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
		// so such an icon becomes a 1 by 1 bitmap.
		int width = Math.max(icon.getIntrinsicWidth(), 1);
		int height = Math.max(icon.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, width, height);
		icon.draw(canvas);
		return bitmap;
	}
}
