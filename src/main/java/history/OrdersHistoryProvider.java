package history;

import java.util.Arrays;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import media.MediaProvider;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The client's order history on the taxi service: loaded once and kept until the kept items are
 * set again, and the item that is open, whose media MediaProvider holds.
 */
public class OrdersHistoryProvider {

    private static final OrdersHistoryProvider INSTANCE = new OrdersHistoryProvider();

    private List<OrdersHistoryItem> cachedItems;
    private OrdersHistoryItem selectedItem;

    public static OrdersHistoryProvider getInstance() {
        return INSTANCE;
    }

    /** The kept items, or the service's history when none are kept (then kept). */
    public Single<List<OrdersHistoryItem>> loadHistory() {
        return Single.fromCallable(() -> {
            List<OrdersHistoryItem> items = getCachedItems();
            if (items == null) setCachedItems(items = Arrays.asList(ServerApi.get("/history", OrdersHistoryItem[].class)));
            return items;
        });
    }

    private synchronized List<OrdersHistoryItem> getCachedItems() {
        return cachedItems;
    }

    /** Keeps these items as the history; null drops them, so that the next load asks the service. */
    public synchronized void setCachedItems(List<OrdersHistoryItem> items) {
        cachedItems = items;
    }

    /** Opens this item: its media go to MediaProvider. */
    public synchronized void setSelectedItem(OrdersHistoryItem item) {
        selectedItem = item;
        MediaProvider.getInstance().setMediaItems(item == null ? null : item.getMedia());
    }

    public synchronized OrdersHistoryItem getSelectedItem() {
        return selectedItem;
    }

    /** Closes the open item and drops its media. */
    public Completable clearMedia() {
        return Completable.fromAction(() -> setSelectedItem(null));
    }
}
