package ru.zenrenix.taxophone.provider.order_provider.models.auction;

/** An auction request: the client's own price for the order, or, with crewId set, that crew's offer taken. */
public class AuctionRequestParam {

    public final long orderId;
    public final int price;
    /** The crew whose offer is taken; 0 for the client's own price. */
    public long crewId;

    public AuctionRequestParam(long orderId, int price) {
        this.orderId = orderId;
        this.price = price;
    }
}
