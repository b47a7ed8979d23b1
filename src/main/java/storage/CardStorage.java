/*
 * Keeps lists of CardForStorage as JSON text in the "cards" SharedPreferences file: the client's
 * own list under the key "cards", and one list per owner under "owner_" followed by the owner id.
 * Nothing is cached, so each read parses the stored text afresh. Each change to the client's list
 * reads the whole list, changes it in memory and writes the whole list back.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

/**
 * The client's cards, and the cards of each family owner (by the owner's payment gate id), kept as
 * JSON in SharedPreferences.
 */
public class CardStorage {

    private static final String CARDS = "cards";
    private static final String OWNER = "owner_";

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("cards", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]" and so gives an empty list; Gson gives null for stored text such
     * as "null", and the fallback turns that into an empty, changeable list too, so callers such
     * as saveCard can add to the result.
     */
    private static List<CardForStorage> read(String key) {
        List<CardForStorage> cards = new Gson().fromJson(prefs().getString(key, "[]"),
                new TypeToken<List<CardForStorage>>() {}.getType());
        return cards != null ? cards : new ArrayList<>();
    }

    private static void write(String key, List<CardForStorage> cards) {
        prefs().edit().putString(key, new Gson().toJson(cards)).apply();
    }

    public static List<CardForStorage> getCards() {
        return read(CARDS);
    }

    public static void saveCards(List<CardForStorage> cards) {
        write(CARDS, cards);
    }

    /**
     * Appends without looking for the same card id, so saving one card twice stores two entries.
     */
    public static void saveCard(CardForStorage card) {
        List<CardForStorage> cards = getCards();
        cards.add(card);
        saveCards(cards);
    }

    public static void removeCard(CardForStorage card) {
        List<CardForStorage> cards = getCards();
        // Matches on getCardId rather than on the object, and removes every entry with that id,
        // duplicates included.
        cards.removeIf(stored -> stored.getCardId().equals(card.getCardId()));
        saveCards(cards);
    }

    public static int getCardCount() {
        return getCards().size();
    }

    public static void clearCards() {
        prefs().edit().remove(CARDS).apply();
    }

    public static List<CardForStorage> getOwnerCards(String ownerId) {
        return read(OWNER + ownerId);
    }

    public static void saveOwnerCards(String ownerId, List<CardForStorage> cards) {
        write(OWNER + ownerId, cards);
    }

    public static void clearOwnerCards() {
        SharedPreferences.Editor editor = prefs().edit();
        // The key "cards" does not start with "owner_", so only the owner lists go, for all owners
        // at once, in one apply.
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(OWNER)) editor.remove(key);
        }
        editor.apply();
    }
}
