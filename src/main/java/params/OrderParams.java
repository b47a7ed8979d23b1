package params;

import java.util.List;

import core.AppController;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/** The order's parameters as the order screen reads them: the auction and the crews free for it. */
public class OrderParams {

    private static final OrderParams INSTANCE = new OrderParams();

    public static OrderParams getInstance() {
        return INSTANCE;
    }

    public boolean isAuctionEnabled() {
        return AppController.getInstance().isAuctionEnabled();
    }

    public boolean isAuctionStarted() {
        return AppController.getInstance().isAuctionStarted();
    }

    /** The free crews the last availability check found. */
    public List<CrewInfo> getAvailableCrews() {
        return AppController.getInstance().getAvailableCrews();
    }
}
