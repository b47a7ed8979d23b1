/*
 * Shows the media at the address in the intent. The address's path picks a VideoView for video
 * types, and anything else is loaded as an image with Glide. The close listener given to start is
 * held statically and runs once, when the screen really finishes.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import java.net.URLConnection;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/** A photo or video of the trip, by its address: a video plays, anything else is shown as a photo. */
public class MediaViewerActivity extends BaseActivity {

    private static final String EXTRA_URL = "url";

    /**
     * Static and replaced by each start, so only the latest listener is kept.
     */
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
        String url = getIntent().getStringExtra(EXTRA_URL);
        ((TextView) findViewById(R.id.screen_text)).setText(url);
        // Only the path is used, so a query does not hide the extension: "/clip.mp4?t=1" becomes
        // "/clip.mp4", which gives "video/mp4". A null path becomes the text "null", which gives
        // no type and falls back to the image branch.
        String type = URLConnection.guessContentTypeFromName(String.valueOf(Uri.parse(url).getPath()));
        if (type != null && type.startsWith("video/")) {
            VideoView video = findViewById(R.id.screen_video);
            video.setVisibility(View.VISIBLE);
            video.setVideoURI(Uri.parse(url));
            video.start();
        } else {
            Glide.with(this).load(url).into((ImageView) findViewById(R.id.screen_image));
        }
    }

    @Override
    protected void onDestroy() {
        OrdersHistoryActivity.OnCloseListener listener = closeListener;
        // Skipped when the screen is only recreated for a configuration change. The field is
        // cleared before the call, so the listener runs once.
        if (isFinishing() && listener != null) {
            closeListener = null;
            listener.onClose();
        }
        super.onDestroy();
    }
}
