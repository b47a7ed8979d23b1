package ru.zenrenix.taxophone.ui.family;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/** The client's family account. */
public class FamilyActivity extends BaseActivity {

    private static Runnable closeCallback;

    /** onClosed (may be null) runs when the screen closes, so that the opening screen takes up any change. */
    public static void start(Context context, Runnable onClosed) {
        closeCallback = onClosed;
        context.startActivity(new Intent(context, FamilyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.family_title);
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
