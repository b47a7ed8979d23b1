package ih;

import android.content.Context;
import android.content.Intent;

public class IntentHelper {

    /** Lets the client choose an app to share the text with. */
    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(send, null));
    }
}
