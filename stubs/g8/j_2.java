// Stand-in for io.reactivex.Maybe (RxJava 2) under the shrunk name the app calls, g8.j_2: it holds the
// real Maybe and hands each call on to the operator named beside it.
package g8;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class j_2 implements n_2 {

    private final Maybe<?> maybe;

    j_2(Maybe<?> maybe) {
        this.maybe = maybe;
    }

    /** flatMap(Function) */
    public j_2 i(Function<Object, n_2> mapper) {
        return new j_2(maybe.flatMap(mapper));
    }

    /** flatMapCompletable(Function) */
    public b_2 j(Function<Object, d_2> mapper) {
        return new b_2(maybe.flatMapCompletable(mapper));
    }

    /** flatMapSingle(Function), a Single */
    public t_2 l(Function<Object, v_2> mapper) {
        return new t_2(maybe.flatMapSingle(mapper));
    }

    /** observeOn(Scheduler) */
    public j_2 q(Scheduler scheduler) {
        return new j_2(maybe.observeOn(scheduler));
    }

    /** subscribe(Consumer onSuccess, Consumer onError) */
    public j8.b_2 v(Consumer<Object> onSuccess, Consumer<Throwable> onError) {
        return new j8.b_2(maybe.subscribe(onSuccess, onError));
    }

    /** subscribeOn(Scheduler) */
    public j_2 y(Scheduler scheduler) {
        return new j_2(maybe.subscribeOn(scheduler));
    }

    @Override
    public void subscribe(MaybeObserver<? super Object> observer) {
        maybe.subscribe(observer);
    }
}
