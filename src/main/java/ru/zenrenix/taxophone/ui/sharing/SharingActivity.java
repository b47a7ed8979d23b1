package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/** Asks the client to share the app, in the words of the place it was opened from. */
public class SharingActivity extends BaseActivity {

    /** Where the screen was opened from, with its text. */
    public enum Source {
        ORDER_FINISH(R.string.sharing_order_finish);

        final int textId;

        Source(int textId) {
            this.textId = textId;
        }
    }

    private static final String EXTRA_SOURCE = "source";

    private static Runnable closeCallback;

    /** onClosed (may be null) runs when the screen closes. */
    public static void start(Context context, Source source, Runnable onClosed) {
        closeCallback = onClosed;
        context.startActivity(new Intent(context, SharingActivity.class).putExtra(EXTRA_SOURCE, source));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.sharing_title);
        ((TextView) findViewById(R.id.screen_text)).setText(((Source) getIntent().getSerializableExtra(EXTRA_SOURCE)).textId);
    }

    @Override
    protected void onDestroy() {
        Runnable callback = closeCallback;
        if (isFinishing() && callback != null) {
            closeCallback = null;
            callback.run();
        }
        super.onDestroy();
    }
}
