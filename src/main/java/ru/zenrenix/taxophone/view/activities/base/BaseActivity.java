package ru.zenrenix.taxophone.view.activities.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import ru.zenrenix.taxophone.R;

/**
 * The base of the app's activities: whether the screen is active, messages, the keyboard, the
 * views it moves between its containers, and the state of the network.
 */
public class BaseActivity extends AppCompatActivity {

    /** An action handed to a view, a dialog or a later step, run once by call(). */
    public interface Callback {
        void call();
    }

    /** Run by the next back press, before the screen's default back handling. */
    protected Callback backPressCallback;

    private boolean active;

    private BroadcastReceiver networkReceiver;
    /** The state the screen last acted on; the network counts as available until seen lost. */
    private boolean networkAvailable = true;
    private Snackbar noNetworkMessage;

    @Override
    protected void onResume() {
        super.onResume();
        activateIfInactive();
    }

    @Override
    protected void onPause() {
        deactivateIfActive();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Callback callback = backPressCallback;
        backPressCallback = null;
        if (callback != null) {
            callback.call();
        }
        super.onBackPressed();
    }

    /** True between onResume and onPause: the screen is shown and may show messages. */
    public boolean isActive() {
        return active;
    }

    protected void activate() {
        active = true;
    }

    protected void deactivate() {
        active = false;
    }

    protected void activateIfInactive() {
        if (!isActive()) {
            activate();
        }
    }

    protected void deactivateIfActive() {
        if (isActive()) {
            deactivate();
        }
    }

    public void showSnackbar(View view, int messageId, boolean longDuration) {
        Snackbar.make(view, messageId, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    public void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /** Hides the keyboard of the focused view, or of the window when nothing has focus. */
    public void hideKeyboard() {
        View focused = getCurrentFocus();
        hideKeyboard(focused != null ? focused : getWindow().getDecorView());
    }

    public void hideKeyboard(View view) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null && view != null) {
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard(View view) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null && view != null) {
            view.requestFocus();
            keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Moves the view into the container, out of any other parent; the container's other views stay. */
    public void showInContainer(ViewGroup container, View view) {
        ViewParent parent = view.getParent();
        if (parent != container) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            container.addView(view);
        }
    }

    public void showInContainer(int containerId, View view) {
        showInContainer(findViewById(containerId), view);
    }

    /** Adds the view to the container; the view must have no parent. */
    public void addToContainer(ViewGroup container, View view) {
        container.addView(view);
    }

    public void addToContainer(int containerId, View view) {
        addToContainer(findViewById(containerId), view);
    }

    /** Makes the view the container's only one. */
    public void replaceContainerView(ViewGroup container, View view) {
        removeContent(container);
        showInContainer(container, view);
    }

    public void replaceContainerView(int containerId, View view) {
        replaceContainerView(findViewById(containerId), view);
    }

    public void detachFromContainer(ViewGroup container, View view) {
        container.removeView(view);
    }

    /** Empties the container. */
    public void removeContent(ViewGroup container) {
        container.removeAllViews();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** Follows the network's changes until unregisterNetworkReceiver; a second call changes nothing. */
    public void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateNetworkState();
                }
            };
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /** Calls onNetworkLost or onNetworkAvailable when the network has changed since the screen last acted on it. */
    public void updateNetworkState() {
        boolean available = isNetworkAvailable();
        if (available != networkAvailable) {
            networkAvailable = available;
            if (available) {
                onNetworkAvailable();
            } else {
                onNetworkLost();
            }
        }
    }

    protected void onNetworkLost() {
        showNoNetworkMessage();
    }

    protected void onNetworkAvailable() {
        hideNoNetworkMessage();
    }

    /** A message that stays until hideNoNetworkMessage. */
    public void showNoNetworkMessage() {
        if (!isNoNetworkMessageShown()) {
            noNetworkMessage = Snackbar.make(findViewById(android.R.id.content), R.string.no_network_message,
                    Snackbar.LENGTH_INDEFINITE);
            noNetworkMessage.show();
        }
    }

    public void hideNoNetworkMessage() {
        if (noNetworkMessage != null) {
            noNetworkMessage.dismiss();
            noNetworkMessage = null;
        }
    }

    public boolean isNoNetworkMessageShown() {
        return noNetworkMessage != null && noNetworkMessage.isShownOrQueued();
    }
}
