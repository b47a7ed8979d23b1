// Stand-in for io.reactivex.Completable (RxJava 2) under the shrunk name the app calls, g8.b_2: it holds
// the real Completable and hands each call on to the operator named beside it.
package g8;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Scheduler;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class b_2 implements d_2 {

    private final Completable completable;

    b_2(Completable completable) {
        this.completable = completable;
    }

    /** timer(long, TimeUnit) */
    public static b_2 E(long delay, TimeUnit unit) {
        return new b_2(Completable.timer(delay, unit));
    }

    /** complete() */
    public static b_2 h() {
        return new b_2(Completable.complete());
    }

    /** defer(Callable) */
    public static b_2 i(Callable<? extends d_2> supplier) {
        return new b_2(Completable.defer(supplier));
    }

    /** fromAction(Action) */
    public static b_2 q(Action action) {
        return new b_2(Completable.fromAction(action));
    }

    /** andThen(CompletableSource) */
    public b_2 e(d_2 next) {
        return new b_2(completable.andThen(next));
    }

    /** andThen(Publisher), a Flowable */
    public <T> f_2<T> f(kb.a_2<T> next) {
        return new f_2<>(completable.andThen(next));
    }

    /** delay(long, TimeUnit) */
    public b_2 j(long delay, TimeUnit unit) {
        return new b_2(completable.delay(delay, unit));
    }

    /** doOnComplete(Action) */
    public b_2 m(Action onComplete) {
        return new b_2(completable.doOnComplete(onComplete));
    }

    /** observeOn(Scheduler) */
    public b_2 u(Scheduler scheduler) {
        return new b_2(completable.observeOn(scheduler));
    }

    /** retryWhen(Function): the handler gets the errors as a Flowable */
    public b_2 y(Function<? super f_2<Throwable>, ? extends kb.a_2<?>> handler) {
        return new b_2(completable.retryWhen(errors -> handler.apply(new f_2<>(errors))));
    }

    /** subscribe(Action onComplete) */
    public j8.b_2 A(Action onComplete) {
        return new j8.b_2(completable.subscribe(onComplete));
    }

    /** subscribe(Action onComplete, Consumer onError) */
    public j8.b_2 B(Action onComplete, Consumer<? super Throwable> onError) {
        return new j8.b_2(completable.subscribe(onComplete, onError));
    }

    /** subscribeOn(Scheduler) */
    public b_2 D(Scheduler scheduler) {
        return new b_2(completable.subscribeOn(scheduler));
    }

    @Override
    public void subscribe(CompletableObserver observer) {
        completable.subscribe(observer);
    }
}
