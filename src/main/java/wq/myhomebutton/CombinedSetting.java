/*
 * Manages four checkbox settings for a combined notification. Turning the notification on posts it
 * through CombinedNotifier with the stored transparency, top and background choices, and changing
 * any of the other three posts it again with the new value. The transparency and background boxes
 * also change their own icons to preview the choice. Two more entries open another app's store
 * listing or the ShowAllApps screen, and an ad banner follows the activity lifecycle above API 8.
 */
package wq.myhomebutton;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The annotation only silences lint. getActionBar() below sits behind a version check.
 */
@TargetApi(11)
public class CombinedSetting extends PreferenceActivity implements OnPreferenceChangeListener
{

    private CheckBoxPreference combinedNotificationPref;
    private CheckBoxPreference iconTransparentPref;
    private CheckBoxPreference notificationTopPref;
    private CheckBoxPreference backgroundPref;

    /**
     * Uses a transparent color resource as the icon when isTransparent holds, and the status icon
     * otherwise, so the entry previews the choice.
     */
    void setIconTransparent(Preference iconPref, boolean isTransparent)
    {
        if (isTransparent)
        {
            iconPref.setIcon(getResources().getDrawable(android.R.color.transparent));
        }
        else
        {
            iconPref.setIcon(getResources().getDrawable(R.drawable.ic_home_status));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > 10)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        addPreferencesFromResource(R.xml.combination_setting);
        setContentView(R.layout.activity_main);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        combinedNotificationPref = (CheckBoxPreference) findPreference("combinedNotification");
        combinedNotificationPref.setOnPreferenceChangeListener(this);

        iconTransparentPref = (CheckBoxPreference) findPreference("combinedIconTransparent");
        // The icon is set from the stored value at start, because the change listener only runs on
        // later clicks.
        setIconTransparent(iconTransparentPref, sharedPrefs.getBoolean("combinedIconTransparent", false));
        iconTransparentPref.setOnPreferenceChangeListener(this);

        notificationTopPref = (CheckBoxPreference) findPreference("combinedNotificationTop");
        notificationTopPref.setOnPreferenceChangeListener(this);

        backgroundPref = (CheckBoxPreference) findPreference("combinedBackground");
        backgroundPref.setOnPreferenceChangeListener(this);

        // Only the enabled state gets a black icon here; when disabled, the entry keeps whatever
        // icon the XML gives it, if any.
        if (sharedPrefs.getBoolean("combinedBackground", false))
        {
            backgroundPref.setIcon(ContextCompat.getDrawable(this, R.color.combined_background_black));
        }

        Preference lock = findPreference("lock");
        lock.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                String url = "market://details?id=wq.mylockscreen";
                Intent lockAppIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Falls back to the web listing when no installed app resolves the market link.
                if (getPackageManager().resolveActivity(lockAppIntent, 0) != null)
                {
                    startActivity(lockAppIntent);
                }
                else
                {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=wq.mylockscreen"));
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(webIntent);
                }
                return true;
            }
        });

        Preference yourApps = findPreference("yourApps");
        yourApps.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent appsIntent = new Intent(CombinedSetting.this, ShowAllApps.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appsIntent);

                return true;
            }
        });

        // adView is assigned only under this test, and onPause, onResume and onDestroy repeat the
        // test before touching it.
        if (Build.VERSION.SDK_INT > 8)
        {
            adView = (AdView) this.findViewById(R.id.adView);
            AdRequest.Builder builder = new AdRequest.Builder();
            adView.loadAd(builder.build());
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (Build.VERSION.SDK_INT > 8)
        {
            adView.destroy();
        }
    }

    private AdView adView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                Intent intent = new Intent(CombinedSetting.this, MainSetting.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainSetting rather than
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        if (Build.VERSION.SDK_INT > 8)
        {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This listener runs before the new value is saved, so the changed setting is read from
        // newValue and only the other settings come from SharedPreferences.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (preference == combinedNotificationPref)
        {
            if ((Boolean) newValue)
            {
                // These false defaults match the ones onCreate uses for settings that were never
                // saved.
                CombinedNotifier.showCombinedNotification(CombinedSetting.this, notificationManager, sharedPrefs.getBoolean("combinedIconTransparent", false),
                        sharedPrefs.getBoolean("combinedNotificationTop", false), sharedPrefs.getBoolean("combinedBackground", false));
                Toast.makeText(this, R.string.enable_combined_toast, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // R.layout.combined_notification serves as the notification id for this cancel.
                notificationManager.cancel(R.layout.combined_notification);
            }
        }
        else if (preference == iconTransparentPref)
        {
            setIconTransparent(preference, (Boolean) newValue);
            // Only the icon choice changes here, so the notification is posted again without being
            // cancelled first.
            CombinedNotifier.showCombinedNotification(CombinedSetting.this, notificationManager, (Boolean) newValue,
                    sharedPrefs.getBoolean("combinedNotificationTop", false), sharedPrefs.getBoolean("combinedBackground", false));
        }
        else if (preference == notificationTopPref)
        {
            // The notification is cancelled, then posted again with the new top setting.
            notificationManager.cancel(R.layout.combined_notification);
            CombinedNotifier.showCombinedNotification(CombinedSetting.this, notificationManager, sharedPrefs.getBoolean("combinedIconTransparent", false), (Boolean) newValue,
                    sharedPrefs.getBoolean("combinedBackground", false));
        }
        else if (preference == backgroundPref)
        {
            notificationManager.cancel(R.layout.combined_notification);
            CombinedNotifier.showCombinedNotification(CombinedSetting.this, notificationManager, sharedPrefs.getBoolean("combinedIconTransparent", false),
                    sharedPrefs.getBoolean("combinedNotificationTop", false), (Boolean) newValue);
            // The icon is a black color when the background is on and transparent when it is off,
            // matching the setup in onCreate.
            preference.setIcon(ContextCompat.getDrawable(this, (Boolean) newValue ? R.color.combined_background_black : android.R.color.transparent));
        }

        // Returning true for every preference accepts the change, so the checkbox updates and the
        // value is saved.
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (Build.VERSION.SDK_INT > 8)
        {
            adView.resume();
        }
    }
}
