// Stand-in for io.reactivex.functions.Action (RxJava 2) under the shrunk name the app calls, m8.a_2.
package m8;

import io.reactivex.functions.Action;

public interface a_2 extends Action {
}
