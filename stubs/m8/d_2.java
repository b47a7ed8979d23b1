// Stand-in for io.reactivex.functions.Consumer (RxJava 2) under the shrunk name the app calls, m8.d_2.
package m8;

import io.reactivex.functions.Consumer;

public interface d_2<T> extends Consumer<T> {
}
