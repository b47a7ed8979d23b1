package ru.zenrenix.taxophone.provider.payment_provider.internal.card;

import androidx.core.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import storage.CardStorage;

/** The client's cards on the taxi service's payment gate: listed, added, bound, deleted, shared with the family. */
public class CardManager {

    private static List<CardForStorage> list(String path) throws IOException {
        return new ArrayList<>(Arrays.asList(ServerApi.get(path, CardForStorage[].class)));
    }

    /** The cards: the stored ones when useCache finds some, else the gate's; SberPay cards only with withSberPay. */
    public static List<CardForStorage> loadCards(boolean useCache, boolean withSberPay) throws IOException {
        List<CardForStorage> cards = useCache ? CardStorage.getCards() : new ArrayList<>();
        if (cards.isEmpty()) cards = list("/payment/cards");
        if (!withSberPay) cards.removeIf(CardForStorage::isSberPayCard);
        return cards;
    }

    /** The gate's cards, and whether they differ from the count stored before. */
    public static Pair<List<CardForStorage>, Boolean> loadCardsWithTimeout(int count, long timeoutMs) throws IOException {
        List<CardForStorage> cards = list("/payment/cards");
        return new Pair<>(cards, cards.size() != count);
    }

    /** The cards of a family owner, by the owner's payment gate id. */
    public static List<CardForStorage> loadOwnerCards(boolean refresh, String ownerId, boolean withSberPay) throws IOException {
        List<CardForStorage> cards = list("/payment/cards/owner?owner_id=" + ownerId);
        if (!withSberPay) cards.removeIf(CardForStorage::isSberPayCard);
        return cards;
    }

    public static CardForStorage addCard(CardForGate card, String paymentKey) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("card", card);
        body.put("payment_key", paymentKey);
        return ServerApi.post("/payment/cards/add", body, CardForStorage.class);
    }

    /** Binds the card through its bank: the answer may name the bank page that confirms it. */
    public static CommonCard bindCard(CardForGate card, boolean cashOnly, String deeplink) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("card", card);
        body.put("cash_only", cashOnly);
        body.put("deeplink", deeplink);
        return ServerApi.post("/payment/cards/bind", body, CardForGate.class);
    }

    /** False when the gate has no such card or refuses. */
    public static Boolean deleteCard(String cardId) {
        Map<String, Object> body = new HashMap<>();
        body.put("card_id", cardId);
        try {
            return ServerApi.post("/payment/cards/delete", body, Boolean.class);
        } catch (IOException e) {
            return false;
        }
    }

    public static Boolean setFamilyAvailable(String cardId, boolean available) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("card_id", cardId);
        body.put("available", available);
        return ServerApi.post("/payment/cards/family", body, Boolean.class);
    }
}
