package news;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import client.ClientManager;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;

/**
 * The taxi service's news for the signed-in client, each read or not. The questions answer from the
 * news as last loaded (kept in the app's preferences) and start a new load in the background.
 */
public class NewsProvider {

    /** One piece of news as the service sends it. */
    public static class News {
        public long id;
        public String title;
        public String text;
        public long date;
        public boolean read;
    }

    private static final String NEWS = "news";

    private static final NewsProvider INSTANCE = new NewsProvider();

    private Disposable loading;

    public static NewsProvider getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("news", Context.MODE_PRIVATE);
    }

    public boolean hasUnreadNews() {
        return hasNewsFor(null);
    }

    /** Some unread news is dated at or before the given moment (any date with null). */
    public boolean hasNewsFor(Date moment) {
        refresh();
        for (News news : ServerApi.GSON.fromJson(prefs().getString(NEWS, "[]"), News[].class)) {
            if (!news.read && (moment == null || news.date <= moment.getTime())) return true;
        }
        return false;
    }

    /** Starts loading the news unless a load runs or no client is signed in. */
    private synchronized void refresh() {
        if (loading != null && !loading.isDisposed() || !ClientManager.getInstance().isAuthorized()) return;
        loading = Single.fromCallable(NewsProvider::load).subscribeOn(Schedulers.io())
                .subscribe(news -> prefs().edit().putString(NEWS, news).apply(), ErrorLogger.getInstance()::log);
    }

    /** The service's news, or the news kept before when the service can't be reached (the failure is logged). */
    private static String load() {
        try {
            return ServerApi.GSON.toJson(Arrays.asList(ServerApi.get("/news", News[].class)));
        } catch (IOException e) {
            ErrorLogger.getInstance().log(e);
            return prefs().getString(NEWS, "[]");
        }
    }

    /** The service's news, as it lists them. */
    public Single<List<News>> loadNews() {
        return Single.fromCallable(() -> Arrays.asList(ServerApi.get("/news", News[].class)));
    }

    /** Tells the service that the client has read this news. */
    public Completable markRead(long id) {
        return Completable.fromAction(() -> ServerApi.post("/news/read", Collections.singletonMap("id", id), JsonObject.class));
    }

    /** Stops a load that runs. */
    public synchronized void release() {
        if (loading != null) loading.dispose();
        loading = null;
    }
}
