/*
 * Checks that FloatingSetting's rows store their values and reshape both running overlays; the
 * screen and both services are started before each test. buttonPanels and icons read the overlays'
 * button panels through TestSupport.overlays, and find walks a dialog's view tree to reach the
 * colour picker's controls. The reorder test goes on to ReorderActivity and checks the packed
 * order it stores.
 */
package wq.myhomebutton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private FloatingSetting screen;

    @Before
    public void startScreenAndBothOverlays() {
        screen = Robolectric.setupActivity(FloatingSetting.class);
        Robolectric.buildService(FloatingService.class).create();
        Robolectric.setupService(FloatingNotRootService.class);
    }

    /** The expanded buttons of the root overlay (0) and the accessibility overlay (1). */
    private List<ViewGroup> buttonPanels() {
        List<ViewGroup> panels = new ArrayList<>();
        for (ViewGroup overlay : TestSupport.overlays()) panels.add((ViewGroup) overlay.getChildAt(1));
        return panels;
    }

    /**
     * Depth first with the parent before its children, so index 0 is the first matching view in
     * layout order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void sizeSliderStoresAndResizesBothOverlays() {
        // The row view is made with getView against the screen's list, since preference rows exist
        // only once asked for. Its bar has android.R.id.progress, the id SeekBarPreference gives
        // it.
        View row = screen.findPreference("size").getView(null, screen.getListView());
        ((SeekBar) row.findViewById(android.R.id.progress)).setProgress(20);
        TestSupport.idle();
        assertEquals(20, prefs.getInt("size", 0));
        // The expected width is 1.5 times 48 dp rounded to pixels; at density 1.0 that is 72.
        int expected = (int) (Math.round(48 * app.getResources().getDisplayMetrics().density) * 1.5f);
        for (ViewGroup panel : buttonPanels()) {
            for (int i = 0; i < panel.getChildCount(); i++) {
                assertEquals(expected, panel.getChildAt(i).getLayoutParams().width);
            }
        }
    }

    @Test
    public void pickedColourIsStoredAndTintsBothOverlays() {
        TestSupport.clickPreference(screen, "color");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = dialog.getWindow().getDecorView();
        // Index 0 exists only with the hex field enabled. Typing ff0000 sets the red, green and
        // blue bars to 255, 0 and 0.
        find(content, EditText.class, new ArrayList<EditText>()).get(0).setText("ff0000");
        // The first bar is the alpha bar only because the alpha slider is enabled for this row;
        // otherwise it would be red.
        find(content, SeekBar.class, new ArrayList<SeekBar>()).get(0).setProgress(0x80);
        // OK builds Color.argb(0x80, 255, 0, 0), which is 0x80ff0000.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0x80ff0000, prefs.getInt("color", 0));
        for (ViewGroup panel : buttonPanels()) {
            for (int i = 0; i < panel.getChildCount(); i++) {
                ImageView button = (ImageView) panel.getChildAt(i);
                assertEquals(0x80, button.getImageAlpha());
                // The alpha goes to the image alpha, while the filter colour is expected to be
                // fully opaque.
                assertEquals(0xffff0000, ((PorterDuffColorFilter) button.getColorFilter()).getColor());
            }
        }
    }

    @Test
    public void orientationBoxTurnsTheButtonsIntoARow() {
        // Each click flips the box, so the panels become a row and then a column again.
        TestSupport.clickPreference(screen, "orientation");
        for (ViewGroup panel : buttonPanels()) assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) panel).getOrientation());
        TestSupport.clickPreference(screen, "orientation");
        for (ViewGroup panel : buttonPanels()) assertEquals(LinearLayout.VERTICAL, ((LinearLayout) panel).getOrientation());
    }

    @Test
    public void notRootBoxFollowsTheAccessibilityService() {
        // With the service not enabled, a click is expected to leave the box unchecked and show
        // the open hint, whose OK opens the accessibility settings.
        CheckBoxPreference notRoot = (CheckBoxPreference) screen.findPreference("floating_not_root");
        TestSupport.clickPreference(screen, "floating_not_root");
        assertFalse(notRoot.isChecked());
        assertEquals(app.getString(R.string.accessibility_open_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The app's service is placed second in the colon-separated list, after another entry.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:wq.myhomebutton/.FloatingNotRootService");
        notRoot.setChecked(true);
        // With the service enabled, the box is expected to stay checked and the close hint to be
        // shown.
        TestSupport.clickPreference(screen, "floating_not_root");
        assertTrue(notRoot.isChecked());
        assertEquals(app.getString(R.string.accessibility_close_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Resource ids that each button's drawable was made from, read through the Robolectric
     * drawable shadow.
     */
    private static int[] icons(ViewGroup panel) {
        int[] ids = new int[panel.getChildCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = shadowOf(((ImageView) panel.getChildAt(i)).getDrawable()).getCreatedFromResId();
        return ids;
    }

    @Test
    public void reorderMovesRemovesAndRestoresTheRootButtons() {
        TestSupport.clickPreference(screen, "reorder");
        // Item 0 is expected to open ReorderActivity with isRoot true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("isRoot", false));
        ReorderActivity reorder = Robolectric.buildActivity(ReorderActivity.class, open).setup().get();
        DragSortListView order = reorder.findViewById(R.id.rootListView);
        ListView removed = reorder.findViewById(R.id.removed);

        // default order: home, recents, menu, lock, back; home dropped below menu, then recents removed
        order.moveItem(0, 2);
        // a tap on the first row's click_remove view, through the list's drag-sort controller
        View remove = order.getChildAt(order.getHeaderViewsCount() - order.getFirstVisiblePosition())
                .findViewById(R.id.click_remove);
        // The tap is aimed 5 pixels inside the remove view in screen coordinates. It is then
        // shifted by the list's screen position into the list's own coordinates, since it is
        // dispatched to the list.
        int[] at = new int[2];
        int[] list = new int[2];
        remove.getLocationOnScreen(at);
        order.getLocationOnScreen(list);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent tap = MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0);
            tap.offsetLocation(-list[0], -list[1]);
            order.dispatchTouchEvent(tap);
        }
        TestSupport.idle();
        // Four rows are expected to remain in the order and one in the removed list, header rows
        // not counted.
        assertEquals(4, order.getInputAdapter().getCount());
        assertEquals(1, removed.getAdapter().getCount() - removed.getHeaderViewsCount());
        // Clicking the removed row's click_remove is expected to put recents back at the end of
        // the order.
        removed.getAdapter().getView(1, null, removed).findViewById(R.id.click_remove).performClick();
        // Menu items are identified here by drawable resource ids.
        shadowOf(reorder).clickMenuItem(R.drawable.ic_menu_done);
        TestSupport.idle();
        // menu 3, home 1, lock 5, back 6, recents 2; the rebuilt root overlay is now the later window
        assertEquals(3 | 1 << 3 | 5 << 6 | 6 << 9 | 2 << 12, prefs.getInt("rootOrder", 0));
        assertArrayEquals(new int[] {R.drawable.ic_menu_launcher, R.drawable.ic_home_launcher, R.drawable.ic_lock_launcher,
                R.drawable.ic_back_launcher, R.drawable.ic_longhome_launcher}, icons(buttonPanels().get(1)));

        // A fresh ReorderActivity from the same intent. Restore is expected to store 0, show all
        // five buttons and leave only header rows in the removed list.
        reorder = Robolectric.buildActivity(ReorderActivity.class, open).setup().get();
        shadowOf(reorder).clickMenuItem(R.drawable.ic_restore_white_24dp);
        assertEquals(0, prefs.getInt("rootOrder", -1));
        assertEquals(5, ((DragSortListView) reorder.findViewById(R.id.rootListView)).getInputAdapter().getCount());
        ListView removedNow = reorder.findViewById(R.id.removed);
        assertEquals(removedNow.getHeaderViewsCount(), removedNow.getAdapter().getCount());
    }
}
