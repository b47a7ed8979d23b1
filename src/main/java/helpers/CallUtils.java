package helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Phone calls through the device's dialer. */
public class CallUtils {

    /** Opens the dialer with the number typed in. */
    public static void call(Context context, String phone) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }
}
