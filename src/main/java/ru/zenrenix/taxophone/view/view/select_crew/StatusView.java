package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import core.AppController;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/**
 * The status panel at the bottom of the order screen: what happens with the order (the search,
 * the crew on its way, the queue), the crew's line, the chat icon with the count of unread
 * messages, and the action that fits the state: cancel, call the driver or call the taxi company.
 * Beside the call to the driver the client may still cancel. The action goes out only once the
 * connection is checked. When no crew could be found it offers to close the order.
 */
public class StatusView extends LinearLayout {

    /** The panel's action. */
    public enum ButtonState {
        CANCEL, CALL_DRIVER, CALL_COMPANY
    }

    /** Why the order failed, handed on with the close button. */
    public static class FailInfo {
        public final int messageId;

        public FailInfo(int messageId) {
            this.messageId = messageId;
        }
    }

    public interface DoneCallback {
        void onDone();
    }

    public interface ErrorCallback {
        void onError(Throwable error);
    }

    public interface SuccessCallback {
        void onSuccess();
    }

    /** Told what the client pressed and what the panel needs from the screen. */
    public interface Listener {
        void checkConnection(SuccessCallback onSuccess, ErrorCallback onError);

        void onStatusActionRequested();

        void onFooterButtonSelected(ButtonState buttonState, FailInfo failInfo);

        void onLoadingFinished();

        void onOrderAborted();

        void onOrderUpdated();

        void refreshOrderStatus();

        void setCrewAlpha(boolean isVisible);

        void showStatusMessage(int resourceId);

        void vibrateDevice();
    }

    /** Lies over the crew's line; the screen darkens it while the crew can't be used. */
    public final View dimView;

    private final TextView statusView;
    private final ProgressBar progressView;
    private final FrameLayout crewLine;
    private final TextView crewView;
    private final ImageView chatIcon;
    private final TextView msgCount;
    private final LinearLayout buttons;
    private final Button actionButton;
    private final Button cancelButton;
    private final Button refreshButton;
    private final Button closeButton;
    private Listener listener;
    private ButtonState mode = ButtonState.CANCEL;
    private boolean cancelRequested;
    private FailInfo failInfo;
    private int statusId;
    private int crewLineTextId;
    private boolean searchActive;
    private boolean progressVisible;
    private boolean arrived;
    private boolean waitForUpdateComplete;
    private boolean collapsible;
    private boolean cancelEnabled = true;
    private boolean panelEnabled = true;

