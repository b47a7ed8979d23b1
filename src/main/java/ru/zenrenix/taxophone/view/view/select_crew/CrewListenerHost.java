package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import crews.CrewsProvider;
import model.CrewEvent;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/**
 * The crew choice at the bottom of the order screen: the crews on offer, the one picked marked, a
 * button to take it and one to go back. Folded, only the picked crew shows; with no crews it
 * offers to look again. While locked, or with the choice turned off, taps on crews do nothing.
 */
public class CrewListenerHost extends LinearLayout {

    /** Told what the client does with the choice. */
    public interface Listener {
        void disableConfirmButton();

        void leaveCrewSelection(Runnable callback);

        void loadCrews();

        void onCrewAccepted(CrewEvent event);

        void onCrewPicked();

        void onListScrolled();

        void resetMapPoints();

        void selectCrew(CrewInfo selectedCrew);

        void setFooterEnabled(boolean isEnabled);
    }

    private final LinearLayout listView;
    private final TextView emptyView;
    private final Button pickButton;
    private Listener listener;
    private CrewInfo selectedCrew;
    private boolean crewSelected;
    private boolean crewVisible = true;
    private boolean expanded = true;
    private boolean locked;
    private boolean selectionEnabled = true;

    public CrewListenerHost(Context context) {
        super(context);
        setOrientation(VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setOnScrollChangeListener((scrolled, x, y, oldX, oldY) -> {
            if (listener != null) listener.onListScrolled();
        });
        listView = new LinearLayout(context);
        listView.setOrientation(VERTICAL);
        scrollView.addView(listView);
        emptyView = new TextView(context);
        emptyView.setText(R.string.crew_list_empty);
        emptyView.setOnClickListener(tapped -> {
            if (listener != null) listener.loadCrews();
        });
        pickButton = new Button(context);
        pickButton.setText(R.string.crew_list_pick);
        pickButton.setOnClickListener(tapped -> {
            if (listener != null) listener.onCrewPicked();
        });
        Button backButton = new Button(context);
        backButton.setText(R.string.crew_list_back);
        backButton.setOnClickListener(tapped -> {
            if (listener != null) listener.leaveCrewSelection(null);
        });
        addView(scrollView);
        addView(emptyView);
        addView(pickButton);
        addView(backButton);
        refresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Lists the crews on offer again; a picked crew that left the offer is dropped. */
    public void refresh() {
        List<CrewInfo> crews = CrewsProvider.getInstance().getCrews();
        if (crews == null) {
            crews = Collections.emptyList();
        }
        if (selectedCrew != null && !crews.contains(selectedCrew)) {
            selectedCrew = null;
            crewSelected = false;
        }
        listView.removeAllViews();
        for (int i = 0; i < crews.size(); i++) {
            CrewInfo crew = crews.get(i);
            boolean picked = crew.equals(selectedCrew);
            if (!expanded && !picked || picked && !crewVisible) {
                continue;
            }
            Button row = new Button(getContext());
            String name = getResources().getString(R.string.crew_list_item, i + 1);
            row.setText(picked ? getResources().getString(R.string.crew_list_item_picked, name) : name);
            row.setSelected(picked);
            row.setOnClickListener(tapped -> pick(crew));
            listView.addView(row);
        }
        emptyView.setVisibility(crews.isEmpty() ? VISIBLE : GONE);
        pickButton.setEnabled(crewSelected);
        if (!crewSelected && listener != null) {
            listener.disableConfirmButton();
        }
    }

    /** No crew picked, the list unfolded. */
    public void reset() {
        selectedCrew = null;
        crewSelected = false;
        expanded = true;
        refresh();
    }

    /** The list as the choice began: unfolded, unlocked, open to taps, the pick kept. */
    public void restoreState() {
        expanded = true;
        locked = false;
        selectionEnabled = true;
        crewVisible = true;
        refresh();
    }

    public void setCrewSelected(boolean crewSelected) {
        this.crewSelected = crewSelected && selectedCrew != null;
        refresh();
    }

    /** Shows the picked crew folded, alone. */
    public void showSelectedCrew() {
        if (selectedCrew != null) {
            expanded = false;
            crewVisible = true;
        }
        refresh();
    }

    /** Whether the picked crew's line shows. */
    public void setCrewVisible(boolean visible) {
        crewVisible = visible;
        refresh();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        refresh();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    private void pick(CrewInfo crew) {
        if (locked || !selectionEnabled) {
            return;
        }
        selectedCrew = crew;
        crewSelected = true;
        refresh();
        if (listener != null) {
            listener.selectCrew(crew);
            listener.setFooterEnabled(true);
            listener.resetMapPoints();
        }
    }
}
