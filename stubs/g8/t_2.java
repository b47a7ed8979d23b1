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

public class t_2 implements v_2 {

    private final Single<?> single;

    t_2(Single<?> single) {
        this.single = single;
    }

    /** error(Throwable) */
    public static t_2 i(Throwable error) {
        return new t_2(Single.error(error));
    }

    /** fromCallable(Callable) */
    public static t_2 n(Callable<Object> callable) {
        return new t_2(Single.fromCallable(callable));
    }

    /** just(T) */
    public static t_2 p(Object value) {
        return new t_2(Single.just(value));
    }

    /** merge(Iterable), a Flowable */
    public static f_2 r(Iterable<? extends v_2> sources) {
        return new f_2(Single.merge(sources));
    }

    /** delay(long, TimeUnit) */
    public t_2 e(long time, TimeUnit unit) {
        return new t_2(single.delay(time, unit));
    }

    /** doOnSuccess(Consumer) */
    public t_2 h(Consumer<Object> onSuccess) {
        return new t_2(single.doOnSuccess(onSuccess));
    }

    /** filter(Predicate), a Maybe */
    public j_2 k(Predicate<Object> predicate) {
        return new j_2(single.filter(predicate));
    }

    /** flatMap(Function) */
    public t_2 l(Function<Object, v_2> mapper) {
        return new t_2(single.flatMap(mapper));
    }

    /** flatMapCompletable(Function) */
    public b_2 m(Function<Object, d_2> mapper) {
        return new b_2(single.flatMapCompletable(mapper));
    }

    /** ignoreElement(), a Completable */
    public b_2 o() {
        return new b_2(single.ignoreElement());
    }

    /** map(Function) */
    public t_2 q(Function<Object, Object> mapper) {
        return new t_2(single.map(mapper));
    }

    /** observeOn(Scheduler) */
    public t_2 t(Scheduler scheduler) {
        return new t_2(single.observeOn(scheduler));
    }

    /** retryWhen(Function): the handler gets the errors as a Flowable */
    public t_2 x(Function<f_2, kb.a_2> handler) {
        return new t_2(single.retryWhen(errors -> handler.apply(new f_2(errors))));
    }

    /** subscribe(Consumer onSuccess, Consumer onError) */
    public j8.b_2 A(Consumer<Object> onSuccess, Consumer<Throwable> onError) {
        return new j8.b_2(single.subscribe(onSuccess, onError));
    }

    /** subscribeOn(Scheduler) */
    public t_2 C(Scheduler scheduler) {
        return new t_2(single.subscribeOn(scheduler));
    }

    /** toFlowable() */
    public f_2 D() {
        return new f_2(single.toFlowable());
    }

    /** toMaybe() */
    public j_2 E() {
        return new j_2(single.toMaybe());
    }

    /** toObservable() */
    public o_2 F() {
        return new o_2(single.toObservable());
    }

    @Override
    public void subscribe(SingleObserver<? super Object> observer) {
        single.subscribe(observer);
    }
}
