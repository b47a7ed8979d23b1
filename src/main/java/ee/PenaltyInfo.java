package ee;

/** The penalty the client pays for cancelling the order now; none until the service names one. */
public class PenaltyInfo {

    private static final PenaltyInfo INSTANCE = new PenaltyInfo();

    private double amount;

    public static PenaltyInfo getInstance() {
        return INSTANCE;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
