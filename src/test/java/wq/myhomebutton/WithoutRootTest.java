/*
 * Each of ShellKeyInjector's key sends, a keycode, a key down and a key up, must return 1 when su
 * can't be run, so a failed send is reported through the return value.
 */
package wq.myhomebutton;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wq.myhomebutton.input.ShellKeyInjector;

/** Runs with nothing on PATH, as on a device without su (see the pom). */
@RunWith(RobolectricTestRunner.class)
public class WithoutRootTest {

    @Test
    public void keySendsFailWithoutSu() {
        ShellKeyInjector injector = new ShellKeyInjector(RuntimeEnvironment.getApplication());
        assertEquals(1, injector.sendKeycode(3));
        assertEquals(1, injector.sendKeyDown(26, 1));
        assertEquals(1, injector.sendKeyUp(26));
    }
}
