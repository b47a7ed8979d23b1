// Stand-in for io.reactivex.Flowable (RxJava 2) under the shrunk name the app calls, g8.f_2: it holds the
// real Flowable and hands each call on to the operator named beside it.
package g8;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.reactivestreams.Subscriber;

public class f_2<T> implements kb.a_2<T> {

    private final Flowable<T> flowable;

    f_2(Flowable<T> flowable) {
        this.flowable = flowable;
    }

    /** combineLatest(Publisher, Publisher, Publisher, Function3) */
    public static <T1, T2, T3, R> f_2<R> g(kb.a_2<? extends T1> first, kb.a_2<? extends T2> second,
            kb.a_2<? extends T3> third, Function3<? super T1, ? super T2, ? super T3, ? extends R> combiner) {
        return new f_2<>(Flowable.combineLatest(first, second, third, combiner));
    }

    /** defer(Callable) */
    public static <T> f_2<T> p(Callable<? extends kb.a_2<? extends T>> supplier) {
        return new f_2<>(Flowable.defer(supplier));
    }

    /** interval(long initialDelay, long period, TimeUnit) */
    public static f_2<Long> R(long initialDelay, long period, TimeUnit unit) {
        return new f_2<>(Flowable.interval(initialDelay, period, unit));
    }

    /** just(T) */
    public static <T> f_2<T> U(T value) {
        return new f_2<>(Flowable.just(value));
    }

    /** debounce(long, TimeUnit) */
    public f_2<T> n(long timeout, TimeUnit unit) {
        return new f_2<>(flowable.debounce(timeout, unit));
    }

    /** delay(long, TimeUnit) */
    public f_2<T> q(long delay, TimeUnit unit) {
        return new f_2<>(flowable.delay(delay, unit));
    }

    /** doOnError(Consumer) */
    public f_2<T> v(Consumer<? super Throwable> onError) {
        return new f_2<>(flowable.doOnError(onError));
    }

    /** doOnNext(Consumer) */
    public f_2<T> w(Consumer<? super T> onNext) {
        return new f_2<>(flowable.doOnNext(onNext));
    }

    /** filter(Predicate) */
    public f_2<T> C(Predicate<? super T> predicate) {
        return new f_2<>(flowable.filter(predicate));
    }

    /** flatMap(Function) */
    public <R> f_2<R> E(Function<? super T, ? extends kb.a_2<? extends R>> mapper) {
        return new f_2<>(flowable.flatMap(mapper));
    }

    /** flatMapSingle(Function) */
    public <R> f_2<R> L(Function<? super T, ? extends v_2<? extends R>> mapper) {
        return new f_2<>(flowable.flatMapSingle(mapper));
    }

    /** ignoreElements(), a Completable */
    public b_2 Q() {
        return new b_2(flowable.ignoreElements());
    }

    /** map(Function) */
    public <R> f_2<R> V(Function<? super T, ? extends R> mapper) {
        return new f_2<>(flowable.map(mapper));
    }

    /** observeOn(Scheduler) */
    public f_2<T> X(Scheduler scheduler) {
        return new f_2<>(flowable.observeOn(scheduler));
    }

    /** onBackpressureLatest() */
    public f_2<T> b0() {
        return new f_2<>(flowable.onBackpressureLatest());
    }

    /** onErrorResumeNext(Function) */
    public f_2<T> h0(Function<? super Throwable, ? extends kb.a_2<? extends T>> resume) {
        return new f_2<>(flowable.onErrorResumeNext(resume));
    }

    /** retryWhen(Function): the handler gets the errors as a Flowable */
    public f_2<T> i0(Function<? super f_2<Throwable>, ? extends kb.a_2<?>> handler) {
        return new f_2<>(flowable.retryWhen(errors -> handler.apply(new f_2<>(errors))));
    }

    /** subscribe(Consumer onNext, Consumer onError) */
    public j8.b_2 m0(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return new j8.b_2(flowable.subscribe(onNext, onError));
    }

    /** subscribeOn(Scheduler) */
    public f_2<T> q0(Scheduler scheduler) {
        return new f_2<>(flowable.subscribeOn(scheduler));
    }

    @Override
    public void subscribe(Subscriber<? super T> subscriber) {
        flowable.subscribe(subscriber);
    }
}
