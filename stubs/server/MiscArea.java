package server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The taxi service stand-in's misc area: promo and referral codes (a code is checked and, when
 * valid, applied to the client once, with its discount; a client may use one referral code, never
 * its own), the client's promotion profile, news read or unread by each client, the clients'
 * order history (finished orders are added with {@link #addFinishedOrder}), the company's
 * customization with the app settings, the service's clock, and the trips' photos that the history's media name.
 */
public class MiscArea {

    /** The discount of a referral code, in percent. */
    static final int REFERRAL_DISCOUNT = 10;

    /** A code the service took from a client. */
    public static class AppliedCode {
        public String code;
        public String kind;
        public int discount;
    }

    /** A piece of news; read tells whether the asking client read it. */
    public static class News {
        public long id;
        public String title;
        public String text;
        public long date;
        public boolean read;
    }

    /** A finished order in a client's history. */
    public static class HistoryItem {
        public long orderId;
        public long date;
        public double cost;
        public String departure;
        public String arrival;
        public List<String> media = new ArrayList<>();
    }

    /** The company's app settings, sent with the customization (flags, numbers, lists by name). */
    public final Map<String, Object> settings = new HashMap<>();
    /** Whether the company takes orders: Ok, Suspended or Closed. */
    public volatile String workStatus = "Ok";
    /** The referral campaign's code, offered to clients who used no referral code; null: no campaign. */
    public volatile String referralCampaign = "FRIENDS";

    private final TaxiServer server;
    private final Map<String, Integer> promoCodes = new HashMap<>();
    private final Map<Long, List<AppliedCode>> applied = new HashMap<>();
    private final List<News> news = new ArrayList<>();
    private final Map<Long, Set<Long>> read = new HashMap<>();
    private final Map<Long, List<HistoryItem>> history = new HashMap<>();

    MiscArea(TaxiServer server) {
        this.server = server;
        for (String flag : new String[]{"news_enabled", "cancel_screen_enabled", "crews_choice_enabled",
                "available_crews_enabled", "road_events_enabled", "route_transport_enabled"}) {
            settings.put(flag, true);
        }
        settings.put("crew_options", new ArrayList<String>());
        settings.put("min_app_version", 0);
        addPromoCode("WELCOME10", 10);
        addNews("Welcome", "Order a taxi in two taps.");
        server.route("GET", "/promotion", this::promotion);
        server.route("POST", "/promo/check", this::check);
        server.route("GET", "/promo/codes", this::codes);
        server.route("GET", "/news", this::news);
        server.route("POST", "/news/read", this::markRead);
        server.route("GET", "/history", r -> history(client(r).id));
        server.route("GET", "/customization", r -> Map.of("work_status", workStatus, "timestamp", System.currentTimeMillis(), "settings", settings));
        server.route("GET", "/company", r -> Map.of("name", "Taxophone", "phone", "78000000000", "timestamp", System.currentTimeMillis()));
        server.route("GET", "/server_time", r -> Map.of("time", System.currentTimeMillis()));
        server.route("GET", "/media/photo", r -> photo(Long.parseLong(r.query.get("order_id"))));
    }

    /** The photo of a trip (or the special crew type's agreement): a plain placeholder, one solid colour made from the id, as a PNG. */
    static byte[] photo(long id) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color((int) (id * 0x2F6B9D) & 0xFFFFFF));
        graphics.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    private ClientArea.Client client(TaxiServer.Request request) throws TaxiServer.Refusal {
        return server.clients.client(request);
    }

    /** Adds a promo code with its discount in percent. */
    public synchronized void addPromoCode(String code, int percent) {
        promoCodes.put(code.toUpperCase(), percent);
    }

    /** Publishes a piece of news now; its id. */
    public synchronized long addNews(String title, String text) {
        News item = new News();
        item.id = news.size() + 1;
        item.title = title;
        item.text = text;
        item.date = System.currentTimeMillis();
        news.add(item);
        return item.id;
    }

    /** Adds a finished order, with the addresses of its media, to the client's history (the order area calls it when an order's payment is defined). */
    public synchronized void addFinishedOrder(long clientId, long orderId, double cost, String departure, String arrival, String... media) {
        HistoryItem item = new HistoryItem();
        item.orderId = orderId;
        item.date = System.currentTimeMillis();
        item.cost = cost;
        item.departure = departure;
        item.arrival = arrival;
        item.media.addAll(java.util.Arrays.asList(media));
        history(clientId).add(0, item);
    }

    private synchronized List<HistoryItem> history(long clientId) {
        return history.computeIfAbsent(clientId, id -> new ArrayList<>());
    }

    private synchronized List<AppliedCode> applied(long clientId) {
        return applied.computeIfAbsent(clientId, id -> new ArrayList<>());
    }

    /** {code} -> the applied code; unknown codes 404, used ones and the client's own referral code 409. */
    private synchronized Object check(TaxiServer.Request request) throws TaxiServer.Refusal {
        ClientArea.Client client = client(request);
        String code = request.string("code") == null ? "" : request.string("code").trim().toUpperCase();
        for (AppliedCode used : applied(client.id)) {
            if (used.code.equals(code)) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_CONFLICT, "Code already used");
        }
        AppliedCode result = new AppliedCode();
        result.code = code;
        if (promoCodes.containsKey(code)) {
            if (!client.canUsePromoCodes) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_FORBIDDEN, "Promo codes are off for the client");
            result.kind = "promo";
            result.discount = promoCodes.get(code);
        } else {
            ClientArea.Client owner = server.clients.findByRefCode(code);
            if (owner == null && !code.equals(referralCampaign)) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "Unknown code");
            if (owner == client) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_CONFLICT, "Own referral code");
            if (!client.canUseReferralCodes || client.refCodeFromUsersUsed) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_CONFLICT, "Referral code already used");
            client.refCodeFromUsers = code;
            client.refCodeFromUsersUsed = true;
            result.kind = "referral";
            result.discount = REFERRAL_DISCOUNT;
        }
        applied(client.id).add(result);
        TaxiServer.log("client " + client.id + " applied " + result.kind + " code " + code + " (" + result.discount + "%)");
        return result;
    }

    /** ?client_id -> the codes the client applied. */
    private synchronized Object codes(TaxiServer.Request request) throws TaxiServer.Refusal {
        ClientArea.Client client = client(request);
        if (client.id != Long.parseLong(request.query.get("client_id"))) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_FORBIDDEN, "Another client");
        return applied(client.id);
    }

    /** The client, the referral campaign open to it, whether a promo code of its is in force, route transport. */
    private synchronized Object promotion(TaxiServer.Request request) throws TaxiServer.Refusal {
        ClientArea.Client client = client(request);
        boolean promo = false;
        for (AppliedCode code : applied(client.id)) promo |= code.kind.equals("promo");
        Map<String, Object> referral = new HashMap<>();
        referral.put("enabled", referralCampaign != null && client.canUseReferralCodes && !client.refCodeFromUsersUsed);
        referral.put("code", referralCampaign);
        return Map.of("client", client, "referral_settings", referral, "promo_flag", promo,
                "route_transport_enabled", Boolean.TRUE.equals(settings.get("route_transport_enabled")));
    }

    /** The news, newest first, each marked read or not for the asking client. */
    private synchronized Object news(TaxiServer.Request request) throws TaxiServer.Refusal {
        Set<Long> readIds = read.computeIfAbsent(client(request).id, id -> new HashSet<>());
        List<News> answer = new ArrayList<>();
        for (News item : news) {
            News copy = server.gson.fromJson(server.gson.toJson(item), News.class);
            copy.read = readIds.contains(item.id);
            answer.add(0, copy);
        }
        return answer;
    }

    /** {id} -> the news read by the client. */
    private synchronized Object markRead(TaxiServer.Request request) throws TaxiServer.Refusal {
        long id = request.body.get("id").getAsLong();
        if (id < 1 || id > news.size()) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "Unknown news");
        read.computeIfAbsent(client(request).id, key -> new HashSet<>()).add(id);
        return Map.of("id", id, "read", true);
    }
}
