package ru.zenrenix.taxophone.provider.payment_provider.models;

/** Tips for the driver, paid by card. */
public class TipsTransaction extends BaseTransaction {
}
