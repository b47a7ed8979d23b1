package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;
import news.NewsProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The taxi service's news for the client. The news the screen lists count as read: the service is
 * told so, and the screens that open this one on unread news stop doing so.
 */
public class NewsActivity extends BaseActivity {

    private static final String EXTRA_UNREAD_ONLY = "unread_only";
    private static final String EXTRA_NEWS_ID = "news_id";
    private static final String EXTRA_GROUP_ID = "group_id";
    private static final String EXTRA_UP_TO_NOW = "up_to_now";

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Opens the news: only the unread ones with unreadOnly, only those dated up to now with upToNow;
     * the news with id newsId (-1: none) is marked. groupId (-1: none) is kept in the intent; the
     * service's news has no groups.
     */
    public static void start(Context context, boolean unreadOnly, int newsId, int groupId, boolean upToNow) {
        context.startActivity(new Intent(context, NewsActivity.class)
                .putExtra(EXTRA_UNREAD_ONLY, unreadOnly)
                .putExtra(EXTRA_NEWS_ID, newsId)
                .putExtra(EXTRA_GROUP_ID, groupId)
                .putExtra(EXTRA_UP_TO_NOW, upToNow));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.news_title);
        subscriptions.add(NewsProvider.getInstance().loadNews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showNews, error -> {
                    ErrorLogger.getInstance().log(error);
                    showToast(R.string.auth_view_request_error);
                }));
    }

    @Override
    protected void onDestroy() {
        subscriptions.dispose();
        super.onDestroy();
    }

    private void showNews(List<NewsProvider.News> news) {
        Intent intent = getIntent();
        long now = System.currentTimeMillis();
        List<String> rows = new ArrayList<>();
        int marked = -1;
        for (NewsProvider.News item : news) {
            if (intent.getBooleanExtra(EXTRA_UNREAD_ONLY, false) && item.read
                    || intent.getBooleanExtra(EXTRA_UP_TO_NOW, false) && item.date > now) {
                continue;
            }
            if (item.id == intent.getIntExtra(EXTRA_NEWS_ID, -1)) {
                marked = rows.size();
            }
            rows.add(getString(R.string.news_row, item.title, item.text));
            if (!item.read) {
                NewsProvider.getInstance().markRead(item.id).subscribeOn(Schedulers.io()).subscribe(() -> { }, ErrorLogger.getInstance()::log);
            }
        }
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, rows));
        if (marked >= 0) {
            list.setItemChecked(marked, true);
        }
    }
}
