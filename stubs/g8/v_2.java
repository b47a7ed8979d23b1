// Stand-in for io.reactivex.SingleSource (RxJava 2) under the shrunk name the app calls, g8.v_2.
// g8.t_2 is one, so a function that returns it reaches the real flatMap as a SingleSource.
package g8;

import io.reactivex.SingleSource;

public interface v_2<T> extends SingleSource<T> {
}
