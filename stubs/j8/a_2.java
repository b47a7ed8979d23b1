// Stand-in for io.reactivex.disposables.CompositeDisposable (RxJava 2) under the shrunk name the app
// calls, j8.a_2.
package j8;

import io.reactivex.disposables.CompositeDisposable;

public final class a_2 {

    private final CompositeDisposable disposables = new CompositeDisposable();

    /** add(Disposable) */
    public boolean c(b_2 d) {
        return disposables.add(d.disposable);
    }

    /** clear() */
    public void e() {
        disposables.clear();
    }

    /** dispose() */
    public void f() {
        disposables.dispose();
    }

    /** isDisposed() */
    public boolean i() {
        return disposables.isDisposed();
    }
}
