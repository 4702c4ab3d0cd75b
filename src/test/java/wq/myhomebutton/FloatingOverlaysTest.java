/*
 * Drives the floating overlays under Robolectric: the root one from FloatingService and the
 * accessibility one from FloatingNotRootService. Each overlay is a container whose child 0 is the
 * launcher and child 1 the panel of buttons, and tests reach them through TestSupport.overlays.
 * Root key presses are checked through lines awaited by TestSupport.awaitDeviceKey. Accessibility
 * presses are checked through the service shadow's recorded global actions and the application's
 * broadcasts and started activities.
 */
package wq.myhomebutton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import wq.myhomebutton.input.ShellKeyInjector;

@RunWith(RobolectricTestRunner.class)
public class FloatingOverlaysTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void clearDeviceRecord() {
        // The device record is deleted before each test, so lines left by another test cannot
        // satisfy this one's waits.
        TestSupport.deviceLog().delete();
    }

    /**
     * The last overlay in the list is the most recently added window.
     */
    static ViewGroup overlay() {
        List<ViewGroup> overlays = TestSupport.overlays();
        return overlays.get(overlays.size() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        // Both times are 0 and no meta state is set.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void rootOverlaySendsEachKeyThroughTheRootShell() throws Exception {
        FloatingSetting screen = Robolectric.setupActivity(FloatingSetting.class);
        // Ticking the floating row is expected to start FloatingService. The test builds the
        // service from that very intent and runs create and one start command.
        TestSupport.clickPreference(screen, "floating");
        ServiceController<FloatingService> controller =
                Robolectric.buildService(FloatingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ViewGroup container = overlay();
        View launcher = container.getChildAt(0);
        ViewGroup buttons = (ViewGroup) container.getChildAt(1);
        // The panel starts collapsed.
        assertEquals(View.GONE, buttons.getVisibility());

        // A down and an up at the same point make a tap, which is expected to open the panel. A
        // touch outside closes it and leaves the launcher showing.
        touch(launcher, MotionEvent.ACTION_DOWN, 5, 5);
        touch(launcher, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        touch(container, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertEquals(View.GONE, buttons.getVisibility());
        assertEquals(View.VISIBLE, launcher.getVisibility());

        // Home, Recents, Menu, Power and Back, in the default order
        for (int i = 0; i < buttons.getChildCount(); i++) buttons.getChildAt(i).performClick();
        // Each click is expected to produce its own input keyevent line, in panel order.
        for (int key : new int[] {3, 187, 82, 26, 4}) TestSupport.awaitDeviceKey("input keyevent " + key);

        // a drag dropped on the left half snaps to the left edge
        touch(launcher, MotionEvent.ACTION_DOWN, 5, 5);
        // Moves to x 100, 70 and 40 at y 200, then lifts at x 10; the window's x is expected to be
        // 0 afterwards.
        for (int i = 0; i < 3; i++) touch(launcher, MotionEvent.ACTION_MOVE, 100 - 30 * i, 200);
        touch(launcher, MotionEvent.ACTION_UP, 10, 200);
        assertEquals(0, ((WindowManager.LayoutParams) container.getLayoutParams()).x);

        // A long click on the fifth button is expected to stop the service. After destroy, the
        // stored side, floating flag and size are checked.
        buttons.getChildAt(4).performLongClick();
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(FloatingService.isRunning);
        assertTrue(prefs.getBoolean("isLeft", false));
        assertFalse(prefs.getBoolean("floating", true));
        assertEquals(10, prefs.getInt("size", 0));
        TestSupport.clickPreference(screen, "floating");
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shellKeyInjectorFeedsTheInputProgramStartedOnce() throws Exception {
        ShellKeyInjector injector = new ShellKeyInjector(app);
        // Each send is expected to return 0, and getShell to return the same object twice, so one
        // shell serves all sends.
        assertEquals(0, injector.sendKeycode(3));
        assertEquals(0, injector.sendKeyDown(26, 1));
        assertEquals(0, injector.sendKeyUp(26));
        assertSame(injector.getShell(), injector.getShell());
        // Each send is expected to appear as its own app_process line.
        for (String line : Arrays.asList("keycode 3", "down 26 1", "up 26")) TestSupport.awaitDeviceKey("app_process " + line);
    }

    @Test
    public void accessibilityOverlayPerformsGlobalActions() {
        FloatingNotRootService service = Robolectric.setupService(FloatingNotRootService.class);
        ViewGroup container = overlay();
        ViewGroup buttons = (ViewGroup) container.getChildAt(1);
        // Button 3 is skipped here because it hides the overlay and starts the capture; the steps
        // below test it.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (i != 3) buttons.getChildAt(i).performClick();
        }
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        // One of the clicked buttons is expected to send the lock broadcast instead of a global
        // action.
        assertEquals("wq.mylockscreen.lockscreen", shadowOf(app).getBroadcastIntents().get(0).getAction());

        buttons.getChildAt(3).performClick();
        // The overlay is hidden while the capture runs. The local finish broadcast, delivered once
        // the looper idles, is expected to show it again.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(FloatingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("wq.myhomebutton.screenshot_finish"));
        TestSupport.idle();
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void aRefusedCaptureIsToastedAndShowsTheOverlayAgain() {
        Robolectric.setupService(FloatingNotRootService.class);
        ViewGroup container = overlay();
        ((ViewGroup) container.getChildAt(1)).getChildAt(3).performClick();
        // Builds FloatingActivity from the intent the capture button started, then refuses its
        // request for a result.
        Activity activity = Robolectric.buildActivity(FloatingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result is expected to raise the rejection toast and finish the activity, and
        // after idling the overlay is expected to show again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.reject_screenshot), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        TestSupport.idle();
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void launchersKeepTheStoredAlphaWhichIsNotFadedWhenFainter() {
        prefs.edit().putInt("color", 0x40ff0000).commit();
        Robolectric.buildService(FloatingService.class).create();
        Robolectric.setupService(FloatingNotRootService.class);
        // Six seconds of main looper time are run, so any delayed change to the launcher has
        // already happened. The alpha must still be 0x40, and still be 0x40 after a touch.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        for (ViewGroup overlay : TestSupport.overlays()) {
            ImageView launcher = (ImageView) overlay.getChildAt(0);
            assertEquals(0x40, launcher.getImageAlpha());
            touch(launcher, MotionEvent.ACTION_DOWN, 5, 5);
            assertEquals(0x40, launcher.getImageAlpha());
        }
    }

    @Test
    public void aSingleButtonOverlayTakesAnOrientationChange() {
        // Order value 1 is stored for both overlays. After the orientation row is ticked, each
        // overlay window is expected to hold a single child.
        prefs.edit().putInt("rootOrder", 1).putInt("notRootOrder", 1).commit();
        Robolectric.buildService(FloatingService.class).create();
        Robolectric.setupService(FloatingNotRootService.class);
        TestSupport.clickPreference(Robolectric.setupActivity(FloatingSetting.class), "orientation");
        assertTrue(prefs.getBoolean("orientation", false));
        for (ViewGroup overlay : TestSupport.overlays()) assertEquals(1, overlay.getChildCount());
    }
}
