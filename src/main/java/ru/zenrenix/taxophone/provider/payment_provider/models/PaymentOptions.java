package ru.zenrenix.taxophone.provider.payment_provider.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The live payment choice of the current order: the way to pay (cash, cashless, card, Google Pay,
 * SberPay, QR, or cashless with cash), the card, the bonus, and how the total splits into cash,
 * cashless, card and bonus. Each sum remembers whether it changed since dropChangeFlags. Auction
 * bids are kept per crew type.
 */
public class PaymentOptions {

    private static final String CASH = "cash";
    private static final String CASHLESS = "cashless";
    private static final String CARD = "card";

    /** The card the wallet sheet paid with. */
    public static class GpayCardInfo {
        public String cardDetails;
    }

    private String paymentType;
    private String selectedCardId;
    private boolean useBonus;
    private double cashSum;
    private double cashlessSum;
    private double cardSum;
    private double bonusSum;
    private double correctedBonusSum;
    private double totalSum;
    private double cardCommission;
    private boolean cashChanged;
    private boolean cashlessChanged;
    private boolean cardChanged;
    private boolean bonusChanged;
    private String autoPaymentState;
    private String clientName;
    private DeviceInfo deviceInfo;
    private GpayTransaction gPayTransaction;
    private GpayCardInfo gPayCardInfo;
    private String gPayToken;
    private final Map<Integer, Boolean> auction = new HashMap<>();
    private final Map<Integer, Double> auctionCost = new HashMap<>();

    public boolean useCash() {
        return CASH.equals(paymentType);
    }

    public boolean useCashless() {
        return CASHLESS.equals(paymentType);
    }

    public boolean useCard() {
        return CARD.equals(paymentType);
    }

    public boolean useGooglePay() {
        return "gpay".equals(paymentType);
    }

    public boolean useSberPay() {
        return "sberpay".equals(paymentType);
    }

    public boolean useQR() {
        return "qr".equals(paymentType);
    }

    public boolean useCashlessAndCash() {
        return "cashless_cash".equals(paymentType);
    }

    public boolean useBonus() {
        return useBonus;
    }

    public void setUseCash() {
        paymentType = CASH;
    }

    public void setUseCashless() {
        paymentType = CASHLESS;
    }

    public void setUseCard(String cardId) {
        paymentType = CARD;
        selectedCardId = cardId;
    }

    public void setSelectedCardId(String cardId) {
        selectedCardId = cardId;
    }

