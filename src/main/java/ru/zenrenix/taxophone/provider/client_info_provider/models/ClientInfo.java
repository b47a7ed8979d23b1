package ru.zenrenix.taxophone.provider.client_info_provider.models;

/** The signed-in client as the service knows it. */
public class ClientInfo {

    /** INDIVIDUAL: a person; ENTITY: a company that pays for its staff. */
    public enum ClientType { INDIVIDUAL, ENTITY }

    private int id;
    private String name;
    private String phone;
    private String mail;
    private boolean mailConfirmed;
    private String birthday;
    private double rating;
    private ClientType clientType = ClientType.INDIVIDUAL;
    private String paymentGateOwnerId;
    private boolean familyAccountForSimpleUser;
    private boolean familyAccountUseBankCard;
    private boolean familyAccountUseBonus;
    private boolean useCashlessAccount;
    private boolean cashlessByDefault;
    private boolean cashDenied;
    private boolean canUsePromoCodes;
    private boolean canUseAuctionOrders;
    private double bonusMaxValue;
    private boolean canUseReferralCodes;
    private String refCodeForSharing;
    private String refCodeFromUsers;
    private boolean refCodeFromUsersUsed;
    private double bonusValue;
    private double bonusLeft;
    private boolean useBonus;
    private boolean useBonusLeft;
    private boolean taxophoneCanViewBalance;
    private boolean canRefillBalanceByBankCard;
    private boolean uncreatedUser;
    private boolean useRouteTransport;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The phone's 11 digits. */
    public String getPhone() {
        return phone;
    }

    public String getMail() {
        return mail;
    }

    public boolean isMailConfirmed() {
        return mailConfirmed;
    }

    /** dd.MM.yyyy, or null. */
    public String getBirthday() {
        return birthday;
    }

    public double getRating() {
        return rating;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public boolean isIndividualClientType() {
        return clientType == ClientType.INDIVIDUAL;
    }

    public boolean isEntityClientType() {
        return clientType == ClientType.ENTITY;
    }

    /** The family owner's id on the payment gate, for a family member who pays with the owner's cards. */
    public String getPaymentGateOwnerId() {
        return paymentGateOwnerId;
    }

    public boolean isFamilyAccountForSimpleUser() {
        return familyAccountForSimpleUser;
    }

    public boolean isFamilyAccountUseBankCard() {
        return familyAccountUseBankCard;
    }

    public boolean isFamilyAccountUseBonus() {
        return familyAccountUseBonus;
    }

    public boolean isUseCashlessAccount() {
        return useCashlessAccount;
    }

    public boolean useCashlessByDefault() {
        return cashlessByDefault;
    }

    public boolean isCashDenied() {
        return cashDenied;
    }

    public boolean isCanUsePromoCodes() {
        return canUsePromoCodes;
    }

    public boolean canUseAuctionOrders() {
        return canUseAuctionOrders;
    }

    /** The most bonus the client can spend on an order: the bonus balance. */
    public double getBonusMaxValue() {
        return bonusMaxValue;
    }

    public boolean isCanUseReferralCodes() {
        return canUseReferralCodes;
    }

    /** The client's own referral code, which it shares with others. */
    public String getRefCodeForSharing() {
        return refCodeForSharing;
    }

    /** The referral code of another client that this one applied, or null. */
    public String getRefCodeFromUsers() {
        return refCodeFromUsers;
    }

    public boolean isRefCodeFromUsersUsed() {
        return refCodeFromUsersUsed;
    }

    /** The bonus an order takes. */
    public double getBonusValue() {
        return bonusValue;
    }

    /** The bonus left on the client's account. */
    public double getBonusLeft() {
        return bonusLeft;
    }

    public boolean useBonus() {
        return useBonus;
    }

    /** Orders spend the bonus left rather than a chosen part of it. */
    public boolean useBonusLeft() {
        return useBonusLeft;
    }

    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    public boolean isCanRefillBalanceByBankCard() {
        return canRefillBalanceByBankCard;
    }

    /** The service has not made the client's account yet. */
    public boolean isUncreatedUser() {
        return uncreatedUser;
    }

    public boolean isUseRouteTransport() {
        return useRouteTransport;
    }
}
