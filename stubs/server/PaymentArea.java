package server;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The taxi service stand-in's payments: the client's payment settings, its cards (checked and
 * kept in memory), the card payment of each order (made once, charged to a card, moving on at each
 * poll until paid; a charge from CONFIRM_FROM up waits for the bank's code, which goes to the log),
 * tips and cashless transactions, top-up invoices, device info and the split of a bill, where the
 * bonus may not pass the client's balance. Google Pay and SberPay are not served: their
 * transactions are refused and a SberPay binding names no bank page.
 */
public class PaymentArea {

    /** Charges of this sum and more wait for the bank's code. */
    static final double CONFIRM_FROM = 1000;
    /** The card's commission, as a share of a held sum. */
    static final double COMMISSION_RATE = 0.02;

    /** A card as the service keeps and sends it. */
    public static class Card {
        public String cardId;
        public String mask;
        public boolean sberPay;
        public boolean familyAvailable;
    }

    /** The card payment of an order. */
    public static class Payment {
        public String paymentId;
        public long orderId;
        public String status = "new";
        public String confirmation;
        public String commission;
        transient String code;
    }

    /** A tips or cashless transaction. */
    public static class Transaction {
        public String paymentId;
        public String status;
    }

    /** The bank's code and the invoice sent last, as the log shows them. */
    public volatile String lastCode;
    public volatile String lastInvoice;

    private final TaxiServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, List<Card>> cards = new HashMap<>();
    private final Map<Long, Payment> byOrder = new HashMap<>();
    private final Map<String, Payment> byId = new HashMap<>();
    private final Map<String, Transaction> tips = new HashMap<>();
    private final Map<String, Transaction> cashless = new HashMap<>();

    PaymentArea(TaxiServer server) {
        this.server = server;
        server.route("GET", "/payment/settings", this::settings);
        server.route("GET", "/payment/cards", r -> cards(client(r).id));
        server.route("GET", "/payment/cards/owner", r -> cards(Long.parseLong(r.query.get("owner_id"))));
        server.route("POST", "/payment/cards/add", this::addCard);
        server.route("POST", "/payment/cards/bind", r -> new HashMap<>());
        server.route("POST", "/payment/cards/delete", this::deleteCard);
        server.route("POST", "/payment/cards/family", this::setFamilyAvailable);
        server.route("POST", "/payment/order", r -> advance(orderPayment(r.body.get("order_id").getAsLong())));
        server.route("GET", "/payment/payment", r -> advance(payment(r.query.get("id"))));
        server.route("GET", "/payment/status", r -> advance(orderPayment(Long.parseLong(r.query.get("order_id")))));
        server.route("POST", "/payment/charge", this::charge);
        server.route("POST", "/payment/hold", this::hold);
        server.route("POST", "/payment/confirm", this::confirm);
        server.route("POST", "/payment/tips", this::createTips);
        server.route("GET", "/payment/tips", r -> advance(transaction(tips, r.query.get("id"))));
        server.route("POST", "/payment/cashless", this::createCashless);
        server.route("GET", "/payment/cashless", r -> transaction(cashless, r.query.get("id")));
        server.route("POST", "/payment/invoice", this::invoice);
        server.route("GET", "/payment/device", r -> Map.of("device_id", r.query.get("device_id"), "session_id", UUID.randomUUID().toString()));
        server.route("POST", "/payment/sums", this::sums);
        for (String path : new String[]{"/payment/wallet/create", "/payment/wallet/update", "/payment/wallet/refill"}) {
            server.route("POST", path, r -> {
                throw new TaxiServer.Refusal(HttpURLConnection.HTTP_UNAVAILABLE, "wallet_unavailable");
            });
        }
    }

    private ClientArea.Client client(TaxiServer.Request request) throws TaxiServer.Refusal {
        return server.clients.client(request);
    }

    /** The settings of the signed-in client: cash and cards are allowed, cashless only with a cashless account. */
    private Object settings(TaxiServer.Request request) throws TaxiServer.Refusal {
        ClientArea.Client client = client(request);
        Map<String, Object> settings = new HashMap<>();
        for (String flag : new String[]{"payment_allowed", "card_payment_allowed", "cards_allowed", "cash_allowed",
                "cash_payment_allowed", "cashless_possible", "bonus_available", "bonus_enabled", "promotions_enabled"}) {
            settings.put(flag, true);
        }
        settings.put("cashless_available", client.useCashlessAccount);
        settings.put("payment_provider", "bisys");
        settings.put("provider_mode", "webform");
        settings.put("payment_merchant", "1");
        settings.put("merchant_id", "taxophone");
        settings.put("gate_merchant_id", "taxophone-gate");
        settings.put("commission_rate", COMMISSION_RATE);
        return settings;
    }

    private synchronized List<Card> cards(long clientId) {
        return cards.computeIfAbsent(clientId, id -> new ArrayList<>());
    }

    private synchronized Card findCard(long clientId, String cardId) {
        for (Card card : cards(clientId)) {
            if (card.cardId.equals(cardId)) return card;
        }
        return null;
    }

    /** {card: {number, holder, expiry, cvv, card_id}} -> the card; the number must pass the Luhn check. */
    private synchronized Object addCard(TaxiServer.Request request) throws TaxiServer.Refusal {
        ClientArea.Client client = client(request);
        JsonObject given = request.body.getAsJsonObject("card");
        String number = given.get("number").getAsString().replaceAll("[^0-9]", "");
        String expiry = given.has("expiry") ? given.get("expiry").getAsString() : "";
        String cvv = given.has("cvv") ? given.get("cvv").getAsString() : "";
        String holder = given.has("holder") ? given.get("holder").getAsString().trim() : "";
        String cardId = given.has("card_id") ? given.get("card_id").getAsString() : "";
        if (number.length() < 16 || number.length() > 19 || !luhn(number)) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Bad card number");
        if (holder.isEmpty()) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "No card holder");
        if (!expiry.matches("(0[1-9]|1[0-2])/?\\d{2}")) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Bad expiry");
        if (!cvv.matches("\\d{3}")) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Bad CVV");
        Card card = new Card();
        // A card registered before (its id given) is completed under that id.
        card.cardId = cardId.isEmpty() ? "card-" + UUID.randomUUID() : cardId;
        card.mask = "**** " + number.substring(number.length() - 4);
        cards(client.id).add(card);
        TaxiServer.log("card " + card.mask + " added for client " + client.id);
        return card;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private synchronized Object deleteCard(TaxiServer.Request request) throws TaxiServer.Refusal {
        Card card = findCard(client(request).id, request.string("card_id"));
        return card != null && cards(client(request).id).remove(card);
    }

    private synchronized Object setFamilyAvailable(TaxiServer.Request request) throws TaxiServer.Refusal {
        Card card = findCard(client(request).id, request.string("card_id"));
        if (card != null) card.familyAvailable = request.body.get("available").getAsBoolean();
        return card != null;
    }

    private synchronized Payment orderPayment(long orderId) {
        return byOrder.computeIfAbsent(orderId, id -> {
            Payment payment = new Payment();
            payment.paymentId = "pay-" + UUID.randomUUID();
            payment.orderId = id;
            byId.put(payment.paymentId, payment);
            return payment;
        });
    }

    private synchronized Payment payment(String paymentId) throws TaxiServer.Refusal {
        Payment payment = byId.get(paymentId);
        if (payment == null) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "Unknown payment");
        return payment;
    }

    /** A charge under way is done by the next look at it. */
    private synchronized Payment advance(Payment payment) {
        Payment seen = new Payment();
        seen.paymentId = payment.paymentId;
        seen.orderId = payment.orderId;
        seen.status = payment.status;
        seen.confirmation = payment.confirmation;
        seen.commission = payment.commission;
        if (payment.status.equals("in_progress")) payment.status = "success";
        if (payment.status.equals("success")) server.orders.cardPaid(payment.orderId);
        return seen;
    }

    /** {payment_id or order_id, card_id, amount, owner_id} -> the payment, charged to a card of the client (or owner). */
    private synchronized Object charge(TaxiServer.Request request) throws TaxiServer.Refusal {
        ClientArea.Client client = client(request);
        Payment payment = request.body.has("payment_id") ? payment(request.string("payment_id"))
                : orderPayment(request.body.get("order_id").getAsLong());
        if (payment.status.equals("success")) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_CONFLICT, "order_state");
        String owner = request.string("owner_id");
        double amount = request.body.has("amount") ? request.body.get("amount").getAsDouble() : 0;
        if (findCard(owner != null ? Long.parseLong(owner) : client.id, request.string("card_id")) == null) {
            payment.status = "failed";
        } else if (amount >= CONFIRM_FROM) {
            payment.status = "waiting_confirmation";
            payment.confirmation = "amount";
            payment.code = String.format("%04d", random.nextInt(10000));
            lastCode = payment.code;
            TaxiServer.log("bank code for payment " + payment.paymentId + ": " + payment.code);
        } else {
            payment.status = "in_progress";
        }
        return advance(payment);
    }

    /** {payment_id, code} -> the payment: the right code lets the charge go on, a wrong one fails it. */
    private synchronized Object confirm(TaxiServer.Request request) throws TaxiServer.Refusal {
        Payment payment = payment(request.string("payment_id"));
        if (!payment.status.equals("waiting_confirmation")) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_CONFLICT, "order_state");
        payment.status = request.string("code") != null && request.string("code").equals(payment.code) ? "in_progress" : "failed";
        return advance(payment);
    }

    /** {order_id, card_id, amount} -> the order's payment with the card's commission on the sum; a positive sum is held. */
    private synchronized Object hold(TaxiServer.Request request) throws TaxiServer.Refusal {
        Payment payment = orderPayment(request.body.get("order_id").getAsLong());
        if (findCard(client(request).id, request.string("card_id")) == null) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Unknown card");
        payment.commission = String.valueOf(request.body.get("amount").getAsDouble() * COMMISSION_RATE);
        OrderArea.Order order = server.orders.find(payment.orderId);
        if (order != null && request.body.get("amount").getAsDouble() > 0) order.autoPayment = "success";
        return advance(payment);
    }

    private synchronized Transaction transaction(Map<String, Transaction> kind, String id) throws TaxiServer.Refusal {
        Transaction transaction = kind.get(id);
        if (transaction == null) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "Unknown transaction");
        return transaction;
    }

    private synchronized Transaction advance(Transaction transaction) {
        Transaction seen = new Transaction();
        seen.paymentId = transaction.paymentId;
        seen.status = transaction.status;
        if (transaction.status.equals("IN_PROGRESS")) transaction.status = "SUCCESS";
        return seen;
    }

    private synchronized Transaction newTransaction(Map<String, Transaction> kind, boolean accepted) {
        Transaction transaction = new Transaction();
        transaction.paymentId = "tx-" + UUID.randomUUID();
        transaction.status = accepted ? "IN_PROGRESS" : "FAILED";
        kind.put(transaction.paymentId, transaction);
        return transaction;
    }

    /** {order_id, card_id, amount} -> tips, paid by a card of the client. */
    private synchronized Object createTips(TaxiServer.Request request) throws TaxiServer.Refusal {
        boolean accepted = findCard(client(request).id, request.string("card_id")) != null
                && request.body.get("amount").getAsDouble() > 0;
        return advance(newTransaction(tips, accepted));
    }

    /** {order_id, details, amount} -> paid at once from the cashless account, when the client has one. */
    private synchronized Object createCashless(TaxiServer.Request request) throws TaxiServer.Refusal {
        boolean accepted = client(request).useCashlessAccount && request.body.get("amount").getAsDouble() > 0;
        Transaction transaction = newTransaction(cashless, accepted);
        if (accepted) transaction.status = "SUCCESS";
        return transaction;
    }

    /** {client_id, amount} -> true; the invoice goes to the signed-in client's mail (the log). */
    private Object invoice(TaxiServer.Request request) throws TaxiServer.Refusal {
        ClientArea.Client client = client(request);
        double amount = request.body.get("amount").getAsDouble();
        if (amount <= 0) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Bad amount");
        lastInvoice = "invoice for " + amount + " to " + client.mail;
        TaxiServer.log(lastInvoice);
        return true;
    }

    /** {order_id, bonus, cash, cashless, card} -> accepted (sums that cover the bill define the order's payment); a paid order or too much bonus is refused. */
    private synchronized Object sums(TaxiServer.Request request) throws TaxiServer.Refusal {
        ClientArea.Client client = client(request);
        Payment payment = byOrder.get(request.body.get("order_id").getAsLong());
        if (payment != null && payment.status.equals("success")) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_CONFLICT, "order_state");
        for (String part : new String[]{"bonus", "cash", "cashless", "card"}) {
            if (request.body.get(part).getAsDouble() < 0) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Negative " + part);
        }
        if (request.body.get("bonus").getAsDouble() > client.bonusMaxValue) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "bonus");
        OrderArea.Order order = server.orders.find(request.body.get("order_id").getAsLong());
        double sum = 0;
        for (String part : new String[]{"bonus", "cash", "cashless", "card"}) sum += request.body.get(part).getAsDouble();
        if (order != null && sum >= order.cost) server.orders.payTypeDefined.add(order.orderId);
        return Map.of("result", true);
    }
}
