/*
 * Shows a plain screen titled with the bundles status text; start opens it from any context.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/** The state of the client's bundles. */
public class BundlesStatusActivity extends BaseActivity {

    public static void start(Context context) {
        // The Intent carries no extras, so the screen needs nothing from its caller.
        context.startActivity(new Intent(context, BundlesStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the title lookup returns null and setText
        // throws.
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.bundles_status_title);
    }
}
