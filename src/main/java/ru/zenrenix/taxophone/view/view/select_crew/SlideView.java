package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import core.AppController;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/**
 * The auction's slide-up panel over a black backdrop: the client's price, and the crews that offered
 * to take the order. Asking a crew sends the price; once the request went through the crew is
 * marked asked, and it is the crew that accepted. Its title opens and closes the list.
 */
public class SlideView extends FrameLayout {

    /** Told the price the client offers. */
    public interface Listener {
        void onAuctionCostSelected(int auctionCost);
    }

    private final View blackBackground;
    private final LinearLayout listView;
    private final EditText priceView;
    private Listener listener;
    private boolean opened;
    private boolean activityPaused;
    private boolean contentOutdated;
    private CrewInfo pendingCrew;
    private CrewInfo acceptedCrew;

    public SlideView(Context context) {
        super(context);
        blackBackground = new View(context);
        blackBackground.setBackgroundColor(Color.BLACK);
        blackBackground.setVisibility(GONE);
        addView(blackBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(R.string.auction_list_title);
        titleView.setOnClickListener(tapped -> {
            if (!collapse()) {
                opened = true;
                updateContent();
            }
        });
        priceView = new EditText(context);
        priceView.setInputType(InputType.TYPE_CLASS_NUMBER);
        priceView.setHint(R.string.auction_price_hint);
        listView = new LinearLayout(context);
        listView.setOrientation(LinearLayout.VERTICAL);
        panel.addView(titleView);
        panel.addView(priceView);
        panel.addView(listView);
        addView(panel);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The backdrop the screen lays under a panel it brings up. */
    public View getBlackBackground() {
        return blackBackground;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Closes an opened list; false when it was closed already. */
    public boolean collapse() {
        if (!opened) {
            return false;
        }
        opened = false;
        listView.removeAllViews();
        return true;
    }

    /** The crew whose request went through, or null. */
    public CrewInfo getAcceptedCrew() {
        return acceptedCrew;
    }

    /** The crew last asked, whose offer the client takes; 0 for none. */
    public long getPendingCrewId() {
        return pendingCrew != null ? pendingCrew.getId() : 0;
    }

    /** The request for the crew last asked went through. */
    public void markCrewRequested(long crewId) {
        if (pendingCrew != null) {
            acceptedCrew = pendingCrew;
            pendingCrew = null;
        }
        updateContent();
    }

    /** While the screen is paused the list is not rebuilt; it is when the screen comes back. */
    public void setActivityPaused(boolean paused) {
        activityPaused = paused;
        if (!paused && contentOutdated) {
            updateContent();
        }
    }

    /** Lists the crews that offered again, when the list is open. */
    public void updateContent() {
        if (activityPaused) {
            contentOutdated = true;
            return;
        }
        contentOutdated = false;
        listView.removeAllViews();
        if (!opened) {
            return;
        }
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        List<CrewInfo> crews = order != null ? order.getOffers() : null;
        if (crews == null) {
            return;
        }
        for (int i = 0; i < crews.size(); i++) {
            CrewInfo crew = crews.get(i);
            Button row = new Button(getContext());
            String name = getResources().getString(R.string.crew_list_item, i + 1);
            row.setText(crew == acceptedCrew ? getResources().getString(R.string.auction_crew_asked, name) : name);
            row.setEnabled(crew != acceptedCrew && crew != pendingCrew);
            row.setOnClickListener(tapped -> ask(crew));
            listView.addView(row);
        }
    }

    /** Forgets the crews and the listener. */
    public void release() {
        listener = null;
        pendingCrew = null;
        acceptedCrew = null;
        listView.removeAllViews();
    }

    /** Asks the crew at the client's price; without a whole-number price nothing is sent. */
    private void ask(CrewInfo crew) {
        int price;
        try {
            price = Integer.parseInt(priceView.getText().toString());
        } catch (NumberFormatException notAPrice) {
            priceView.setError(getResources().getString(R.string.auction_price_hint));
            return;
        }
        pendingCrew = crew;
        updateContent();
        if (listener != null) {
            listener.onAuctionCostSelected(price);
        }
    }
}
