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

public class f_2 implements kb.a_2 {

    private final Flowable<?> flowable;

    f_2(Flowable<?> flowable) {
        this.flowable = flowable;
    }

    /** combineLatest(Publisher, Publisher, Publisher, Function3) */
    public static f_2 g(kb.a_2 first, kb.a_2 second, kb.a_2 third,
                        Function3<Object, Object, Object, Object> combiner) {
        return new f_2(Flowable.combineLatest(first, second, third, combiner));
    }

    /** defer(Callable) */
    public static f_2 p(Callable<kb.a_2> supplier) {
        return new f_2(Flowable.defer(supplier));
    }

    /** interval(long initialDelay, long period, TimeUnit) */
    public static f_2 R(long initialDelay, long period, TimeUnit unit) {
        return new f_2(Flowable.interval(initialDelay, period, unit));
    }

    /** just(T) */
    public static f_2 U(Object value) {
        return new f_2(Flowable.just(value));
    }

    /** debounce(long, TimeUnit) */
    public f_2 n(long timeout, TimeUnit unit) {
        return new f_2(flowable.debounce(timeout, unit));
    }

    /** delay(long, TimeUnit) */
    public f_2 q(long delay, TimeUnit unit) {
        return new f_2(flowable.delay(delay, unit));
    }

    /** doOnError(Consumer) */
    public f_2 v(Consumer<Throwable> onError) {
        return new f_2(flowable.doOnError(onError));
    }

    /** doOnNext(Consumer) */
    public f_2 w(Consumer<Object> onNext) {
        return new f_2(flowable.doOnNext(onNext));
    }

    /** filter(Predicate) */
    public f_2 C(Predicate<Object> predicate) {
        return new f_2(flowable.filter(predicate));
    }

    /** flatMap(Function) */
    public f_2 E(Function<Object, kb.a_2> mapper) {
        return new f_2(flowable.flatMap(mapper));
    }

    /** flatMapSingle(Function) */
    public f_2 L(Function<Object, v_2> mapper) {
        return new f_2(flowable.flatMapSingle(mapper));
    }

    /** ignoreElements(), a Completable */
    public b_2 Q() {
        return new b_2(flowable.ignoreElements());
    }

    /** map(Function) */
    public f_2 V(Function<Object, Object> mapper) {
        return new f_2(flowable.map(mapper));
    }

    /** observeOn(Scheduler) */
    public f_2 X(Scheduler scheduler) {
        return new f_2(flowable.observeOn(scheduler));
    }

    /** onBackpressureLatest() */
    public f_2 b0() {
        return new f_2(flowable.onBackpressureLatest());
    }

    /** onErrorResumeNext(Function) */
    @SuppressWarnings("unchecked")
    public f_2 h0(Function<Throwable, kb.a_2> resume) {
        return new f_2(((Flowable<Object>) flowable).onErrorResumeNext(resume));
    }

    /** retryWhen(Function): the handler gets the errors as a Flowable */
    public f_2 i0(Function<f_2, kb.a_2> handler) {
        return new f_2(flowable.retryWhen(errors -> handler.apply(new f_2(errors))));
    }

    /** subscribe(Consumer onNext, Consumer onError) */
    public j8.b_2 m0(Consumer<Object> onNext, Consumer<Throwable> onError) {
        return new j8.b_2(flowable.subscribe(onNext, onError));
    }

    /** subscribeOn(Scheduler) */
    public f_2 q0(Scheduler scheduler) {
        return new f_2(flowable.subscribeOn(scheduler));
    }

    @Override
    public void subscribe(Subscriber<? super Object> subscriber) {
        flowable.subscribe(subscriber);
    }
}
