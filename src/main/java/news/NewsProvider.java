package news;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import client.ClientManager;
import f9.a_2;
import g8.t_2;
import j8.b_2;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;

/**
 * The taxi service's news for the signed-in client, each read or not. The questions answer from the
 * news as last loaded (kept in the app's preferences) and start a new load in the background.
 */
public class NewsProvider {

    /** One piece of news as the service sends it. */
    static class News {
        long id;
        String title;
        String text;
        long date;
        boolean read;
    }

    private static final String NEWS = "news";

    private static final NewsProvider INSTANCE = new NewsProvider();

    private b_2 loading;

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
        if (loading != null && !loading.i() || !ClientManager.getInstance().isAuthorized()) return;
        loading = t_2.n(NewsProvider::load).C(a_2.b())
                .A(news -> prefs().edit().putString(NEWS, news).apply(), ErrorLogger.getInstance()::log);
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

    /** Stops a load that runs. */
    public synchronized void release() {
        if (loading != null) loading.f();
        loading = null;
    }
}
