// Stand-in for io.reactivex.Observable (RxJava 2) under the shrunk name the app calls, g8.o_2: it holds
// the real Observable and hands each call on to the operator named beside it.
package g8;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class o_2<T> implements p_2<T> {

    private final Observable<T> observable;

    protected o_2(Observable<T> observable) {
        this.observable = observable;
    }

    /** timer(long, TimeUnit) */
    public static o_2<Long> c0(long delay, TimeUnit unit) {
        return new o_2<>(Observable.timer(delay, unit));
    }

    /** defer(Callable) */
    public static <T> o_2<T> p(Callable<? extends p_2<? extends T>> supplier) {
        return new o_2<>(Observable.defer(supplier));
    }

    /** fromCallable(Callable) */
    public static <T> o_2<T> L(Callable<? extends T> callable) {
        return new o_2<>(Observable.fromCallable(callable));
    }

    /** just(T) */
    public static <T> o_2<T> O(T value) {
        return new o_2<>(Observable.just(value));
    }

    /** debounce(long, TimeUnit) */
    public o_2<T> n(long timeout, TimeUnit unit) {
        return new o_2<>(observable.debounce(timeout, unit));
    }

    /** delay(long, TimeUnit) */
    public o_2<T> q(long delay, TimeUnit unit) {
        return new o_2<>(observable.delay(delay, unit));
    }

    /** flatMap(Function) */
    public <R> o_2<R> B(Function<? super T, ? extends p_2<? extends R>> mapper) {
        return new o_2<>(observable.flatMap(mapper));
    }

    /** first(T defaultItem), a Single */
    public t_2<T> K(T defaultItem) {
        return new t_2<>(observable.first(defaultItem));
    }

    /** ignoreElements(), a Completable */
    public b_2 N() {
        return new b_2(observable.ignoreElements());
    }

    /** map(Function) */
    public <R> o_2<R> Q(Function<? super T, ? extends R> mapper) {
        return new o_2<>(observable.map(mapper));
    }

    /** observeOn(Scheduler) */
    public o_2<T> S(Scheduler scheduler) {
        return new o_2<>(observable.observeOn(scheduler));
    }

    /** subscribe(Consumer onNext) */
    public j8.b_2 W(Consumer<? super T> onNext) {
        return new j8.b_2(observable.subscribe(onNext));
    }

    /** subscribe(Consumer onNext, Consumer onError) */
    public j8.b_2 X(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return new j8.b_2(observable.subscribe(onNext, onError));
    }

    /** subscribeOn(Scheduler) */
    public o_2<T> a0(Scheduler scheduler) {
        return new o_2<>(observable.subscribeOn(scheduler));
    }

    /** subscribe(Observer) */
    public void d(Observer<? super T> observer) {
        observable.subscribe(observer);
    }

    @Override
    public void subscribe(Observer<? super T> observer) {
        observable.subscribe(observer);
    }
}
