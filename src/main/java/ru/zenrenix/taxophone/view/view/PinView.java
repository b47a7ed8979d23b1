package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

/**
 * The pin in the middle of the map that picks an address: its head names the point it picks
 * (0 departure, 1 arrival, 2 stop, 4 a fixed point outside the zone), it rises while the map is
 * dragged and lowers onto the new address, and shows a progress mark while that address is looked up.
 */
public class PinView extends LinearLayout {

    /** What the pin is used for: the main screen's order, or editing a created order's address. */
    public enum DisplayType { MAIN, UPDATE_ORDER }

    private static final long ANIMATION_MS = 200;

    private final TextView head;
    private final TextView cross;
    private final TextView pencil;
    private final List<Runnable> afterAnimation = new ArrayList<>();
    private int point;
    private boolean lifted;
    private boolean animating;
    private boolean geocodeInProgress;
    private boolean searching;
    private boolean hintEnabled;
    private boolean crossEnabled = true;
    private boolean highlighted;
    private boolean needToShowTimeInPin;
    private DisplayType displayType = DisplayType.MAIN;
    private UpdatedOrder updatedOrderWorkCopy;
    private AddressBeforeCreating addressForUpdatingOrder;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int size = getResources().getDimensionPixelSize(R.dimen.pin_size);
        pencil = label(getContext(), "✎");
        head = label(getContext(), null);
        head.setMinWidth(size);
        head.setMinHeight(size);
        head.setTextColor(ContextCompat.getColor(context, R.color.white));
        cross = label(getContext(), "+");
        addView(pencil);
        addView(head);
        addView(cross);
        pencil.setVisibility(GONE);
        refresh();
    }

    private static TextView label(Context context, String text) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        return view;
    }

    /** The point the pin picks: 0 departure, 1 arrival, 2 stop, 4 a fixed point outside the zone. */
    public void setPoint(int point) {
        this.point = point;
        refresh();
    }

    /** Redraws the head from the pin's state. */
    public void refresh() {
        int text;
        int color;
        switch (point) {
            case 1: text = R.string.pin_arrival; color = R.color.map_marker_arrival; break;
            case 2: text = R.string.pin_stop; color = R.color.map_marker_stop; break;
            case 4: text = R.string.pin_outside_zone; color = R.color.pin_outside_zone; break;
            default: text = R.string.pin_departure; color = R.color.map_marker_departure; break;
        }
        if (hintEnabled) {
            head.setText(R.string.pin_hint);
        } else if (geocodeInProgress || searching) {
            head.setText("…");
        } else if (needToShowTimeInPin && point != 4) {
            // The head keeps its place for the crew's arrival time instead of the point's name.
            head.setText(null);
        } else {
            head.setText(text);
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(getContext(), color));
        if (highlighted) {
            circle.setStroke(getResources().getDimensionPixelSize(R.dimen.smallest_margin),
                    ContextCompat.getColor(getContext(), R.color.accent));
        }
        head.setBackground(circle);
        cross.setVisibility(crossEnabled ? VISIBLE : INVISIBLE);
    }

    public boolean isPinShown() {
        return getVisibility() == VISIBLE;
    }

    /** Shows the pin, fading it in when animated, then runs then (may be null). */
    public void showPinThen(boolean animate, Runnable then) {
        setVisibility(VISIBLE);
        if (animate) {
            setAlpha(0f);
            animateTo(animate().alpha(1f), then);
        } else {
            setAlpha(1f);
            run(then);
        }
    }

    /** Fades the pin out, hides it, then runs then (may be null). */
    public void hidePinThen(Runnable then) {
        animateTo(animate().alpha(0f), () -> {
            setVisibility(GONE);
            setAlpha(1f);
            run(then);
        });
    }

    /** Raises the pin off the map (while the map moves) or puts it back at once. */
    public void setLifted(boolean lifted) {
        this.lifted = lifted;
        animateTo(animate().translationY(lifted ? -getResources().getDimensionPixelSize(R.dimen.pin_lift) : 0f), null);
    }

    public boolean isLifted() {
        return lifted;
    }

    /** Lowers a raised pin onto the map, then runs then. */
    public void drop(Runnable then) {
        lifted = false;
        animateTo(animate().translationY(0f), then);
    }

    /** A short jump that draws the eye to the pin. */
    public void bounce() {
        float height = getResources().getDimensionPixelSize(R.dimen.pin_lift);
        animateTo(animate().translationY(-height), () -> animateTo(animate().translationY(lifted ? -height : 0f), null));
    }

    public boolean isAnimating() {
        return animating;
    }

    /** Runs action when the running animation ends, or now when none runs. */
    public void doAfterAnimation(Runnable action) {
        if (animating) {
            afterAnimation.add(action);
        } else {
            run(action);
        }
    }

    private void animateTo(android.view.ViewPropertyAnimator animator, Runnable then) {
        animating = true;
        animator.setDuration(ANIMATION_MS).withEndAction(() -> {
            animating = false;
            run(then);
            List<Runnable> waiting = new ArrayList<>(afterAnimation);
            afterAnimation.clear();
            for (Runnable action : waiting) run(action);
        });
    }

    private static void run(Runnable action) {
        if (action != null) action.run();
    }

    /** Puts the pin back on the map in its plain look: not raised, no progress, no highlight. */
    public void reset(boolean animate) {
        lifted = false;
        searching = false;
        geocodeInProgress = false;
        highlighted = false;
        if (animate) {
            animateTo(animate().translationY(0f), null);
        } else {
            setTranslationY(0f);
        }
        refresh();
    }

    /** The address under the pin is being looked up; the head shows progress meanwhile. */
    public void setGeocodeInProgress(boolean inProgress) {
        geocodeInProgress = inProgress;
        refresh();
    }

    /** The pin shows progress while the map looks for what lies under it. */
    public void startSearching() {
        searching = true;
        refresh();
    }

    public void stopProgress() {
        searching = false;
        refresh();
    }

    /** The dropped pin's plain look: no progress and no highlight. */
    public void showIdle() {
        searching = false;
        highlighted = false;
        refresh();
    }

    /** The head asks an unauthorized user to sign in. */
    public void setHintEnabled(boolean enabled) {
        hintEnabled = enabled;
        refresh();
    }

    /** The cross under the head that marks the exact point. */
    public void setCrossEnabled(boolean enabled) {
        crossEnabled = enabled;
        refresh();
    }

    public void highlight() {
        setHighlighted(true);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        refresh();
    }

    /** A pencil over the head tells that tapping the pin edits the address. */
    public void setShowPencil(boolean show) {
        pencil.setVisibility(show ? VISIBLE : GONE);
    }

    /** The head holds the crew's arrival time instead of the point's name. */
    public void setNeedToShowTimeInPin(boolean show) {
        needToShowTimeInPin = show;
        refresh();
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
    }

    /** The created order whose address the pin picks while the order is edited. */
    public void setUpdatedOrderWorkCopy(UpdatedOrder order) {
        updatedOrderWorkCopy = order;
    }

    public boolean isUpdatingAddress() {
        return displayType == DisplayType.UPDATE_ORDER;
    }

    /** The address the pin picked for the edited order, or null. */
    public AddressBeforeCreating getAddressForUpdatingOrder() {
        return addressForUpdatingOrder;
    }

    /**
     * Holds the address the pin picked and puts it into the edited order at the pin's point: the
     * departure, or the destination being edited. Null forgets the picked address.
     */
    public void applyAddress(AddressBeforeCreating address) {
        addressForUpdatingOrder = address;
        if (address == null || updatedOrderWorkCopy == null) return;
        List<AddressBeforeCreating> addresses = updatedOrderWorkCopy.getAddresses();
        int index = point == 0 ? 0 : updatedOrderWorkCopy.getSelectedArrivalIndex() + 1;
        if (index <= 0 && point != 0) index = addresses.size() - 1;
        if (index >= 0 && index < addresses.size()) addresses.set(index, address); else addresses.add(address);
    }
}
