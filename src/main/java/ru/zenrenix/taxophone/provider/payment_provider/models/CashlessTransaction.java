package ru.zenrenix.taxophone.provider.payment_provider.models;

/** A payment from the client's cashless account, or a wallet refill. */
public class CashlessTransaction extends BaseTransaction {
}
