// Stand-in for io.reactivex.disposables.Disposable (RxJava 2) under the shrunk name the app calls, j8.b_2:
// it holds the real Disposable that a subscribe returned.
package j8;

import io.reactivex.disposables.Disposable;

public final class b_2 {

    final Disposable disposable;

    public b_2(Disposable disposable) {
        this.disposable = disposable;
    }

    /** dispose() */
    public void f() {
        disposable.dispose();
    }

    /** isDisposed() */
    public boolean i() {
        return disposable.isDisposed();
    }
}
