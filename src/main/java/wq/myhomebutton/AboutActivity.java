/*
 * Builds an about screen from a preference XML. The version entry shows the package's version name
 * and opens a dialog on tap, the author and share entries launch send intents, and the page entry
 * opens the app's store listing, falling back to the web page when nothing handles the market
 * link. An ad banner is loaded on API levels above 8 and is paused, resumed and destroyed with the
 * activity, and the up button returns to MainSetting.
 */
package wq.myhomebutton;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

@SuppressLint("NewApi")
public class AboutActivity extends PreferenceActivity
{

    /**
     * Returns null when the package lookup fails, and the version summary is then left empty.
     */
    private String getVersionName()
    {
        String version = null;
        try
        {
            PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = i.versionName;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {}
        return version;
    }

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getActionBar exists only from API 11, so the up arrow is enabled only there.
        if (Build.VERSION.SDK_INT > 10)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.about);
        addPreferencesFromResource(R.xml.about_preference);

        // Replaces the default PreferenceActivity layout; the adView looked up below comes from
        // this layout.
        setContentView(R.layout.activity_main);

        Preference version = findPreference("version");
        version.setSummary(getVersionName());
        version.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                new AlertDialog.Builder(AboutActivity.this).setTitle(getString(R.string.prompt)).setMessage(getString(R.string.prompt_msg)).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
                // Returning false leaves the click unconsumed, so the default preference handling
                // still runs after the dialog is shown.
                return false;
            }
        });

        Preference author = findPreference("author");
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "developer@mail.example" });
        emailIntent.setType("message/rfc822");
        // No click listener is set on this entry, so the default preference click starts this
        // chooser and the user picks a mail app.
        author.setIntent(Intent.createChooser(emailIntent, getString(R.string.author_title)));

        Preference page = findPreference("page");
        page.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                String url = "market://details?id=wq.myhomebutton";
                Intent pageIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // resolveActivity returns null when no installed app handles the market link, and
                // the web address is used instead.
                if (getPackageManager().resolveActivity(pageIntent, 0) != null)
                {
                    startActivity(pageIntent);
                }
                else
                {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=wq.myhomebutton"));
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(webIntent);
                }
                return true;
            }
        });

        Preference share = findPreference("share");
        share.setIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.share_information)));

        // adView is assigned only under this test, so onPause, onResume and onDestroy repeat the
        // same test; a looser test there would reach a null view.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                Intent intent = new Intent(this, MainSetting.class);
                // CLEAR_TOP together with SINGLE_TOP brings back an existing MainSetting and
                // finishes the activities above it, instead of stacking a new copy.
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
        // The ad is paused before the superclass call.
        if (Build.VERSION.SDK_INT > 8)
        {
            adView.pause();
        }
        super.onPause();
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
