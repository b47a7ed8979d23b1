// Stand-in for org.reactivestreams.Publisher under the shrunk name the app calls, kb.a_2.
// g8.f_2 is one, so a function that returns it reaches the real Flowable operators as a Publisher.
package kb;

import org.reactivestreams.Publisher;

public interface a_2<T> extends Publisher<T> {
}
