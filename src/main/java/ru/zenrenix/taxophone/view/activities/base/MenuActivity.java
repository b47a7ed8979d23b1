package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import history.OrdersHistoryProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.GooglePayBaseActivity;

/**
 * The base of the screens inside the app's side menu (a drawer): the screen's layout goes into the
 * drawer's content, and the screen says which one it is. These screens follow the network while
 * they are shown.
 */
public class MenuActivity extends GooglePayBaseActivity {

    public enum Screen {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    protected Screen currentScreen;
    protected DrawerLayout drawerLayout;
    /** The screen's root layout, which the screen binds after setContentLayout. */
    protected ConstraintLayout rootLayout;

    @Override
    protected void onResume() {
        super.onResume();
        updateNetworkState();
        registerNetworkReceiver();
    }

    @Override
    protected void onPause() {
        unregisterNetworkReceiver();
        super.onPause();
    }

    public void setCurrentScreen(Screen screen) {
        currentScreen = screen;
    }

    /** Shows the layout as the drawer's content. */
    public void setContentLayout(int layoutId) {
        setContentView(R.layout.activity_menu);
        drawerLayout = findViewById(R.id.menu_drawer_layout);
        getLayoutInflater().inflate(layoutId, findViewById(R.id.menu_content_container), true);
        findViewById(R.id.menu_orders_history).setOnClickListener(v -> {
            OrdersHistoryProvider.getInstance().setCachedItems(null); // each opening lists the trips paid since the last
            OrdersHistoryActivity.start(this, false, getOrdersHistoryCallback());
        });
        findViewById(R.id.menu_family).setOnClickListener(v -> onFamilyClick());
        findViewById(R.id.menu_funds_filling).setOnClickListener(v -> onFundsFillingClick());
    }

    /** Runs when the orders history that the side menu opened closes; null for none. */
    protected OrdersHistoryActivity.OnCloseListener getOrdersHistoryCallback() {
        return null;
    }

    public void onFamilyClick() {
        FamilyActivity.start(this, null);
    }

    public void onFundsFillingClick() {
        FundsFillingActivity.start(this, null);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /** Keeps the drawer closed until unlockDrawerMenu. */
    public void lockDrawerMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void unlockDrawerMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /** Has the menu's items built again for the current screen. */
    public void updateMenuItems() {
        invalidateOptionsMenu();
    }

    /** Follows the side menu while the screen has it: opened, it gets its items afresh and the keyboard goes. */
    protected DrawerLayout.DrawerListener menuController;

    /** Makes the side menu's listener and hands it to the drawer; releaseMenuController takes it off. */
    public DrawerLayout.DrawerListener createMenuController() {
        DrawerLayout.DrawerListener controller = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                hideKeyboard();
                updateMenuItems();
            }
        };
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(controller);
        }
        return controller;
    }

    public void releaseMenuController() {
        if (drawerLayout != null && menuController != null) {
            drawerLayout.removeDrawerListener(menuController);
        }
        menuController = null;
    }
}
