/*
 * Settings screen for the floating button: it loads the preference XML, wires listeners, and turns
 * each change into either a start or stop of FloatingService or a local broadcast carrying the new
 * value. Color, orientation and size changes all go out through one LocalBroadcastManager created
 * in onCreate. The non-root checkbox is kept equal to the system accessibility state rather than
 * set freely. onResume re-reads the service flag and the stored orientation so the boxes match the
 * current state. On API levels above 8 an ad banner is loaded, paused, resumed and destroyed with
 * the activity.
 */
package wq.myhomebutton;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import wq.myhomebutton.colorpicker.ColorPickerPreference;

public class FloatingSetting extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * The preference fields are compared by identity in the shared change and click callbacks to
     * tell which preference fired.
     */
    private CheckBoxPreference floatingPreference;
    private CheckBoxPreference notRootPreference;
    private CheckBoxPreference orientationPreference;
    private SeekBarPreference sizePreference;
    private LocalBroadcastManager broadcastManager;

    private SharedPreferences prefs;
    private AdView adView;

    /**
     * commit writes synchronously before the broadcast goes out, so a receiver that reads "color"
     * from the shared preferences on that broadcast sees the new value, not the old one.
     */
    private void saveColor(int color) {
        prefs.edit().putInt("color", color).commit();
        broadcastManager.sendBroadcast(new Intent("wq.myhomebutton.colorchanged"));
    }

    /**
     * Reports whether FloatingNotRootService is listed among the enabled accessibility services. A
     * missing ACCESSIBILITY_ENABLED setting leaves the flag at 0 and a null service list is
     * skipped, so both cases give false.
     */
    private boolean isAccessibilityEnabled() {
        int accessibilityEnabled = 0;
        boolean isEnabled = false;

        try {
            accessibilityEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // The enabled-services setting is one colon-separated string; each entry is compared with
        // both the full and the short flattened component name, so either form counts as a match.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                ComponentName cn = new ComponentName(this.getPackageName(),
                        FloatingNotRootService.class.getCanonicalName());
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equals(cn.flattenToString()) || accessibilityService.equals(cn.flattenToShortString())) {
                        isEnabled = true;
                        break;
                    }
                }
            }
        }

        return isEnabled;
    }

    @Override
    @TargetApi(11)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 11) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The preference XML must be inflated before any findPreference call below; activity_main
        // supplies the adView looked up at the end of this method.
        addPreferencesFromResource(R.xml.floating_setting);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        floatingPreference = (CheckBoxPreference) findPreference("floating");
        floatingPreference.setOnPreferenceChangeListener(this);
        notRootPreference = (CheckBoxPreference) findPreference("floating_not_root");
        // Below API 16 the non-root option is taken off the screen and never gets a click
        // listener.
        if (Build.VERSION.SDK_INT < 16) {
            getPreferenceScreen().removePreference(notRootPreference);
        } else {
            notRootPreference.setOnPreferenceClickListener(this);
        }
        orientationPreference = (CheckBoxPreference) findPreference("orientation");
        orientationPreference.setOnPreferenceChangeListener(this);
        sizePreference = (SeekBarPreference) findPreference("size");
        // The bar runs from 0 to 20 with 10 as the default, and onPreferenceChange maps 10 to a
        // scale of 1.0.
        sizePreference.setMax(20);
        sizePreference.setProgress(prefs.getInt("size", 10));
        sizePreference.setOnPreferenceChangeListener(this);
        ColorPickerPreference colorPreference = (ColorPickerPreference) findPreference("color");
        colorPreference.setAlphaSliderEnabled(true);
        colorPreference.setHexValueEnabled(true);
        // The color is handled apart from the shared listener: the new value arrives as an Integer
        // and goes to saveColor, which stores it and broadcasts.
        colorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                saveColor((Integer) newValue);
                return true;
            }
        });
        Preference reorderPreference = findPreference("reorder");
        reorderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Item 0 of reorder_title opens the reorder screen for the root set and any other
                // item opens it for the non-root set, passed as the "isRoot" extra that
                // ReorderActivity reads.
                new AlertDialog.Builder(FloatingSetting.this).setItems(R.array.reorder_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(FloatingSetting.this, ReorderActivity.class);
                        if (which == 0) {
                            intent.putExtra("isRoot", true);
                        } else {
                            intent.putExtra("isRoot", false);
                        }
                        startActivity(intent);
                    }
                }).show();
                return true;
            }
        });

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The same API 8 cutoff guards every adView call in the lifecycle methods, because adView
        // stays null below it.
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

    /**
     * Up returns to MainSetting with CLEAR_TOP and SINGLE_TOP, which reuses an existing
     * MainSetting in the task and drops the activities above it instead of stacking a new copy.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainSetting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        if (Build.VERSION.SDK_INT > 8) adView.pause();
        super.onPause();
    }

    /**
     * Returning true lets each change be stored. The floating box starts or stops FloatingService
     * directly, while orientation and size are only broadcast. Size is linear around 10: progress
     * 0 gives (0-10)*0.05+1 = 0.5, progress 10 gives 1.0 and progress 20 gives 1.5.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == floatingPreference) {
            if ((Boolean) newValue) {
                Intent intent = new Intent(getApplicationContext(), FloatingService.class);
                startService(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), FloatingService.class);
                stopService(intent);
            }
        } else if (preference == orientationPreference) {
            broadcastManager.sendBroadcast(
                    new Intent("wq.myhomebutton.orientation_changed")
                            .putExtra("orientation", (Boolean) newValue));
        } else if (preference == sizePreference) {
            int progress = (Integer) newValue;
            broadcastManager.sendBroadcast(
                    new Intent("wq.myhomebutton.size_changed")
                            .putExtra("size", (progress - 10) * 0.05f + 1.0f));
        }
        return true;
    }

    /**
     * Each branch puts the box back to the accessibility state it found: checked while the service
     * is off shows the open hint and unchecks it, and unchecked while the service is on shows the
     * close hint and checks it. Either way, OK leads to the system accessibility settings.
     * Returning false leaves any further click handling to the framework.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == notRootPreference) {
            if (notRootPreference.isChecked() && !isAccessibilityEnabled()) {
                new AlertDialog.Builder(this).setMessage(R.string.accessibility_open_hint).
                        setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
                notRootPreference.setChecked(false);
            } else if (!notRootPreference.isChecked() && isAccessibilityEnabled()) {
                new AlertDialog.Builder(this).setMessage(R.string.accessibility_close_hint).
                        setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
                notRootPreference.setChecked(true);
            }
        }
        return false;
    }

    /**
     * Re-reads the static FloatingService.isRunning flag and the stored orientation each time the
     * screen comes back, rather than keeping the checkbox state set in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();

        floatingPreference.setChecked(FloatingService.isRunning);
        orientationPreference.setChecked(prefs.getBoolean("orientation", false));
        
        if (Build.VERSION.SDK_INT > 8) adView.resume();
    }
}
