package server;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The taxi service stand-in's sign-in and client area: sends a sign-in code to a phone (made here
 * and printed to the log), checks it and hands out a token, keeps the clients' profiles, and sends
 * a link (printed to the log) that confirms a new mail.
 */
public class ClientArea {

    /** The phone template: each # is a digit. */
    static final String PHONE_TEMPLATE = "+7 (###) ###-##-##";
    static final String PHONE_PREFIX = "+7";

    /** A client as the service keeps and sends it. */
    public static class Client {
        public long id;
        public String name;
        public String phone;
        public String mail;
        public boolean mailConfirmed;
        public String birthday;
        public double rating = 5.0;
        public String clientType = "INDIVIDUAL";
        public boolean useCashlessAccount;
        /** The bonus balance: the most bonus an order may take. */
        public double bonusMaxValue = 150;
        public boolean canUsePromoCodes = true;
        public boolean canUseReferralCodes = true;
        /** The client's own referral code; the referral code of another client it applied. */
        public String refCodeForSharing;
        public String refCodeFromUsers;
        public boolean refCodeFromUsersUsed;
        /** Auction orders and route transport are open to every client; the city's crew types and routes say where they run. */
        public boolean canUseAuctionOrders = true;
        public boolean useRouteTransport = true;
    }

    /** How long a phone waits before it may ask for another code. */
    public int codeResendSeconds = 30;
    /** The code and the mail link sent last, as the log shows them. */
    public volatile String lastCode;
    public volatile String lastMailLink;

    private final TaxiServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> codeTimes = new HashMap<>();
    private final Map<String, Client> byPhone = new HashMap<>();
    private final Map<String, Client> byToken = new HashMap<>();
    private final Map<String, Client> byMailKey = new HashMap<>();

    ClientArea(TaxiServer server) {
        this.server = server;
        server.route("GET", "/auth/phone_mask", r -> Map.of("template", PHONE_TEMPLATE, "prefix", PHONE_PREFIX));
        server.route("POST", "/auth/code", this::sendCode);
        server.route("POST", "/auth/check", this::checkCode);
        server.route("GET", "/client", r -> client(r));
        server.route("POST", "/client", this::updateClient);
        server.route("GET", "/mail/confirm", this::confirmMail);
    }

    /** The client who signed in with this phone, or null. */
    public synchronized Client find(String phone) {
        return byPhone.get(phone);
    }

    /** The client whose own referral code this is, or null. */
    public synchronized Client findByRefCode(String code) {
        for (Client client : byPhone.values()) {
            if (code.equals(client.refCodeForSharing)) return client;
        }
        return null;
    }

    /** {phone} -> {next_request_seconds}; the code goes to the log. */
    private synchronized Object sendCode(TaxiServer.Request request) throws TaxiServer.Refusal {
        String phone = phone(request);
        Long last = codeTimes.get(phone);
        if (last != null && System.currentTimeMillis() - last < codeResendSeconds * 1000L) {
            throw new TaxiServer.Refusal(429, "Too early for a new code");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        codeTimes.put(phone, System.currentTimeMillis());
        lastCode = code;
        TaxiServer.log("sign-in code for " + phone + ": " + code);
        return Map.of("next_request_seconds", codeResendSeconds);
    }

    /** {phone, code, name} -> {token, client}; a wrong code is refused with 403. */
    private synchronized Object checkCode(TaxiServer.Request request) throws TaxiServer.Refusal {
        String phone = phone(request);
        String code = request.string("code");
        if (code == null || !code.equals(codes.get(phone))) {
            throw new TaxiServer.Refusal(HttpURLConnection.HTTP_FORBIDDEN, "Wrong code");
        }
        codes.remove(phone);
        Client client = byPhone.get(phone);
        if (client == null) {
            client = new Client();
            client.id = byPhone.size() + 1;
            client.phone = phone;
            client.refCodeForSharing = "REF" + client.id;
            byPhone.put(phone, client);
        }
        String name = request.string("name");
        if (name != null && !name.isEmpty()) client.name = name;
        String token = UUID.randomUUID().toString();
        byToken.put(token, client);
        return Map.of("token", token, "client", client);
    }

    /** The client the request's token signed in, or a 401 refusal. */
    synchronized Client client(TaxiServer.Request request) throws TaxiServer.Refusal {
        Client client = byToken.get(request.token);
        if (client == null) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_UNAUTHORIZED, "Not signed in");
        return client;
    }

    /** {name, mail, birthday} -> the client; a new mail waits for its link. */
    private synchronized Object updateClient(TaxiServer.Request request) throws TaxiServer.Refusal {
        Client client = client(request);
        String name = request.string("name");
        if (name == null || name.trim().isEmpty()) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Empty name");
        client.name = name.trim();
        client.birthday = request.string("birthday");
        String mail = request.string("mail");
        if (mail != null && !mail.isEmpty() && !mail.equals(client.mail)) {
            String key = UUID.randomUUID().toString();
            byMailKey.put(key, client);
            client.mailConfirmed = false;
            lastMailLink = server.getAddress() + "/mail/confirm?key=" + key;
            TaxiServer.log("mail to " + mail + ": confirm with " + lastMailLink);
        }
        client.mail = mail;
        return client;
    }

    private synchronized Object confirmMail(TaxiServer.Request request) throws TaxiServer.Refusal {
        Client client = byMailKey.remove(request.query.get("key"));
        if (client == null) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "Unknown link");
        client.mailConfirmed = true;
        return Map.of("confirmed", true);
    }

    private static String phone(TaxiServer.Request request) throws TaxiServer.Refusal {
        String phone = request.string("phone");
        if (phone == null || !phone.matches("\\d{11}")) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Bad phone");
        return phone;
    }
}
