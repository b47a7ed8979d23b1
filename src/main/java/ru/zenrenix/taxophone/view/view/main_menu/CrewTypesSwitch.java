package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/** The switch over the map between the usual taxi, route buses and special transport. */
public class CrewTypesSwitch extends LinearLayout {

    /** The kinds of transport the switch picks from. */
    public enum CrewType { AUTO, BUS, SPECIAL }

    /** Told which kind the user picked. */
    public interface Listener {
        void onCrewTypesSwitchSelected(CrewType type);
    }

    private final TextView[] items = new TextView[CrewType.values().length];
    private Listener listener;
    private CrewType selection = CrewType.AUTO;

    public CrewTypesSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] titles = {R.string.crew_types_switch_usual, R.string.crew_types_switch_bus, R.string.crew_types_switch_special};
        int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
        for (CrewType type : CrewType.values()) {
            TextView item = new TextView(context);
            item.setText(titles[type.ordinal()]);
            item.setGravity(Gravity.CENTER);
            item.setPadding(2 * padding, padding, 2 * padding, padding);
            item.setOnClickListener(view -> {
                if (listener != null) listener.onCrewTypesSwitchSelected(type);
            });
            items[type.ordinal()] = item;
            addView(item);
        }
        refresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Marks a kind as the chosen one; refresh() shows it. */
    public void setSelection(CrewType type) {
        selection = type;
    }

    public void setShowUsual(boolean show) {
        items[CrewType.AUTO.ordinal()].setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowBus(boolean show) {
        items[CrewType.BUS.ordinal()].setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowSpec(boolean show) {
        items[CrewType.SPECIAL.ordinal()].setVisibility(show ? VISIBLE : GONE);
    }

    /** The chosen kind stands out in the accent colour, the others on white. */
    public void refresh() {
        for (CrewType type : CrewType.values()) {
            boolean chosen = type == selection;
            items[type.ordinal()].setBackgroundColor(ContextCompat.getColor(getContext(), chosen ? R.color.accent : R.color.white));
            items[type.ordinal()].setTextColor(ContextCompat.getColor(getContext(), chosen ? R.color.white : R.color.order_history_header_text_color));
        }
    }

    /** A route was suggested for the order: the switch picks the buses, as if the user had. */
    public void applyRoute() {
        TextView bus = items[CrewType.BUS.ordinal()];
        if (bus.getVisibility() == VISIBLE) bus.performClick();
    }
}
