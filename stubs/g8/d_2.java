// Stand-in for io.reactivex.CompletableSource (RxJava 2) under the shrunk name the app calls, g8.d_2.
// g8.b_2 is one, so a function that returns it reaches the real operators as a CompletableSource.
package g8;

import io.reactivex.CompletableSource;

public interface d_2 extends CompletableSource {
}
