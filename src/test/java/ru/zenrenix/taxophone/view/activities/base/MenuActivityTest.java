/*
 * Tests for MenuActivity. They check that it keeps following the network only while it is resumed,
 * that setContentLayout puts the given layout inside a lockable DrawerLayout, and that the side
 * menu's first three items start the history, family and funds-filling screens. Screen's network
 * hooks only count calls and do not call super.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    public static class Screen extends MenuActivity {
        int lost;
        int available;

        @Override
        protected void onNetworkLost() {
            lost++;
        }

        @Override
        protected void onNetworkAvailable() {
            available++;
        }
    }

    @Test
    public void theScreenFollowsTheNetworkWhileShown() {
        // The network is set to connected before setup, so the activity starts connected and no
        // loss is counted.
        BaseActivityTest.setConnected(true);
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();

        BaseActivityTest.setConnected(false);
        assertEquals(1, screen.lost);

        controller.pause();
        // While paused the change is not delivered, so available stays at 0 until resume catches
        // it up.
        BaseActivityTest.setConnected(true);
        assertEquals(0, screen.available);
        controller.resume();
        assertEquals(1, screen.available);
    }

    @Test
    public void theLayoutGoesIntoTheDrawerWhichTheScreenCanLock() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The layout is placed into menu_content_container; the test expects that container to
        // hold exactly one child, a DrawerLayout.
        screen.setContentLayout(R.layout.activity_menu);

        ViewGroup content = screen.findViewById(R.id.menu_content_container);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof DrawerLayout);

        screen.lockDrawerMenu();
        // Locking keeps the START drawer closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, screen.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void theSideMenusItemsOpenTheHistoryTheFamilyAndTheTopUp() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setContentLayout(R.layout.activity_plain_screen);
        // The drawer is opened so that its items can take clicks.
        screen.drawerLayout.openDrawer(GravityCompat.START);
        Class<?>[] opened = {OrdersHistoryActivity.class, FamilyActivity.class, FundsFillingActivity.class};
        ViewGroup drawer = screen.findViewById(R.id.menu_drawer);
        // The order of menu_drawer's children must match the opened array; getNextStartedActivity
        // takes each started intent in turn.
        for (int i = 0; i < opened.length; i++) {
            drawer.getChildAt(i).performClick();
            assertEquals(opened[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
