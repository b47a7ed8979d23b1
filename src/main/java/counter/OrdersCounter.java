package counter;

/** How many current orders the client has beside the current one, as the last look at them found. */
public class OrdersCounter {

    private static final OrdersCounter INSTANCE = new OrdersCounter();

    private int count;

    public static OrdersCounter getInstance() {
        return INSTANCE;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
