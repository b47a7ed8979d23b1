// Stand-in for io.reactivex.schedulers.Schedulers (RxJava 2) under the shrunk name the app calls, f9.a_2.
package f9;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {

    private a_2() {
    }

    /** Schedulers.io(). */
    public static Scheduler b() {
        return Schedulers.io();
    }
}
