package wq.myhomebutton.picker;

/**
 * Lists apps without FLAG_SYSTEM.
 */
public class UserAppPickerFragment extends AppPickerFragment {

	@Override
	public boolean isSystemApp() {
		return false;
	} 
	
}
