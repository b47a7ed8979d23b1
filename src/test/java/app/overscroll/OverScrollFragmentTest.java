/*
 * Checks that applyOverScrollMode sets OVER_SCROLL_NEVER on API 30 and OVER_SCROLL_ALWAYS on API
 * 31. It does this by overwriting Build.VERSION.SDK_INT through reflection.
 */
package app.overscroll;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OverScrollFragmentTest {

    /**
     * Holds the runner's real SDK level from before the test changes it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // Puts the real level back, so later tests do not run with the faked one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void neverUpToApi30AlwaysFrom31() {
        View view = new View(RuntimeEnvironment.getApplication());
        OverScrollFragment fragment = new OverScrollFragment();

        // The same view is used for both calls, so the second assertion shows that the mode is set
        // again rather than kept from the first call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        fragment.applyOverScrollMode(view);
        assertEquals(View.OVER_SCROLL_NEVER, view.getOverScrollMode());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S);
        fragment.applyOverScrollMode(view);
        assertEquals(View.OVER_SCROLL_ALWAYS, view.getOverScrollMode());
    }
}
