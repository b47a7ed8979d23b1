package creation;

import core.AppController;
import g8.t_2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

/** Sends the order being built to the service. */
public class OrderCreator {

    public t_2<OrderForCreatingResponse> create() {
        return AppController.getInstance().createOrder();
    }
}
