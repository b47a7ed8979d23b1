/*
 * Shows a loaded agreement image under a fixed title. start keeps the bitmap in a static field and
 * then opens the screen, and onCreate reads that field, so the image never goes through the
 * Intent.
 */
package ru.zenrenix.taxophone.ui.agreement;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/** The client agreement of the crew type, as it was just loaded. */
public class AgreementActivity extends BaseActivity {

    private static Bitmap agreement;

    public static void start(Context context, Bitmap loaded) {
        // The bitmap is stored before startActivity so that onCreate, which runs later, finds it
        // there; each call replaces the one held before.
        agreement = loaded;
        context.startActivity(new Intent(context, AgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.agreement_title);
        ((ImageView) findViewById(R.id.screen_image)).setImageBitmap(agreement);
    }
}
