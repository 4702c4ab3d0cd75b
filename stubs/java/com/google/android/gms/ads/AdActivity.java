package com.google.android.gms.ads;

import android.app.Activity;

/**
 * Stand-in for the ad service's full-screen activity, declared in the manifest so that
 * MainSetting can look up and re-enable its component. It shows nothing.
 */
public class AdActivity extends Activity {
}
