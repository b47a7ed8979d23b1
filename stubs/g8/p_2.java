// Stand-in for io.reactivex.ObservableSource (RxJava 2) under the shrunk name the app calls, g8.p_2.
// g8.o_2 is one, so a function that returns it reaches the real flatMap and defer as an ObservableSource.
package g8;

import io.reactivex.ObservableSource;

public interface p_2<T> extends ObservableSource<T> {
}
