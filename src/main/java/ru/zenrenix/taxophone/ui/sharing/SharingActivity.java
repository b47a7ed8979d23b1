package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import client.ClientManager;
import ih.IntentHelper;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Asks the client to share the app, in the words of the place it was opened from: Share hands that text, with the
 * client's referral code where it has one, to the system's share sheet.
 */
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
        setContentView(R.layout.activity_form_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.sharing_title);
        String text = getString(((Source) getIntent().getSerializableExtra(EXTRA_SOURCE)).textId);
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client != null && !TextUtils.isEmpty(client.getRefCodeForSharing())) {
            text += "\n" + getString(R.string.sharing_code, client.getRefCodeForSharing());
        }
        String shared = text;
        ((TextView) findViewById(R.id.screen_text)).setText(shared);
        findViewById(R.id.screen_field).setVisibility(View.GONE);
        Button share = findViewById(R.id.screen_button);
        share.setText(R.string.sharing_button);
        share.setOnClickListener(v -> IntentHelper.shareText(this, shared));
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
