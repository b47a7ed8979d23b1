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

public class o_2 implements p_2 {

    private final Observable<?> observable;

    protected o_2(Observable<?> observable) {
        this.observable = observable;
    }

    /** timer(long, TimeUnit) */
    public static o_2 c0(long delay, TimeUnit unit) {
        return new o_2(Observable.timer(delay, unit));
    }

    /** defer(Callable) */
    public static o_2 p(Callable<p_2> supplier) {
        return new o_2(Observable.defer(supplier));
    }

    /** fromCallable(Callable) */
    public static o_2 L(Callable<Object> callable) {
        return new o_2(Observable.fromCallable(callable));
    }

    /** just(T) */
    public static o_2 O(Object value) {
        return new o_2(Observable.just(value));
    }

    /** debounce(long, TimeUnit) */
    public o_2 n(long timeout, TimeUnit unit) {
        return new o_2(observable.debounce(timeout, unit));
    }

    /** delay(long, TimeUnit) */
    public o_2 q(long delay, TimeUnit unit) {
        return new o_2(observable.delay(delay, unit));
    }

    /** flatMap(Function) */
    public o_2 B(Function<Object, p_2> mapper) {
        return new o_2(observable.flatMap(mapper));
    }

    /** first(T defaultItem), a Single */
    @SuppressWarnings("unchecked")
    public t_2 K(Object defaultItem) {
        return new t_2(((Observable<Object>) observable).first(defaultItem));
    }

    /** ignoreElements(), a Completable */
    public b_2 N() {
        return new b_2(observable.ignoreElements());
    }

    /** map(Function) */
    public o_2 Q(Function<Object, Object> mapper) {
        return new o_2(observable.map(mapper));
    }

    /** observeOn(Scheduler) */
    public o_2 S(Scheduler scheduler) {
        return new o_2(observable.observeOn(scheduler));
    }

    /** subscribe(Consumer onNext) */
    public j8.b_2 W(Consumer<Object> onNext) {
        return new j8.b_2(observable.subscribe(onNext));
    }

    /** subscribe(Consumer onNext, Consumer onError) */
    public j8.b_2 X(Consumer<Object> onNext, Consumer<Throwable> onError) {
        return new j8.b_2(observable.subscribe(onNext, onError));
    }

    /** subscribeOn(Scheduler) */
    public o_2 a0(Scheduler scheduler) {
        return new o_2(observable.subscribeOn(scheduler));
    }

    /** subscribe(Observer) */
    public void d(Observer<Object> observer) {
        observable.subscribe(observer);
    }

    @Override
    public void subscribe(Observer<? super Object> observer) {
        observable.subscribe(observer);
    }
}
