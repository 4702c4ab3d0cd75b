/*
 * onCreate puts both pickers into the activity's content view and then builds the tab bar. From
 * then on the tab listeners drive the screen: each one shows its picker when its tab is selected
 * and hides it when another tab is.
 */
package wq.myhomebutton;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import wq.myhomebutton.picker.SystemAppPickerFragment;
import wq.myhomebutton.picker.UserAppPickerFragment;

/**
 * Picks the apps of the combined notification: a user apps tab and a system apps tab, each
 * showing its picker. Both pickers are made once and kept, and a tab change only shows one and
 * hides the other, so they share one selection. The pickers show the selected count in the
 * action bar's custom view.
 */
public class ShowAllApps extends FragmentActivity {

	/**
	 * Ignores the framework transaction it is handed and commits its own on the support
	 * FragmentManager, which is where the pickers live.
	 */
	private class PickerTabListener implements ActionBar.TabListener {
		private final Fragment picker;

		PickerTabListener(Fragment picker) {
			this.picker = picker;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			getSupportFragmentManager().beginTransaction().show(picker).commit();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			getSupportFragmentManager().beginTransaction().hide(picker).commit();
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pickers kept from before a restart are reused; the user apps tab is shown first.
		FragmentManager fragments = getSupportFragmentManager();
		// After a recreate, the manager still holds both pickers and they are found again by tag;
		// only a first start makes and adds them.
		Fragment userPicker = fragments.findFragmentByTag("user");
		Fragment systemPicker = fragments.findFragmentByTag("system");
		// Both pickers are added in one transaction, so a missing user picker means the system one
		// is missing too, and both are made.
		if (userPicker == null) {
			userPicker = new UserAppPickerFragment();
			systemPicker = new SystemAppPickerFragment();
			fragments.beginTransaction().add(android.R.id.content, userPicker, "user")
					.add(android.R.id.content, systemPicker, "system").commit();
		}
		// Runs on every create, since a restored system picker may have been showing when the
		// activity went down. The user picker is shown by the first tab's selection.
		fragments.beginTransaction().hide(systemPicker).commit();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar_apps);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The first tab added becomes the selected one, which calls onTabSelected and shows the
		// user picker.
		actionBar.addTab(actionBar.newTab().setText(R.string.user_apps)
				.setTabListener(new PickerTabListener(userPicker)));
		actionBar.addTab(actionBar.newTab().setText(R.string.system_apps)
				.setTabListener(new PickerTabListener(systemPicker)));
	}
}