    /** The selected card's id. */
    public String getSelectedCardId() {
        return selectedCardId;
    }

    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
    }

    public boolean isQrPaymentSystem() {
        return useQR();
    }

    public boolean isSberPaymentSystem() {
        return useSberPay();
    }

    public boolean isGooglePaymentSystem() {
        return useGooglePay();
    }

    /** The bonus pays the whole trip, e.g. 500.0 of bonus on a 500.0 total. */
    public boolean useBonusForTripWholeAmount() {
        return useBonus && totalSum > 0 && bonusSum >= totalSum;
    }

    public boolean isClientUseBankCard() {
        return useCard();
    }

    public double getCashSum() {
        return cashSum;
    }

    public void setCashSum(double sum) {
        cashChanged |= sum != cashSum;
        cashSum = sum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public void setCashlessSum(double sum) {
        cashlessChanged |= sum != cashlessSum;
        cashlessSum = sum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public void setCardSum(double sum) {
        cardChanged |= sum != cardSum;
        cardSum = sum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public void setBonusSum(double sum) {
        bonusChanged |= sum != bonusSum;
        bonusSum = sum;
    }

    public double getCorrectedBonusSum() {
        return correctedBonusSum;
    }

    public void setCorrectedBonusSum(double sum) {
        correctedBonusSum = sum;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public double getCardCommission() {
        return cardCommission;
    }

    public void updateCommission(double commission) {
        cardCommission = commission;
    }

    public boolean isCashSumChanged() {
        return cashChanged;
    }

    public boolean isCashlessSumChanged() {
        return cashlessChanged;
    }

    public boolean isCardSumChanged() {
        return cardChanged;
    }

    public boolean isBonusSumChanged() {
        return bonusChanged;
    }

    public boolean isSumChanged() {
        return cashChanged || cashlessChanged || cardChanged;
    }

    public void dropChangeFlags() {
        cashChanged = cashlessChanged = cardChanged = bonusChanged = false;
    }

    /** The choice now stands as saved: nothing counts as changed any more. */
    public void reSaveSelectedPaymentTypes() {
        dropChangeFlags();
    }

    /** A bonus is chosen or already counted in the bill. */
    public boolean isBonusParamExists() {
        return useBonus || bonusSum > 0;
    }

    /** Bonus in the bill that the user didn't choose. */
    public boolean isUseImplicitBonuses() {
        return !useBonus && bonusSum > 0;
    }

    public void resetSelectedBonuses() {
        useBonus = false;
        setBonusSum(0);
    }

    public void clearBonusOptionsParams() {
        resetSelectedBonuses();
        correctedBonusSum = 0;
    }

    public boolean canShowDiscount() {
        return useBonus && bonusSum > 0;
    }

    /** The price less the chosen bonus, never below 0. */
    public double getFinalPrice(double price) {
        return useBonus ? Math.max(price - bonusSum, 0) : price;
    }

    /** The client's bid replaces the price where the crew type is auctioned with a bid above 0. */
    public double getFinalPriceForCrewType(double price, double crewTypeId) {
        double bid = getAuctionCost((int) crewTypeId);
        return getFinalPrice(isAuction((int) crewTypeId) && bid > 0 ? bid : price);
    }

    public boolean autoPaymentStateIsWaitingConfirm() {
        return "waiting_confirm".equals(autoPaymentState);
    }

    public boolean autoPaymentStateIsSuccess() {
        return "success".equals(autoPaymentState);
    }

    public boolean autoPaymentStateIsFailed() {
        return "failed".equals(autoPaymentState);
    }

    /**
     * The card part, which is what is held on the card, falls short of the rest of the bill: e.g. a
     * bill grown to 600.0 with 400.0 on the card and 150.0 in cash.
     */
    public boolean isHoldInsufficient() {
        return useCard() && cardSum > 0 && cardSum + cashSum + cashlessSum + bonusSum < totalSum;
    }

    /** The order's state after the trip: its bill, the state of the service's own payment, and whose it is. */
    public void updateFromNewState(double bill, String autoPayment, String clientName) {
        totalSum = bill;
        autoPaymentState = autoPayment;
        this.clientName = clientName;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public GpayTransaction getGPayTransaction() {
        return gPayTransaction;
    }

    public void setGPayTransaction(GpayTransaction transaction) {
        gPayTransaction = transaction;
    }

    public void setgPayCardInfo(GpayCardInfo cardInfo) {
        gPayCardInfo = cardInfo;
    }

    public void setgPayToken(String token) {
        gPayToken = token;
    }

    public boolean isAuction(int crewTypeId) {
        return Boolean.TRUE.equals(auction.get(crewTypeId));
    }

    public void setAuction(boolean value, int crewTypeId) {
        auction.put(crewTypeId, value);
    }

    public double getAuctionCost(int crewTypeId) {
        Double cost = auctionCost.get(crewTypeId);
        return cost != null ? cost : 0;
    }

    public void setAuctionCost(double cost, int crewTypeId) {
        auctionCost.put(crewTypeId, cost);
    }

    public void reInitAuctionOptions() {
        auction.clear();
        auctionCost.clear();
    }

    /** A new bill for the same choice: the sums, commission and wallet data go, the way to pay stays. */
    public void partialReInit() {
        cashSum = cashlessSum = cardSum = bonusSum = correctedBonusSum = cardCommission = 0;
        dropChangeFlags();
        gPayTransaction = null;
        deviceInfo = null;
    }

    /** The live options are the current client's: the way to pay and the card go. */
    public void clearAllPaymentOptions(int clientId) {
        paymentType = null;
        selectedCardId = null;
    }

    public void updateFromEditState(PaymentOptionsForEdit edit) {
        paymentType = edit.paymentType;
        selectedCardId = edit.cardId;
        useBonus = edit.useBonus;
        setBonusSum(edit.bonusSum);
        totalSum = edit.totalSum;
    }

    public boolean isPaymentOptionChanged(PaymentOptionsForEdit edit) {
        return !Objects.equals(paymentType, edit.paymentType) || !Objects.equals(selectedCardId, edit.cardId)
                || useBonus != edit.useBonus || bonusSum != edit.bonusSum;
    }

    /** The bonus pays as much of the total as the corrected bonus allows, or nothing. */
    public void setUseBonusMax(boolean useMax) {
        setBonusSum(useMax ? Math.min(correctedBonusSum, totalSum) : 0);
    }
}
