package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * The lower part of the main menu: the crew type tabs, the group of order options under them
 * (cost, bonuses, payment) and the order button, which the menu puts in.
 */
public class TabsAndButtonView extends LinearLayout {

    private final LinearLayout tabs;
    private final LinearLayout additionalGroup;

    public TabsAndButtonView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        tabs = new LinearLayout(context);
        scroll.addView(tabs);
        addView(scroll);
        additionalGroup = new LinearLayout(context);
        additionalGroup.setOrientation(VERTICAL);
        addView(additionalGroup);
    }

    /** The row the crew type tabs sit in. */
    LinearLayout getTabs() {
        return tabs;
    }

    /** The order options under the tabs, which slide away while the crew types animate. */
    public LinearLayout getAdditionalGroup() {
        return additionalGroup;
    }
}
