package invoice;

import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

/** Asks the taxi service for an invoice that tops up a client's account; it is mailed to the client. */
public class InvoiceService {

    public static Boolean createInvoice(CreateInvoiceParam param) throws Exception {
        return ServerApi.post("/payment/invoice", param, Boolean.class);
    }
}
