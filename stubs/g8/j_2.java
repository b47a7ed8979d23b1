// Stand-in for io.reactivex.Maybe (RxJava 2) under the shrunk name the app calls, g8.j_2: it holds the
// real Maybe and hands each call on to the operator named beside it.
package g8;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

public class j_2<T> implements n_2<T> {

    private final Maybe<T> maybe;

    j_2(Maybe<T> maybe) {
        this.maybe = maybe;
    }

    /** flatMap(Function) */
    public <R> j_2<R> i(Function<? super T, ? extends n_2<? extends R>> mapper) {
        return new j_2<>(maybe.flatMap(mapper));
    }

    /** flatMapCompletable(Function) */
    public b_2 j(Function<? super T, ? extends d_2> mapper) {
        return new b_2(maybe.flatMapCompletable(mapper));
    }

    /** flatMapSingle(Function), a Single */
    public <R> t_2<R> l(Function<? super T, ? extends v_2<? extends R>> mapper) {
        return new t_2<>(maybe.flatMapSingle(mapper));
    }

    /** observeOn(Scheduler) */
    public j_2<T> q(Scheduler scheduler) {
        return new j_2<>(maybe.observeOn(scheduler));
    }

    /** filter(Predicate) */
    public j_2<T> q(Predicate<? super T> predicate) {
        return new j_2<>(maybe.filter(predicate));
    }

    /** subscribe(Consumer onSuccess, Consumer onError) */
    public j8.b_2 v(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return new j8.b_2(maybe.subscribe(onSuccess, onError));
    }

    /** subscribeOn(Scheduler) */
    public j_2<T> y(Scheduler scheduler) {
        return new j_2<>(maybe.subscribeOn(scheduler));
    }

    @Override
    public void subscribe(MaybeObserver<? super T> observer) {
        maybe.subscribe(observer);
    }
}
