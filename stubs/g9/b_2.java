// Stand-in for io.reactivex.subjects.PublishSubject (RxJava 2) under the shrunk name the app calls, g9.b_2:
// an Observable (g8.o_2) over the real subject, and an Observer that hands what it gets on to it.
package g9;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

public class b_2<T> extends g8.o_2<T> implements Observer<T> {

    private final PublishSubject<T> subject;

    private b_2(PublishSubject<T> subject) {
        super(subject);
        this.subject = subject;
    }

    /** create() */
    public static <T> b_2<T> j0() {
        return new b_2<>(PublishSubject.create());
    }

    /** onNext(T) */
    public void c(T value) {
        subject.onNext(value);
    }

    @Override
    public void onSubscribe(Disposable d) {
        subject.onSubscribe(d);
    }

    @Override
    public void onNext(T value) {
        subject.onNext(value);
    }

    @Override
    public void onError(Throwable e) {
        subject.onError(e);
    }

    @Override
    public void onComplete() {
        subject.onComplete();
    }
}
