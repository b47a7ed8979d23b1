package dialogs;

/** Holds the answer of the dialog that offers to fill the client's funds when they fall short. */
public final class FundsCallbackHost {

    private FundsCallbackHost() {
    }

    /** Told whether the client went to fill the funds or gave up. */
    public interface Callback {
        void onFillFunds();

        void onCancel();
    }
}
