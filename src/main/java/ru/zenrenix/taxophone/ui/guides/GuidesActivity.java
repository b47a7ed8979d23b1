package ru.zenrenix.taxophone.ui.guides;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import qd.ConfigManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/** The company's guides, as its settings carry them. */
public class GuidesActivity extends BaseActivity {

    private static final String EXTRA_AUTO = "auto";

    /** auto: the app opens the guides by itself (the main screen does), not at the client's request. */
    public static void start(Context context, boolean auto) {
        context.startActivity(new Intent(context, GuidesActivity.class).putExtra(EXTRA_AUTO, auto));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.guides_title);
        ((ListView) findViewById(R.id.screen_list)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, ConfigManager.getInstance().getGuides()));
    }
}
