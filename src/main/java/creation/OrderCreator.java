package creation;

import core.AppController;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

/** Sends the order being built to the service. */
public class OrderCreator {

    public Single<OrderForCreatingResponse> create() {
        return AppController.getInstance().createOrder();
    }
}
