package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import core.AppController;
import ru.zenrenix.taxophone.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * A panel of the order screen that is either shown or hidden ({@link DisplayState}). Made on its
 * own it is the auction panel: it says whether the search at the client's price runs, waits for
 * the auction's state, shows a failed price change, and offers to raise the price to find a crew
 * faster. A tap on its title folds it to that line and unfolds it again.
 */
public class DisplayableView extends FrameLayout {

    public enum DisplayState {
        VISIBLE, HIDDEN
    }

    /** Told that the client raised the price: the payment may start, with its animation when allowed. */
    public interface Listener {
        void onAuctionModeChanged(boolean isAllowStartPaymentAnimation);
    }

    /** Told when a panel's closing has ended. */
    public interface Callback {
        void onComplete();
    }

    /** Asked to cancel what the panel shows. */
    public interface CancelListener {
        void onCancelRequested();
    }

    private DisplayState displayState = DisplayState.HIDDEN;

    private Listener listener;
    private TextView titleView;
    private TextView errorView;
    private ProgressBar progressView;
    private Button accelerateButton;
    private boolean auctionRunning;
    private boolean waitingForState;
    private boolean listeningOrderStateUpdate;
    private boolean canAccelerate = true;
    private boolean collapsed;
    private double lastAccelerationValue;

    /** The auction panel. */
    public DisplayableView(Context context) {
        this(context, null);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setOnClickListener(tapped -> setCollapsed(!collapsed));
        progressView = new ProgressBar(context);
        errorView = new TextView(context);
        errorView.setText(R.string.auction_update_error);
        accelerateButton = new Button(context);
        accelerateButton.setOnClickListener(tapped -> accelerate());
        column.addView(titleView);
        column.addView(progressView);
        column.addView(errorView);
        column.addView(accelerateButton);
        addView(column);
        reset();
    }

    /** A panel whose content the subclass makes. */
    public DisplayableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /** Shows (VISIBLE) or hides (GONE) the panel. */
    public void setDisplayState(DisplayState state) {
        displayState = state;
        setVisibility(state == DisplayState.VISIBLE ? VISIBLE : GONE);
    }

    public void setAccelerationCompletedListener(Listener listener) {
        this.listener = listener;
    }

    public void startAuction() {
        auctionRunning = true;
        render();
    }

    public void stopAuction() {
        auctionRunning = false;
        waitingForState = false;
        render();
    }

    /** Forgets the auction: stopped, no raise made, no error. */
    public void resetAuction() {
        auctionRunning = false;
        waitingForState = false;
        lastAccelerationValue = 0;
        setErrorShown(false);
        render();
    }

    /** Forgets the auction and stops following the order's state. */
    public void clearAuction() {
        listeningOrderStateUpdate = false;
        resetAuction();
    }

    /** Everything back as a new panel has it. */
    public void reset() {
        canAccelerate = true;
        collapsed = false;
        clearAuction();
    }

    /** Waits for the auction's state: the progress shows until the order's next update ({@link #refresh}). */
    public void requestAuctionState() {
        waitingForState = true;
        render();
    }

    /** The order was updated: a wait for the auction's state ends. */
    public void refresh() {
        if (listeningOrderStateUpdate || waitingForState) {
            waitingForState = false;
        }
        render();
    }

    public void setListenOrderStateUpdate(boolean listen) {
        listeningOrderStateUpdate = listen;
    }

    public boolean isListeningOrderStateUpdate() {
        return listeningOrderStateUpdate;
    }

    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        render();
    }

    /** How much the client last raised the price by; 0 before any raise. */
    public double getLastAccelerationValue() {
        return lastAccelerationValue;
    }

    public void hideProgress() {
        waitingForState = false;
        render();
    }

    /** The price change failed. */
    public void showError(Throwable error) {
        waitingForState = false;
        setErrorShown(true);
        render();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    private void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        render();
    }

    private int accelerationStep() {
        return getResources().getInteger(R.integer.auction_acceleration_step);
    }

    /**
     * Raises the order's price at the service by one step, once until the order's next update allows it
     * again; the listener is told when the service has taken it.
     */
    private void accelerate() {
        canAccelerate = false;
        waitingForState = true;
        setErrorShown(false);
        render();
        AppController controller = AppController.getInstance();
        controller.updateBid(controller.getCurrentOrder().getCost() + accelerationStep())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> onAccelerated(), this::showError);
    }

    private void onAccelerated() {
        lastAccelerationValue = accelerationStep();
        if (listener != null) {
            listener.onAuctionModeChanged(!collapsed);
        }
    }

    private void setErrorShown(boolean shown) {
        if (errorView != null) {
            errorView.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    /** Only the auction panel has these views; the subclasses' panels have their own. */
    private void render() {
        if (titleView == null) {
            return;
        }
        titleView.setText(auctionRunning ? R.string.auction_running : R.string.auction_stopped);
        progressView.setVisibility(waitingForState && !collapsed ? VISIBLE : GONE);
        accelerateButton.setText(getResources().getString(R.string.auction_accelerate, accelerationStep()));
        accelerateButton.setEnabled(canAccelerate && !waitingForState);
        accelerateButton.setVisibility(collapsed ? GONE : VISIBLE);
        if (collapsed) {
            setErrorShown(false);
        }
    }
}
