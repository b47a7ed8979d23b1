// Stand-in for io.reactivex.Single (RxJava 2) under the shrunk name the app calls, g8.t_2: it holds the
// real Single and hands each call on to the operator named beside it.
package g8;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class t_2<T> implements v_2<T> {

    private final Single<T> single;

    t_2(Single<T> single) {
        this.single = single;
    }

    /** error(Throwable) */
    public static <T> t_2<T> i(Throwable error) {
        return new t_2<>(Single.error(error));
    }

    /** fromCallable(Callable) */
    public static <T> t_2<T> n(Callable<? extends T> callable) {
        return new t_2<>(Single.fromCallable(callable));
    }

    /** just(T) */
    public static <T> t_2<T> p(T value) {
        return new t_2<>(Single.just(value));
    }

    /** merge(Iterable), a Flowable; S lets a list of raw t_2 in as well */
    public static <T, S extends v_2<? extends T>> f_2<T> r(Iterable<S> sources) {
        return new f_2<>(Single.merge(sources));
    }

    /** delay(long, TimeUnit) */
    public t_2<T> e(long time, TimeUnit unit) {
        return new t_2<>(single.delay(time, unit));
    }

    /** doOnSuccess(Consumer) */
    public t_2<T> h(Consumer<? super T> onSuccess) {
        return new t_2<>(single.doOnSuccess(onSuccess));
    }

    /** filter(Predicate), a Maybe */
    public j_2<T> k(Predicate<? super T> predicate) {
        return new j_2<>(single.filter(predicate));
    }

    /** flatMap(Function) */
    public <R> t_2<R> l(Function<? super T, ? extends v_2<? extends R>> mapper) {
        return new t_2<>(single.flatMap(mapper));
    }

    /** flatMapCompletable(Function) */
    public b_2 m(Function<? super T, ? extends d_2> mapper) {
        return new b_2(single.flatMapCompletable(mapper));
    }

    /** ignoreElement(), a Completable */
    public b_2 o() {
        return new b_2(single.ignoreElement());
    }

    /** map(Function) */
    public <R> t_2<R> q(Function<? super T, ? extends R> mapper) {
        return new t_2<>(single.map(mapper));
    }

    /** observeOn(Scheduler) */
    public t_2<T> t(Scheduler scheduler) {
        return new t_2<>(single.observeOn(scheduler));
    }

    /** retryWhen(Function): the handler gets the errors as a Flowable */
    public t_2<T> x(Function<? super f_2<Throwable>, ? extends kb.a_2<?>> handler) {
        return new t_2<>(single.retryWhen(errors -> handler.apply(new f_2<>(errors))));
    }

    /** subscribe(Consumer onSuccess, Consumer onError) */
    public j8.b_2 A(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return new j8.b_2(single.subscribe(onSuccess, onError));
    }

    /** subscribeOn(Scheduler) */
    public t_2<T> C(Scheduler scheduler) {
        return new t_2<>(single.subscribeOn(scheduler));
    }

    /** toFlowable() */
    public f_2<T> D() {
        return new f_2<>(single.toFlowable());
    }

    /** toMaybe() */
    public j_2<T> E() {
        return new j_2<>(single.toMaybe());
    }

    /** toObservable() */
    public o_2<T> F() {
        return new o_2<>(single.toObservable());
    }

    @Override
    public void subscribe(SingleObserver<? super T> observer) {
        single.subscribe(observer);
    }
}