    public StatusView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        crewLine = new FrameLayout(context);
        statusView = new TextView(context);
        statusView.setOnClickListener(tapped -> {
            if (collapsible) {
                crewLine.setVisibility(crewLine.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        progressView = new ProgressBar(context);
        crewView = new TextView(context);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        crewLine.addView(crewView);
        crewLine.addView(dimView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout chatLine = new LinearLayout(context);
        chatIcon = new ImageView(context);
        msgCount = new TextView(context);
        msgCount.setVisibility(INVISIBLE);
        chatLine.addView(chatIcon);
        chatLine.addView(msgCount);
        buttons = new LinearLayout(context);
        actionButton = new Button(context);
        actionButton.setOnClickListener(tapped -> act());
        cancelButton = new Button(context);
        cancelButton.setText(R.string.status_cancel);
        cancelButton.setOnClickListener(tapped -> {
            cancelRequested = true;
            act();
        });
        refreshButton = new Button(context);
        refreshButton.setText(R.string.status_refresh);
        refreshButton.setVisibility(GONE);
        refreshButton.setOnClickListener(tapped -> {
            if (listener != null) listener.refreshOrderStatus();
        });
        closeButton = new Button(context);
        closeButton.setText(R.string.status_close);
        closeButton.setOnClickListener(tapped -> {
            if (listener != null) listener.onFooterButtonSelected(mode, failInfo);
        });
        buttons.addView(actionButton);
        buttons.addView(cancelButton);
        buttons.addView(refreshButton);
        buttons.addView(closeButton);
        addView(statusView);
        addView(progressView);
        addView(crewLine);
        addView(chatLine);
        addView(buttons);
        crewLine.setVisibility(GONE);
        render();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The count of unread messages; the screen writes it and makes it blink. */
    public TextView getMsgCount() {
        return msgCount;
    }

    public void setChatIcon(Drawable icon) {
        chatIcon.setImageDrawable(icon);
    }

    public boolean isCancelMode() {
        return cancelRequested || mode == ButtonState.CANCEL;
    }

    public boolean isCallDriverMode() {
        return !cancelRequested && mode == ButtonState.CALL_DRIVER;
    }

    public boolean isCallCompanyMode() {
        return !cancelRequested && mode == ButtonState.CALL_COMPANY;
    }

    /** Back to the state's action: a cancel asked beside the call is done. */
    public void resetMode() {
        cancelRequested = false;
        render();
    }

    /** The crew is being looked for, automatically or for the chosen crew. */
    public void checkCrewAvailability(boolean isOrderCreated, boolean autoSearch) {
        applyState(autoSearch ? R.string.status_auto_search : R.string.status_checking_crew, ButtonState.CANCEL, 0);
        progressVisible = true;
        render();
    }

    public void showSearching() {
        applyState(R.string.status_searching, ButtonState.CANCEL, 0);
    }

    public void setSearchActive(boolean active) {
        searchActive = active;
        render();
    }

    public void hideSearch() {
        setSearchActive(false);
    }

    public void setProgressVisible(boolean visible) {
        progressVisible = visible;
        render();
    }

    public void hideProgress() {
        setProgressVisible(false);
    }

    /** Ends a price change's wait. */
    public void resetPriceChange() {
        setProgressVisible(false);
    }

    /** The crew was found and comes: the device buzzes. */
    public void showArrivingState() {
        applyState(R.string.status_crew_coming, ButtonState.CALL_DRIVER, R.string.status_crew_line);
        if (listener != null) listener.vibrateDevice();
    }

    public void showAssignedState(boolean hasCrewInfo) {
        applyState(R.string.status_crew_assigned, callMode(hasCrewInfo), crewLineText(hasCrewInfo));
    }

    /** The client is in the car: the crew's arrival is past. */
    public void showDrivingState(boolean hasCrewInfo, boolean completed) {
        arrived = false;
        applyState(completed ? R.string.status_trip_completed : R.string.status_on_the_way, callMode(hasCrewInfo),
                crewLineText(hasCrewInfo));
    }

    public void showQueueState(boolean hasCrewInfo) {
        applyState(R.string.status_in_queue, callMode(hasCrewInfo), crewLineText(hasCrewInfo));
    }

    /** The drivers' offers are open over the screen. */
    public void showMaximizedState(boolean hasCrewInfo) {
        applyState(R.string.status_offers, callMode(hasCrewInfo), crewLineText(hasCrewInfo));
    }

    public void showRestoringState() {
        applyState(R.string.status_restoring, ButtonState.CANCEL, 0);
        progressVisible = true;
        render();
    }

    /** No crew could take the order: the client may close it. */
    public void showUnavailableState(boolean hasCrewInfo) {
        applyState(R.string.status_crew_unavailable, ButtonState.CANCEL, crewLineText(hasCrewInfo));
        failInfo = new FailInfo(R.string.status_crew_unavailable);
        render();
    }

    /** Nothing under way yet, or the order made and waiting. */
    public void showIdleState(boolean isOrderCreated) {
        applyState(isOrderCreated ? R.string.status_order_created : 0, ButtonState.CANCEL, 0);
    }

    /** The crew is at the departure address; the device buzzes when it just came. */
    public void setArrivalState(boolean arrived) {
        boolean justArrived = arrived && !this.arrived;
        this.arrived = arrived;
        render();
        if (justArrived && listener != null) {
            listener.vibrateDevice();
        }
    }

    /** While the order's update runs the crew can't be used, and the progress shows. */
    public void setWaitForUpdateComplete(boolean wait) {
        boolean finished = waitForUpdateComplete && !wait;
        waitForUpdateComplete = wait;
        render();
        if (listener != null) {
            listener.setCrewAlpha(!wait);
            if (finished) {
                listener.onLoadingFinished();
            }
        }
    }

    public void setCancelEnabled(boolean enabled) {
        cancelEnabled = enabled;
        render();
    }

    /** Collapsible, a tap on the status folds and unfolds the crew's line. */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void setCrewsButtonVisible(boolean visible) {
        refreshButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void enable() {
        panelEnabled = true;
        render();
    }

    public void disable() {
        panelEnabled = false;
        render();
    }

    /** Drops what the last state left behind: the failure and the crew's arrival. */
    public void clearState() {
        failInfo = null;
        arrived = false;
        render();
    }

    /** No state shown: no status, no search, the cancel action. */
    public void resetState() {
        applyState(0, ButtonState.CANCEL, 0);
        searchActive = false;
        progressVisible = false;
        arrived = false;
        render();
    }

    /** A new panel: no state, no unread messages, everything shown and usable. */
    public void reset() {
        resetState();
        msgCount.setText(null);
        msgCount.setVisibility(INVISIBLE);
        waitForUpdateComplete = false;
        cancelEnabled = true;
        restoreState();
    }

    /** Like {@link #reset}, and the chat icon is gone too. */
    public void clear() {
        reset();
        chatIcon.setImageDrawable(null);
    }

    /** Shows again what hiding the buttons, the crew's line or the panel took away, usable again. */
    public void restoreState() {
        panelEnabled = true;
        buttons.setVisibility(VISIBLE);
        crewLine.setVisibility(crewLineTextId != 0 ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        render();
    }

    public void hideButtons() {
        buttons.setVisibility(GONE);
    }

    public void hideList() {
        crewLine.setVisibility(GONE);
    }

    /** The panel above opens: the buttons make room. */
    public void prepareExpand() {
        hideButtons();
    }

    /** The panel above closed: the buttons come back. */
    public void onContentCollapsed() {
        buttons.setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void showStatus() {
        buttons.setVisibility(VISIBLE);
        show();
        render();
    }

    public void refresh() {
        render();
    }

    public void release() {
        listener = null;
    }

    private static ButtonState callMode(boolean hasCrewInfo) {
        return hasCrewInfo ? ButtonState.CALL_DRIVER : ButtonState.CALL_COMPANY;
    }

    private static int crewLineText(boolean hasCrewInfo) {
        return hasCrewInfo ? R.string.status_crew_line : 0;
    }

    private void applyState(int statusId, ButtonState mode, int crewLineTextId) {
        this.statusId = statusId;
        this.mode = mode;
        this.crewLineTextId = crewLineTextId;
        failInfo = null;
        searchActive = statusId == R.string.status_searching;
        progressVisible = false;
        crewLine.setVisibility(crewLineTextId != 0 ? VISIBLE : GONE);
        render();
    }

    /** The action, after the connection is checked; without one the client is told. */
    private void act() {
        Listener host = listener;
        if (host != null) {
            host.checkConnection(host::onStatusActionRequested, error -> {
                cancelRequested = false;
                host.showStatusMessage(R.string.status_no_connection);
            });
        }
    }

    private void render() {
        if (arrived) {
            statusView.setText(R.string.status_crew_arrived);
        } else if (statusId != 0) {
            statusView.setText(statusId);
        } else {
            statusView.setText(null);
        }
        if (crewLineTextId != 0) {
            CrewInfo crew = AppController.getInstance().getSelectedCrewInfo();
            crewView.setText(crew == null ? getResources().getString(crewLineTextId) : getResources().getString(
                    R.string.status_crew_details, crew.getDriverName(), crew.getCar(), crew.getDriverPhone()));
        }
        progressView.setVisibility(searchActive || progressVisible || waitForUpdateComplete ? VISIBLE : GONE);
        if (mode == ButtonState.CALL_DRIVER) {
            actionButton.setText(R.string.status_call_driver);
        } else if (mode == ButtonState.CALL_COMPANY) {
            actionButton.setText(R.string.status_call_company);
        } else {
            actionButton.setText(R.string.status_cancel);
        }
        actionButton.setEnabled(panelEnabled && (mode != ButtonState.CANCEL || cancelEnabled));
        cancelButton.setVisibility(mode == ButtonState.CALL_DRIVER ? VISIBLE : GONE);
        cancelButton.setEnabled(panelEnabled && cancelEnabled);
        refreshButton.setEnabled(panelEnabled);
        closeButton.setVisibility(failInfo != null ? VISIBLE : GONE);
    }
}
