package expenses;

import java.util.ArrayList;
import java.util.List;

/** The client's expenses waiting to be added to the order. */
public class ExpensesManager {

    private static final ExpensesManager INSTANCE = new ExpensesManager();

    private final List<Object> expenses = new ArrayList<>();

    public static ExpensesManager getInstance() {
        return INSTANCE;
    }

    public List<Object> getExpenses() {
        return expenses;
    }
}
