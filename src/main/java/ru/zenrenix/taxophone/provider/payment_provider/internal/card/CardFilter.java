package ru.zenrenix.taxophone.provider.payment_provider.internal.card;

import java.util.List;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import storage.CardStorage;
import storage.PaymentFlags;

/** The stored cards that may pay now: SberPay cards only where SberPay is allowed. */
public class CardFilter {

    public static List<CardForStorage> getFilteredCards() {
        List<CardForStorage> cards = CardStorage.getCards();
        if (!PaymentFlags.isSberPayAllowed()) cards.removeIf(CardForStorage::isSberPayCard);
        return cards;
    }
}
