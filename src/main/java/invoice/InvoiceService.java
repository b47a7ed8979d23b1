package invoice;

import android.text.TextUtils;

import client.ClientManager;
import mail.MailApi;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

/** Asks the taxi service for an invoice that tops up a client's account; it is mailed to the client. */
public class InvoiceService {

    /** A client without an e-mail gets MailApi.NoMailException, and no request is sent. */
    public static Boolean createInvoice(CreateInvoiceParam param) throws Exception {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null || TextUtils.isEmpty(client.getMail())) {
            throw new MailApi.NoMailException();
        }
        return ServerApi.post("/payment/invoice", param, Boolean.class);
    }
}
