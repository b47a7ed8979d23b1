package dd;

/** Whether the order was changed before it is sent again. */
public class OrderEditState {

    private static final OrderEditState INSTANCE = new OrderEditState();

    private boolean orderChanged;

    public static OrderEditState getInstance() {
        return INSTANCE;
    }

    public void setOrderChanged(boolean changed) {
        orderChanged = changed;
    }
}
