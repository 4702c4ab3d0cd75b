/*
 * Main settings screen: its checkboxes for home, long-press home and screenshot shortcuts post or
 * cancel notifications through CombinedNotifier, and other entries link to the combined, floating
 * and about screens. On each start it compares the installed version code with the stored one and,
 * on a mismatch, clears the toggles and the combined flags. It also re-enables the ad activity
 * component when it is disabled. Above API 8 it drives the ad banner through the activity
 * lifecycle.
 */
package wq.myhomebutton;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainSetting extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	private CheckBoxPreference pressHomePreference;
	private CheckBoxPreference longPressPreference;
	private CheckBoxPreference screenshotPreference;
	private int versionCode;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.main_setting);
		setContentView(R.layout.activity_main);

		pressHomePreference = (CheckBoxPreference) findPreference("pressHome");
		longPressPreference = (CheckBoxPreference) findPreference("longPressHome");
		screenshotPreference = (CheckBoxPreference) findPreference("screenshot");

		// The screenshot option exists only from API 21; below that it is removed from its
		// category and gets no change listener.
		if (Build.VERSION.SDK_INT < 21) {
			PreferenceCategory mainCategory = (PreferenceCategory)findPreference("mainCategory");
			mainCategory.removePreference(screenshotPreference);
		} else {
			screenshotPreference.setOnPreferenceChangeListener(this);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		// A missing stored code reads as 0, so the first start and every update store the code and
		// reset the toggles below. versionCode stays 0 if the package lookup fails.
		if (versionCode != prefs.getInt("versionCode", 0)) {
			pressHomePreference.setChecked(false);
			longPressPreference.setChecked(false);
			if (screenshotPreference != null) screenshotPreference.setChecked(false);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("versionCode", versionCode);
			editor.putBoolean("combinedNotification", false);
			editor.putBoolean("combinedIconTransparent", false);
			editor.commit();
		}

		pressHomePreference.setOnPreferenceChangeListener(this);
		longPressPreference.setOnPreferenceChangeListener(this);
		Preference combinedPreference = findPreference("toCombination");
		// Below API 11 the combined entry stays visible but is disabled and has no target.
		if (Build.VERSION.SDK_INT < 11) {
			combinedPreference.setEnabled(false);
		} else {
			combinedPreference.setIntent(new Intent(this, CombinedSetting.class));
		}
		Preference aboutPreference = findPreference("about");
		aboutPreference.setIntent(new Intent(this, AboutActivity.class));
		Preference floatingPreference = findPreference("floating");
		floatingPreference.setIntent(new Intent(this, FloatingSetting.class));

		ComponentName cn = new ComponentName(this, AdActivity.class);
		PackageManager pm = this.getPackageManager();
		// The disabled component states have larger constants than ENABLED and DEFAULT has a
		// smaller one, so only an explicitly disabled ad activity is switched back on.
		// DONT_KILL_APP keeps this process running across the change.
		if (pm.getComponentEnabledSetting(cn) > PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			pm.setComponentEnabledSetting(cn, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}

		if (Build.VERSION.SDK_INT > 8) {
			adView = (AdView)findViewById(R.id.adView);
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			adView.loadAd(adRequestBuilder.build());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Build.VERSION.SDK_INT > 8) adView.destroy();
	}

	@Override
	public void onPause() {
		if (Build.VERSION.SDK_INT > 8) adView.pause();
		super.onPause();
	}
	
	/**
	 * Showing goes through CombinedNotifier, while hiding cancels with each shortcut's icon
	 * drawable id as the notification id. Returning true lets the checkbox store its new state.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (preference == pressHomePreference) {
			if ((Boolean) newValue) CombinedNotifier.showPressHome(this, nm);
			else nm.cancel(R.drawable.ic_home_launcher);
		} else if (preference == longPressPreference) {
			if ((Boolean) newValue) CombinedNotifier.showLongPressHome(this, nm);
			else nm.cancel(R.drawable.ic_longhome_launcher);
		} else if (preference == screenshotPreference) {
			if ((Boolean) newValue) CombinedNotifier.showScreenshot(this, nm);
			else nm.cancel(R.drawable.ic_screenshot);
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT > 8) adView.resume();
	}
}
