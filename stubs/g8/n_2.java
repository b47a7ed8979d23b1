// Stand-in for io.reactivex.MaybeSource (RxJava 2) under the shrunk name the app calls, g8.n_2.
// g8.j_2 is one, so a function that returns it reaches the real flatMap as a MaybeSource.
package g8;

import io.reactivex.MaybeSource;

public interface n_2<T> extends MaybeSource<T> {
}
