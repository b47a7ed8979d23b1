package ru.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/** A photo or video of the trip, by its address. */
public class MediaViewerActivity extends BaseActivity {

    private static final String EXTRA_URL = "url";

    private static OrdersHistoryActivity.OnCloseListener closeListener;

    /** The listener (may be null) runs when the screen closes. */
    public static void start(Context context, OrdersHistoryActivity.OnCloseListener listener, String url) {
        closeListener = listener;
        context.startActivity(new Intent(context, MediaViewerActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.media_viewer_title);
        ((TextView) findViewById(R.id.screen_text)).setText(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onDestroy() {
        OrdersHistoryActivity.OnCloseListener listener = closeListener;
        if (isFinishing() && listener != null) {
            closeListener = null;
            listener.onClose();
        }
        super.onDestroy();
    }
}
