package ru.zenrenix.taxophone.provider.cached_parameters_repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/** Parameters the app loads from the taxi service and keeps: a stream gives the kept copy first, then the fresh one. */
public class CachedParametersRepository {

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("cached_parameters", Context.MODE_PRIVATE);
    }

    /** The kept copy of the answer to path (if any), then the service's answer, which is kept and handed to onLoaded. */
    public static <T extends CacheableData> Flowable<T> observe(String path, Class<T> type, Consumer<JsonObject> onLoaded) {
        Maybe<T> kept = Maybe.fromCallable(() -> ServerApi.GSON.fromJson(prefs().getString(path, "null"), type));
        Flowable<T> fresh = Flowable.fromCallable(() -> {
            JsonObject answer = ServerApi.get(path, JsonObject.class);
            prefs().edit().putString(path, answer.toString()).apply();
            onLoaded.accept(answer);
            return ServerApi.GSON.fromJson(answer, type);
        });
        return Flowable.concat(kept.toFlowable(), fresh);
    }
}
