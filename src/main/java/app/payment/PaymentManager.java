/*
 * Keeps the app's payment state in one shared instance and connects the screens to the stores and
 * services that hold it. The live selection sits in a PaymentOptions object: its sums, the chosen
 * way to pay, bonus, auction and wallet data. Per-order and per-client facts go to
 * OrderPaymentStorage, settings are read from PaymentPrefs and PaymentFlags, and cards are kept in
 * CardStorage. Network work runs through CardPaymentManager, CardManager and GooglePaymentManager,
 * wrapped in RxJava types, so nothing is requested until a caller subscribes. refreshCards and
 * deleteCard publish their results through new PublishSubjects, so callers must fetch those
 * subjects only after starting the work.
 */
package app.payment;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.util.Pair;

import crews.CrewTypesProvider;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;

import core.AppController;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import org.reactivestreams.Publisher;


import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import storage.CardStorage;
import storage.OrderPaymentStorage;
import storage.PaymentFlags;
import storage.PaymentPrefs;

import city.CityManager;

import sdk.PaymentSdkConfig;
import sdk.PaymentSdkParams;

import invoice.InvoiceService;

import codes.CodeProvider;

import auction.AuctionFlags;

import formatting.FormatSettings;

import gpay.GooglePayRequestBuilder;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.client_info_provider.models.FakeClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardFilter;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.GooglePaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentCalculator;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentUtils;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

import promotion.PromotionManager;

import client.ClientManager;

/**
 * A lazily created singleton. Every field below is shared by all callers of getInstance, and many
 * per-order methods key their storage by the order that AppController reports as current.
 */
public class PaymentManager {
    /** The service's refusal of a request that the order's state doesn't allow. */
    static final String ORDER_STATE_ERROR = "order_state";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built object.
     */
    private static volatile PaymentManager instance;

    /**
     * The live selection. resetOptions and resetAll replace this object rather than clearing it,
     * so a reference obtained earlier from getPaymentOptions keeps pointing at the old, detached
     * object.
     */
    private PaymentOptions paymentOptions = new PaymentOptions();
    /**
     * Only its retry counter is used here: setLastPaidOrderId raises it, resetPaymentRetry sets it
     * to 0, and isPaymentRetry checks for a value above 0.
     */
    private PaymentUtils paymentStatusHolder = new PaymentUtils();
    /**
     * Taken from paymentSdkConfig in the constructor and set to null by resetAll. No other code in
     * this class assigns it again.
     */
    private PaymentsClient paymentsClient;
    private PaymentSdkConfig paymentSdkConfig;

    /**
     * Static and left untouched by resetAll, so the value from setSberPayEnabled survives a reset
     * of the other state.
     */
    private static boolean sberPayEnabled = false;

    private String pendingCardId;
    private String pendingDeviceId;
    private String invoiceId;

    /**
     * True from the moment refreshCards starts until onCardsLoaded runs or the load throws an
     * IOException.
     */
    private boolean loadingCards;
    /**
     * Replaced by every refreshCards call. It is null before the first call and after resetAll.
     */
    private PublishSubject cardsDisposable;
    private boolean cardDeleting;
    /**
     * Replaced by every deleteCard call. It is null before the first call and after resetAll.
     */
    private PublishSubject deleteDisposable;
    private boolean forceCardSelection;
    private boolean auctionMode;
    /**
     * Created up front so that getDisposable never returns null. resetAll creates a new one.
     */
    private PublishSubject bonusDisposable = PublishSubject.create();
    private boolean bonusBlocked;
    private boolean cashOnlyMode;
    private boolean cardBindingStarted;
    private String confirmationPath;
    /**
     * The order id whose payment is being polled. 0 means none; stopPaymentPolling sets it back to
     * 0.
     */
    private long pollingOrderId;
    private long lastPaidOrderId;
    private boolean orderClosed;
    /**
     * Set to true on the background thread of updatePaymentOptions. Only setSettingsChanged clears
     * it.
     */
    private boolean settingsChanged;

    /**
     * Reads the merchant ids from PaymentPrefs once, on the first getInstance call. A later change
     * to those prefs doesn't reach paymentsClient, because only this constructor builds the SDK
     * config.
     */
    private PaymentManager() {
        paymentSdkConfig = new PaymentSdkConfig();
        paymentSdkConfig.init(buildPaymentsConfig());
        paymentsClient = paymentSdkConfig.getPaymentsClient();
    }

    /**
     * Double-checked locking: the unsynchronized first check keeps later calls cheap, and the
     * second check inside the lock stops two threads that both saw null from building two
     * instances.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    /**
     * Picks the wallet flow. An order flagged by AppController for Google Pay goes to
     * loadGpayTransaction. Otherwise loadSberPayTransaction is used when isSberPayOnlyCard is
     * false, isSberPayAvailable is true and card payment is allowed. Any other case emits
     * GpayTransaction.EMPTY_TRAN at once, without a request.
     */
    public Single createWalletTransaction() {
        if (AppController.getInstance().isGooglePayOrder()) {
            return loadGpayTransaction();
        }

        if (!isSberPayOnlyCard() && isSberPayAvailable()) {
            if (isCardPaymentAllowed()) {
                return loadSberPayTransaction();
            }
        }

        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    /**
     * An id of 0 or below returns false without reading storage.
     */
    public boolean isOrderPaid(long orderId) {
        boolean result = false;

        if (orderId > 0) {
            result = OrderPaymentStorage.isOrderPaid(orderId);
        }

        return result;
    }

    /**
     * createOrderPayment runs when the Single is subscribed. For a null order, buildPayment
     * returns null, and RxJava's fromCallable turns that into a NullPointerException error before
     * validatePayment is reached.
     */
    public Single<CardPayment> payOrder(CreatedOrder order, boolean isFreeAllowed) {
        return Single.fromCallable(() -> createOrderPayment(order, isFreeAllowed))
                .flatMap(payment -> CardPaymentManager.validatePayment(payment));
    }

    public void clearOrderTimeout(long orderId) {
        OrderPaymentStorage.clearOrderTimeout(orderId);
    }

    public boolean isPaymentDone() {
        boolean result = false;
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        // The order id is converted to a String for this store. Other methods here pass it as a
        // long, so the two forms are keyed differently.
        if (order != null) result = OrderPaymentStorage.isPaymentDone(String.valueOf(order.getOrderId()));
        return result;
    }

    public boolean isOrderNotified() {
        boolean result = false;
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            // The current city id is passed along with the order id, so the same order checked
            // under another city gives a separate answer.
            String orderProvider = CityManager.getInstance().getCurrentCityId();
            result = OrderPaymentStorage.isOrderNotified(String.valueOf(order.getOrderId()), orderProvider);
        }
        return result;
    }

    public Flowable pollCashlessTransaction(String paymentId) {
        // defer builds a new interval chain for each subscriber, so each subscription starts its
        // own polling from tick 0.
        return Flowable.defer(() -> PaymentManager.loadCashlessTransactionDelayed(paymentId));
    }

    public Flowable<TipsTransaction> pollTipsTransaction(String paymentId) {
        return Flowable.defer(() -> PaymentManager.loadTipsDelayed(paymentId));
    }

    public boolean isPaymentAllowed() {
        return PaymentPrefs.isPaymentAllowed();
    }

    public boolean isCardLimitError(Throwable throwable) {
        // Matches the message against a fixed code, ignoring case. A null throwable or a null
        // message gives false.
        return throwable != null && throwable.getMessage() != null && throwable.getMessage().equalsIgnoreCase("158");
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public void saveOrderStatus() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            String orderProvider = CityManager.getInstance().getCurrentCityId();
            // Stores the current city id under the order id, through the same saveOrderValue call
            // that saveOrderValue(long, String) makes with a caller's value.
            OrderPaymentStorage.saveOrderValue(String.valueOf(order.getOrderId()), orderProvider);
        }
    }

    public int getPaymentGateId() {
        // Maps the merchant string from PaymentPrefs to a numeric gate id through PaymentUtils.
        return PaymentUtils.getPaymentGateId(PaymentPrefs.getPaymentMerchant());
    }

    public void resetPaymentType() {
        ClientInfo activeClient = ClientManager.getInstance().getClientInfo();
        String paymentType = OrderPaymentStorage.getCurrentPaymentType();
        // A saved cashless choice is dropped only when the stored type is "cash" in any letter
        // case and cash payments are not blocked. Without a signed-in client, nothing changes.
        if (activeClient != null && paymentType.equalsIgnoreCase("cash") && !isCashPaymentBlocked())
            OrderPaymentStorage.clearClientCashless(activeClient.getId());
    }

    public void saveOrderRef(long orderId, String providerRef) {
        // Null, empty or unnumbered input is ignored, so no entry is written for order id 0 or
        // below.
        if (providerRef != null && !providerRef.isEmpty() && orderId > 0) {
            OrderPaymentStorage.saveOrderRef(String.valueOf(orderId), providerRef);
        }
    }

    public void saveOrderProvider() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            String orderProvider = CityManager.getInstance().getCurrentCityId();
            // Writes the current city id into the same slot that saveOrderRef fills with a
            // provider ref. Whichever call runs last decides what is stored for the order.
            OrderPaymentStorage.saveOrderRef(String.valueOf(order.getOrderId()), orderProvider);
        }
    }

    public void clearOrderPayments(CreatedOrder order) {
        if (order != null) OrderPaymentStorage.clearOrderPayments(order.getOrderId());
    }

    public void correctBonusSum() {
        if (paymentOptions != null) {
            // Caps the corrected bonus at the bill. For example, a bonus of 500 on a total of 320
            // gives 320, and a bonus of 200 on 320 stays 200.
            paymentOptions.setCorrectedBonusSum(Math.min(paymentOptions.getBonusSum(), paymentOptions.getTotalSum()));
        }
    }

    public String getOrderBonus(long orderId) {
        String result = "";
        if (orderId > 0) {
            result = OrderPaymentStorage.getOrderBonus(orderId);
        }
        return result;
    }

    public void setOrderCashless(long orderId, boolean useCashless) {
        if (orderId > 0) {
            OrderPaymentStorage.setOrderCashless(orderId, useCashless);
        }
    }

    public void clearOrderCardBinding() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) OrderPaymentStorage.clearOrderCardBinding(order.getOrderId());
    }

    public void setOrderFlag(boolean value) {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            String orderProvider = CityManager.getInstance().getCurrentCityId();
            OrderPaymentStorage.setOrderFlag(String.valueOf(order.getOrderId()), orderProvider, value);
        }
    }

    public void setOrderPaymentConfirmed(boolean value) {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            String orderProvider = CityManager.getInstance().getCurrentCityId();
            OrderPaymentStorage.setOrderPaymentConfirmed(value, String.valueOf(order.getOrderId()), orderProvider);
        }
    }

    public void clearOrderFlags(long orderId) {
        if (orderId > 0) {
            OrderPaymentStorage.clearOrderFlags(orderId);
        }
    }

    public void clearOrderBonus(long orderId) {
        if (orderId > 0) {
            OrderPaymentStorage.clearOrderBonus(orderId);
        }
    }

    public void clearOrderPayment(long orderId) {
        OrderPaymentStorage.clearOrderPayment(orderId);
    }

    public void clearPaymentCache() {
        PaymentCache.clear();
    }

    public boolean isBankCardUsed() {
        // True only for a client on a bank card when the bank-card-only pref is off, the options
        // use neither the QR nor the other card system, and the current order's saved card is not
        // flagged by isSberPayOrder.
        return paymentOptions.isClientUseBankCard()
                && !PaymentPrefs.isBankCardOnly()
                && !paymentOptions.isQrPaymentSystem()
                && !paymentOptions.isSberPaymentSystem()
                && !isSberPayOrder();
    }

    public boolean isCardOnly() {
        // True when isBankCardOnly is false, neither Google Pay nor a card is chosen, and
        // PaymentFlags allows card-only mode.
        return !isBankCardOnly() && !paymentOptions.useGooglePay() && !paymentOptions.useCard() && PaymentFlags.isCardOnlyAllowed();
    }

    public String getProviderFlag() {
        return PaymentPrefs.getProviderFlag();
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        if (paymentOptions != null) paymentOptions.setDeviceInfo(deviceInfo);
    }

    public boolean isSberPayAllowed() {
        return PaymentFlags.isSberPayAllowed();
    }

    public boolean isSberPayEnabled() {
        return PaymentManager.sberPayEnabled;
    }

    public void setSberPayEnabled(boolean sberPayEnabled) {
        PaymentManager.sberPayEnabled = sberPayEnabled;
    }

    public String formatPrice(double price) {
        return PaymentUtils.formatPrice(price);
    }

    public DeviceInfo getCurrentDeviceInfo() {
        if (paymentOptions != null) return paymentOptions.getDeviceInfo();

        return null;
    }

    public Single getPaymentStatusForOrder(String providerId, String orderId) {
        // getPaymentStatus runs on subscription, and its result then goes through the same
        // validatePayment step that payOrder uses.
        return Single
                .fromCallable(() -> PaymentManager.getPaymentStatus(providerId, orderId))
                .flatMap(payment -> CardPaymentManager.validatePayment(payment));
    }

    /**
     * Finds the card saved for the current order under the current city, then returns the SberPay
     * flag of the first stored card whose id matches it, ignoring case. With no order, no city, no
     * saved id or no match, the result is false.
     */
    public boolean isSberPayOrder() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        String orderProvider = CityManager.getInstance().getCurrentCityId();

        if (order != null && orderProvider != null) {
            String cardId = getCardIdForOrder(String.valueOf(order.getOrderId()), orderProvider);

            if (cardId != null && !cardId.isEmpty()) {
                List<CardForStorage> cards = getCards();

                if (cards != null && !cards.isEmpty()) {
                    for (CardForStorage card : cards) {
                        if (card.getCardId().equalsIgnoreCase(cardId)) return card.isSberPayCard();
                    }
                }
            }
        }
        return false;
    }

    public String getCardIdForOrder(String orderId, String provider) {
        return OrderPaymentStorage.getCardIdForOrder(orderId, provider);
    }

    public void setCardBindingStarted(boolean started) {
        this.cardBindingStarted = started;
    }

    public Flowable<CardPayment> createOrderPaymentAsync(CreatedOrder order, boolean free) {
        // Each subscription starts polling: a new payment is created right away and then every 3
        // seconds until the subscriber disposes. An IOException from any tick ends the stream with
        // that error.
        return Flowable.defer(() -> PaymentManager.this.createPaymentWithDelay(order, free));
    }

    public Flowable chargeCardAsync(String cardId, double amount) {
        // defer postpones the charge until subscription, so each subscription makes its own single
        // charge.
        return Flowable.defer(() -> PaymentManager.chargeCard(cardId, amount));
    }

    public Single<CashlessTransaction> createCashlessPaymentAsync(String details, double amount) {
        return Single.fromCallable(() -> PaymentManager.createCashlessPayment(details, amount));
    }

    public Single createTipsTransactionAsync(String cardId, double amount) {
        return Single.fromCallable(() -> PaymentManager.createTipsTransaction(cardId, amount));
    }

    public Observable<CardPayment> loadPaymentAsync(String paymentId) {
        // The status request runs at subscription. The delay only holds back the emitted payment
        // for 3 seconds; an error is not delayed.
        return Observable.defer(() -> PaymentManager.loadPaymentStatus(paymentId))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    public Single<CardPayment> createPaymentForOrder(CreatedOrder order, boolean free) {
        return Single.fromCallable(() -> PaymentManager.this.createPayment(order, free));
    }

    public Flowable<CardPayment> pollPaymentForOrder(CreatedOrder order, boolean free) {
        // Unlike createOrderPaymentAsync, each polled payment here also passes through
        // handlePaymentResult, which records or clears the order's payment in storage.
        return Flowable.defer(() -> PaymentManager.this.createPaymentAsync(order, free));
    }

    public double getCommission() {
        return PaymentFlags.getCommission();
    }

    private PaymentSdkParams buildPaymentsConfig() {
        // The third SDK parameter is passed as null.
        return new PaymentSdkParams(getMerchantId(), getGateMerchantId(), null);
    }

    private int currentCrewTypeId() {
        CrewType crew = CrewTypesProvider.getInstance().getSelectedCrewType();
        // 0 when no crew type is selected, so the auction getters and setters then use the options
        // kept under crew id 0.
        return crew != null ? crew.getCrewTypeId() : 0;
    }

    /**
     * Copies the four sums into the live options. calcPayment calls it only after the calculator
     * has returned without an error.
     */
    private void applySums(double cash, double cashless, double card, double bonus) {
        paymentOptions.setCashSum(cash);
        paymentOptions.setCashlessSum(cashless);
        paymentOptions.setCardSum(card);
        paymentOptions.setBonusSum(bonus);
    }

    private CommonCard bindCard(CardForGate reg, String deeplink) throws IOException {
        // The second flag is true only when card payment is allowed and cash-only mode has been
        // set through setCashOnlyMode.
        return CardManager.bindCard(reg, isCardAllowed() && cashOnlyMode, deeplink);
    }

    private static CommonCard requireCard(CommonCard card) throws IOException {
        // Turns a null result into an IOException, so bindSberCard ends with an error instead of
        // emitting null.
        if (card == null) throw new IOException();
        return card;
    }

    private static Boolean checkCard(String cardId, boolean available) throws IOException {
        return CardManager.setFamilyAvailable(cardId, available);
    }

    private void applyCashlessDefault() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        // Switches the options to cashless only when cashless is available for the current client
        // and that client asks for cashless by default. Nothing is changed otherwise.
        if (isCashlessAvailable() && info != null && info.useCashlessByDefault())
            paymentOptions.setUseCashless();
    }

    /**
     * After the service confirms the change with true, sets the flag on every stored card whose id
     * matches exactly, case included. A false result changes nothing locally and is passed on as
     * it is.
     */
    private Boolean updateFamilyAvailability(String cardId, boolean available, Boolean checked) {
        if (checked) {
            List<CardForStorage> cards = getCards();

            for (CardForStorage card : cards) {
                if (card.getCardId().equals(cardId))
                    card.setFamilyAvailable(available);
            }
        }
        return checked;
    }

    private static Boolean updateGpayTransaction(GpayTransactionUpdateParams updateParams) throws IOException {
        return GooglePaymentManager.updateTransaction(updateParams);
    }

    private GpayTransactionUpdateParams buildGpayUpdateParams() {
        return GooglePaymentManager.createUpdateParams();
    }

    /**
     * The tick from the interval is accepted but not used; every tick makes the same request.
     */
    private static CashlessTransaction loadCashlessTransaction(String paymentId, Long time) throws IOException {
        return CardPaymentManager.getCashlessTransaction(paymentId);
    }

    private GpayTransactionCreationParams buildGpayCreationParams() {
        return GooglePaymentManager.createCreationParams();
    }

    // Requests the transaction right away and then every 3 seconds.
    private static Publisher loadCashlessTransactionDelayed(String paymentId) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> loadCashlessTransaction(paymentId, tick));
    }

    private Single loadFamilyCards(boolean refresh, String id) {
        // Loads one owner's cards, then onCardsReceived stores them under that owner and fixes the
        // related client's card choice. The refresh flag is passed on to loadCardsList unchanged.
        return Single.fromCallable(() -> loadCardsList(refresh, id))
                .map(cards -> onCardsReceived(id, (List<CardForStorage>) cards));
    }

    private GpayTransactionCreationParams buildGpayCreationParamsForOrder() {
        return GooglePaymentManager.createOrderCreationParams();
    }

    private static CashlessTransaction refillGpay(GpayRefillTransactionParams refillParams) throws IOException {
        return GooglePaymentManager.refill(refillParams);
    }

    private static ObservableSource loadPaymentStatus(String paymentId) throws IOException {
        // The request runs when the Observable is built, which inside loadPaymentAsync's defer
        // happens at subscription.
        return Observable.just(CardPaymentManager.getPayment(paymentId));
    }

    private GpayTransactionUpdateParams buildGpayUpdateParamsForOrder() {
        return GooglePaymentManager.createOrderUpdateParams();
    }

    private String getMerchantId() {
        return PaymentPrefs.getMerchantId();
    }

    private String getGateMerchantId() {
        return PaymentPrefs.getGateMerchantId();
    }

    private Publisher createPaymentAsync(CreatedOrder order, boolean free) {
        // Each tick creates a payment for the order and then records it through
        // handlePaymentResult. This is the loop that pollPaymentForOrder subscribes to.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> PaymentManager.this.createPaymentDelayed(order, free, tick))
                .map(payment -> PaymentManager.handlePaymentResult(order, payment));
    }

    private GpayTransactionCreationParams buildSberPayCreationParams() {
        return GooglePaymentManager.createSberPayCreationParams();
    }

    /**
     * createPayment, createOrderPayment, createOrderPaymentDelayed and createPaymentDelayed all
     * end in buildPayment. In the delayed variants, the tick argument is not used.
     */
    private CardPayment createPayment(CreatedOrder order, boolean free) throws IOException {
        return buildPayment(order, free);
    }

    private static CardPayment getPaymentStatus(String providerId, String orderId) throws IOException {
        return CardPaymentManager.getPaymentStatus(providerId, orderId);
    }

    private GpayTransactionCreationParams buildSberPayCreationParamsForOrder() {
        return GooglePaymentManager.createSberPayOrderCreationParams();
    }

    private static CashlessTransaction refillGpayForOrder(GpayRefillTransactionParams refillParams) throws IOException {
        // Passes null as the card id. refillSberPayWithToken makes the same call with a real card
        // id.
        return GooglePaymentManager.refillForOrder(refillParams, null);
    }

    private static GpayTransaction createGpayTransaction(GpayTransactionCreationParams creationParams) throws IOException {
        // Google Pay and the other wallet share createTransaction and differ only in this boolean:
        // true here, false in createSberPayTransaction.
        return GooglePaymentManager.createTransaction(creationParams, true);
    }

    private static Boolean createInvoice(CreateInvoiceParam param) throws Exception {
        return InvoiceService.createInvoice(param);
    }

    private static CashlessTransaction refillSberPayWithToken(GpayRefillTransactionParams refillParams, String cardId) throws IOException {
        return GooglePaymentManager.refillForOrder(refillParams, cardId);
    }

    private static GpayTransaction createSberPayTransaction(GpayTransactionCreationParams factoryParams) throws IOException {
        return GooglePaymentManager.createTransaction(factoryParams, false);
    }

    private static TipsTransaction createTipsTransaction(String cardId, double amount) throws IOException {
        return CardPaymentManager.createTipsTransaction(cardId, amount);
    }

    private static Boolean deleteCardRemote(CardForStorage card) {
        return CardManager.deleteCard(card.getCardId());
    }

    /**
     * cardDeleting is cleared first, so it is false again even when the service refuses. A false
     * answer becomes an IOException, so the delete subject receives an error and local data stays
     * as it was. On success the card is removed from storage, its id is cleared from order
     * storage, and every client's cashless and payment options are cleared.
     */
    private Boolean onDeleteCard(CardForStorage card, Boolean check) throws IOException {
        cardDeleting = false;
        if (!check) throw new IOException();
        CardStorage.removeCard(card);
        clearCardId(card.getCardId());
        clearClientCards();
        return true;
    }

    private static Boolean completeGpayTransaction(GpayTransactionUpdateParams updateParams) throws IOException {
        return GooglePaymentManager.completeTransaction(updateParams);
    }

    private void resetBonuses() {
        paymentOptions.resetSelectedBonuses();
    }

    private Completable getPromoCodeDiscount(boolean isOrderCalculation) {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        if (clientInfo != null && isOrderCalculation && clientInfo.isCanUsePromoCodes()) {
            // Loads the client's promo codes and drops the loaded value, so the Completable
            // signals only completion or failure.
            return CodeProvider.getInstance()
                    .loadPromoCodes(clientInfo.getId())
                    .ignoreElement();
        }

        // Completes at once when there is no client, when this is not an order calculation, or
        // when the client can't use promo codes.
        return Completable.complete();
    }

    private Boolean clearOrderStatus(Boolean checked) {
        // On a true result, resets the stored order number of the current order. False, or no
        // current order, leaves storage untouched; the flag is passed on either way.
        if (checked) {
            CreatedOrder order = AppController.getInstance().getCurrentOrder();
            if (order != null) resetOrderNumber(String.valueOf(order.getOrderId()));
        }

        return checked;
    }

    private void resetCashless() {
        // A mixed cash-and-cashless choice collapses to plain cashless. Any other choice is left
        // alone.
        if (paymentOptions.useCashlessAndCash()) paymentOptions.setUseCashless();
    }

    public void resetOptions() {
        this.paymentOptions = new PaymentOptions();
    }

    private static DeviceInfo getDeviceInfo(String deviceId) {
        return CardPaymentManager.getDeviceInfo(deviceId);
    }

    private DeviceInfo saveDeviceInfo(DeviceInfo deviceInfo) {
        // Stores the info in the live options and passes the same object on, so loadDeviceInfo
        // emits what it saved.
        setDeviceInfo(deviceInfo);
        return deviceInfo;
    }

    private static CardForStorage addCardToStorage(CardForGate card, String paymentKey) throws IOException {
        return CardManager.addCard(card, paymentKey);
    }

    private static CardForStorage saveCard(CardForStorage saved) throws IOException {
        // A null result from the gate becomes an IOException before CardStorage is touched, so
        // addCardAsync never saves null.
        if (saved == null) throw new IOException();
        CardStorage.saveCard(saved);
        return saved;
    }

    /**
     * For each client with a saved card, checks whether that card still exists. An individual
     * client with a gate owner id is checked against that owner's cards; other individual clients
     * are checked against all stored cards. A missing card clears both the client's card and
     * cashless choice. Non-individual clients are never cleared here. For example, an individual
     * client with saved card "X" and stored cards [A, B] loses both choices.
     */
    private void cleanupClientCards() {
        List<ClientInfo> clientInfoList = ClientManager.getInstance().getClients();
        List<CardForStorage> allCards = getCards();
        String cardId;

        if (clientInfoList != null) {
            for (ClientInfo client : clientInfoList) {
                if (client != null) {
                    cardId = getSelectedCardId(client.getId());
                    if (cardId == null || cardId.isEmpty()) continue;
                    boolean remove = false;
                    if (client.isIndividualClientType()) {
                        if (client.getPaymentGateOwnerId() != null && !client.getPaymentGateOwnerId().isEmpty()) {
                            List<CardForStorage> clientCards = getCardsForGate(client.getPaymentGateOwnerId());
                            if (!containsCard(cardId, clientCards)) remove = true;
                        } else {
                            if (!containsCard(cardId, allCards)) remove = true;
                        }
                    }
                    if (remove) {
                        clearCardForClient(client.getId());
                        clearClientCashless(client.getId());
                    }
                }
            }
        }
    }

    private CardPayment createOrderPayment(CreatedOrder order, boolean free) throws IOException {
        return buildPayment(order, free);
    }

    private CardPayment createOrderPaymentDelayed(CreatedOrder order, boolean free, Long signal) throws IOException {
        return buildPayment(order, free);
    }

    private Publisher createPaymentWithDelay(CreatedOrder order, boolean free) {
        // Polls the order's payment every 3 seconds from the first tick, like createPaymentAsync
        // but without handlePaymentResult, so nothing is written to order storage.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> PaymentManager.this.createOrderPaymentDelayed(order, free, tick));
    }

    private void saveOrderJson(String json) {
        OrderPaymentStorage.saveGpayTransactionJson(json);
    }

    public boolean isCardAllowed() {
        return isCardPaymentAllowed();
    }

    private static TipsTransaction loadTips(String paymentId, Long time) throws IOException {
        return CardPaymentManager.getTipsTransaction(paymentId);
    }

    // Requests the tips transaction right away and then every 3 seconds.
    private static Publisher loadTipsDelayed(String paymentId) {
        // interval ticks on RxJava's computation scheduler by default, so each tips request runs
        // on that thread unless a caller moves it.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> loadTips(paymentId, tick));
    }

    public PublishSubject getDeleteDisposable() {
        return deleteDisposable;
    }

    public Completable completeWalletTransaction() {
        AppController controller = AppController.getInstance();
        GpayTransaction trans = getPaymentOptions().getGPayTransaction();

        if (getPaymentOptions().useGooglePay() && controller.getCurrentOrder() != null && !isGooglePayUsed() && trans != null
                || (!isSberPayOnlyCard() && isSberPayAvailable() && isCardPaymentAllowed())) {
            return loadGpayStatus().ignoreElement();
        }

        return Completable.complete();
    }

    public void setPendingCardId(String id) {
        this.pendingCardId = id;
    }

    public String getPendingCardId() {
        return this.pendingCardId;
    }

    public boolean isCardDeleting() {
        return cardDeleting;
    }

    public String getProviderMessage() {
        return PaymentPrefs.getProviderMessage();
    }

    public void reInitAuction() {
        if (paymentOptions != null) paymentOptions.reInitAuctionOptions();
    }

    private static Publisher chargeOwnerCard(String ownerId, String cardId, double amount) throws IOException {
        // The charge runs when defer subscribes, and the single result is wrapped in a one-item
        // Flowable.
        return Flowable.just(CardPaymentManager.chargeOwnerCard(ownerId, cardId, amount));
    }

    private static List loadCards(boolean useCache) throws IOException {
        // The second argument is always true from here. The first decides whether the cache may
        // answer.
        return CardManager.loadCards(useCache, true);
    }

    /**
     * Fixes the payment choice from a fresh card list and then stores the list. Without a
     * signed-in client, the list is emptied and the choice becomes cashless where available, else
     * cash. The same fallback applies when the client has no cards and card selection is not
     * forced. Otherwise a valid card is ensured. Afterwards, for each client whose saved type is
     * "card" but who has no saved card id, the live options get the first card. That touches the
     * live options, not the client's stored choice.
     */
    private List updateCardSelection(List cards) {
        if (!isClientSelected()) {
            cards.clear();

            if (!isCashlessAvailable()) paymentOptions.setUseCash();
            else paymentOptions.setUseCashless();
        } else {
            if (cards.isEmpty() && !forceCardSelection) {
                if (!isCashlessAvailable()) paymentOptions.setUseCash();
                else paymentOptions.setUseCashless();
            } else {
                if (ClientManager.getInstance().getClientInfo() != null) ensureCardSelected(cards);
                else paymentOptions.setUseCash();
            }
        }

        // The possibly emptied list is what gets stored, so signing out and loading cards leaves
        // the store empty.
        CardStorage.saveCards(cards);

        List<ClientInfo> clientInfoList = ClientManager.getInstance().getClients();

        if (clientInfoList != null && !clientInfoList.isEmpty()) {
            String paymentType;
            String cardId;

            for (ClientInfo client : clientInfoList) {
                if (client != null) {
                    paymentType = OrderPaymentStorage.getSavedPaymentType(client.getId());
                    cardId = OrderPaymentStorage.getSelectedCardId("" + client.getId());

                    // Compares case-sensitively with "card", unlike the case-insensitive checks in
                    // onCardsReceived and resetPaymentType.
                    if (paymentType.equals("card") && TextUtils.isEmpty(cardId) && !cards.isEmpty()) {
                        CardForStorage card = (CardForStorage) cards.get(0);

                        if (card != null) {
                            PaymentManager.getInstance().getPaymentOptions().setUseCard(card.getCardId());
                        }
                    }
                }
            }
        }

        return cards;
    }

    private CardPayment createPaymentDelayed(CreatedOrder order, boolean free, Long signal) throws IOException {
        return buildPayment(order, free);
    }

    private static CardPayment handlePaymentResult(CreatedOrder order, CardPayment cardPayment) {
        // A fake payment never touches storage. A successful one stores its id under the order,
        // which getPendingPaymentId and hasPaymentInProgress then read. A failed one clears the
        // order's payment and card entries, so the next attempt starts without them.
        if (!cardPayment.isFake()) {
            if (!cardPayment.isFailed()) {
                OrderPaymentStorage.savePaymentId(order.getOrderId(), cardPayment.getPaymentId());
            } else {
                OrderPaymentStorage.clearOrderPayment(order.getOrderId());
                OrderPaymentStorage.clearOrderCard(order.getOrderId());
            }
        }

        return cardPayment;
    }

    /**
     * Chooses how the payment is made. When the order's client is known and is a simple user of a
     * family account, the payment is taken from the family owner's gate account. Every other case,
     * including an order with no client id or an unknown client, makes a plain payment. A null
     * order returns null.
     */
    private CardPayment buildPayment(CreatedOrder order, boolean free) throws IOException {
        CardPayment cardPayment = null;

        if (order != null) {
            ClientInfo clientInfo = null;
            int clientId = order.getClientId();

            if (clientId > 0) {
                clientInfo = ClientManager.getInstance().getClient(clientId);
            }

            if (clientInfo != null) {
                if (clientInfo.isFamilyAccountForSimpleUser()) {
                    cardPayment = CardPaymentManager.createFamilyPayment(clientInfo.getPaymentGateOwnerId(), order, free);
                } else {
                    cardPayment = CardPaymentManager.createPayment(order, free);
                }
            } else {
                cardPayment = CardPaymentManager.createPayment(order, free);
            }
        }

        return cardPayment;
    }

    private static Pair loadCardsWithTimeout(int cardCount) throws IOException {
        // Passes the stored card count together with a fixed 40,000 ms value.
        return CardManager.loadCardsWithTimeout(cardCount, 40000L);
    }

    /**
     * The pair holds the card list first and an update flag second; a missing flag counts as
     * false. loadingCards is cleared before the null check, so a failed load also ends the loading
     * state. The list is saved only when the flag is true, but a card selection is ensured either
     * way, and the flag is returned to the card subject.
     */
    private Boolean onCardsLoaded(Pair loaded) throws IOException {
        List<CardForStorage> cards = (List<CardForStorage>) loaded.first;
        boolean needsUpdate = loaded.second != null && (boolean) loaded.second;

        loadingCards = false;
        if (cards == null) throw new IOException();
        if (needsUpdate) CardStorage.saveCards(cards);
        ensureCardSelected(cards);
        return needsUpdate;
    }

    private static List loadCardsList(boolean byOwner, String id) throws IOException {
        // The last argument is always false from here.
        return CardManager.loadOwnerCards(byOwner, id, false);
    }

    private static CardPayment createCardPayment(String cardId, double amount) {
        return CardPaymentManager.createCardPayment(cardId, amount);
    }

    private void clearCardId(String id) {
        OrderPaymentStorage.clearCardId(id);
    }

    /**
     * Parses the payment's commission text into the live options. For example, "12.5" sets 12.5,
     * while text that isn't a number is logged and leaves the commission unchanged. The order is
     * returned unchanged in every case, so createCardHold emits the order, not the payment.
     */
    private static CreatedOrder applyCommission(CreatedOrder order, CardPayment cardPayment) {
        if (cardPayment.getCommission() != null) {
            PaymentOptions options = PaymentManager.getInstance().paymentOptions;

            if (options != null) {
                try {
                    options.updateCommission(Double.parseDouble(cardPayment.getCommission()));
                } catch (NullPointerException | NumberFormatException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }

        return order;
    }

    private static Publisher chargeCard(String cardId, double amount) throws IOException {
        return Flowable.just(CardPaymentManager.chargeCard(cardId, amount));
    }

    private ClientInfo getClientInfoOrFake() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        if (clientInfo == null) {
            clientInfo = new FakeClientInfo();
        }

        return clientInfo;
    }

    private static CashlessTransaction createCashlessPayment(String details, double amount) throws IOException {
        return CardPaymentManager.createCashlessTransaction(details, amount);
    }

    private static void payByAmounts(double bonus, double cash, double cashless, double card, boolean needsCheck, boolean hasImplicitBonuses) throws IOException {
        PaymentCalculator.updateSums(bonus, cash, cashless, card, needsCheck, hasImplicitBonuses);
    }

    private static void payCash(double bonus, double cash, double cashless, double card, boolean free) throws IOException {
        // Always passes true as the last calculator argument, and passes its own last parameter in
        // the position that payByAmounts fills with needsCheck.
        PaymentCalculator.updateSums(bonus, cash, cashless, card, free, true);
    }

    public String getSelectedCardId(int clientId) {
        String result = null;

        // An id of 0 or below returns null without reading storage.
        if (clientId > 0) {
            result = OrderPaymentStorage.getSelectedCardId(String.valueOf(clientId));
        }

        return result;
    }

    private boolean containsCard(String id, List<CardForStorage> cards) {
        // Matches ids ignoring case and skips null cards. A null or empty id, or an empty list,
        // gives false.
        if (cards != null && !cards.isEmpty() && id != null && !id.isEmpty()) {
            for (CardForStorage localCard : cards) {
                if (localCard != null && localCard.getCardId().equalsIgnoreCase(id))
                    return true;
            }
        }

        return false;
    }

    /**
     * Keeps the saved card if it is still in the list, and otherwise selects the first card. For
     * example, with saved id "B" and cards [A, C], card A is chosen; with no saved id,
     * equalsIgnoreCase(null) never matches, so the first card is chosen too. Nothing happens
     * without a client, for a cashless-account client, when cash is blocked, or when the list is
     * empty.
     */
    private void ensureCardSelected(List cards) {
        ClientInfo info = ClientManager.getInstance().getClientInfo();

        if (info == null || info.isUseCashlessAccount() || isCashPaymentBlocked() || cards.isEmpty())
            return;

        CardForStorage card = (CardForStorage) cards.get(0);
        if (card != null) {
            boolean found = false;
            String cardId = getSelectedCardId(info.getId());
            Iterator iterator = cards.iterator();

            while (iterator.hasNext()) {
                if (((CardForStorage) iterator.next()).getCardId().equalsIgnoreCase(cardId)) {
                    found = true;
                    break;
                }
            }

            if (!found)
                paymentOptions.setUseCard(card.getCardId());
        }
    }

    /**
     * Keeps the transaction in the options and stores its JSON only while Google Pay is the chosen
     * way to pay; otherwise it just passes the result on.
     */
    private GpayTransaction saveGpayTransaction(GpayTransaction result) {
        if (paymentOptions.useGooglePay() && result != null) {
            paymentOptions.setGPayTransaction(result);
            // Gson skips final, transient and static fields. Listing modifiers replaces Gson's
            // defaults, which is why transient and static appear again alongside final.
            saveOrderJson(new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC
                    ).create().toJson(result));
        }

        return result;
    }

    public boolean isCardPaymentAllowed() {
        return PaymentPrefs.isCardPaymentAllowed();
    }

    public boolean isGooglePayAvailable() {
        // Reads the used flag from PaymentPrefs directly. isGooglePayOnly reads the same flag
        // through isGooglePayUsed, so the two give the same answer.
        return paymentOptions.useGooglePay() && !PaymentPrefs.isGooglePayUsed();
    }

    public boolean isGooglePayOnly() {
        return paymentOptions.useGooglePay() && !isGooglePayUsed();
    }

    public boolean isPaymentDeclined() {
        return PaymentPrefs.isPaymentDeclined();
    }

    public boolean isCardPaymentUsed() {
        return getPaymentOptions().useCard() && !PaymentPrefs.isBankCardOnly();
    }

    public int getCardCount() {
        return CardStorage.getCardCount();
    }

    public boolean isCashAllowed() {
        return PaymentPrefs.isCashAllowed();
    }

    public boolean isCashlessEnabled() {
        return !PaymentPrefs.isCashlessDisabled();
    }

    public boolean isSberPayAvailable() {
        // Requires card payment to be allowed, the option to be chosen, and the only-this-wallet
        // pref to be off. isSberPayOnlyCard is true in the opposite case of that pref.
        return isCardPaymentAllowed() && paymentOptions.useSberPay() && !PaymentPrefs.isSberPayOnly();
    }

    public boolean isSberPayFlowAvailable() {
        PromotionManager promo = PromotionManager.getInstance();
        // Starts as true, so with no signed-in client the client-type check passes.
        boolean correctClient = true;
        boolean allowed = promo.isEnabled();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        if (clientInfo != null) {
            if (clientInfo.getClientType() != ClientInfo.ClientType.INDIVIDUAL) {
                correctClient = false;
            }
        }

        // All four must hold: promotions enabled, payment allowed, the static enable flag set, and
        // an individual client or none at all.
        return allowed && isPaymentAllowed() && isSberPayEnabled() && correctClient;
    }

    public boolean isGooglePayUsed() {
        return PaymentPrefs.isGooglePayUsed();
    }

    public boolean isSberPayUsed() {
        return paymentOptions.isSberPaymentSystem() && !PaymentPrefs.isSberPayOnly();
    }

    public boolean isBisysProvider() {
        // Compares the provider string exactly, case included.
        return PaymentPrefs.getPaymentProvider().equals("bisys");
    }

    public boolean hasSberPayCard() {
        boolean isSber = false;

        // When card payment isn't allowed, returns false without looking at the cards.
        if (!isCardAllowed()) {
            return false;
        }

        List<CardForStorage> cards = getCards();

        for (CardForStorage card : cards) {
            if (card != null && card.isSberPayCard()) {
                isSber = true;
                break;
            }
        }

        return isSber;
    }

    public boolean isCashlessPossible() {
        return PaymentPrefs.isCashlessPossible() && isCashlessEnabled();
    }

    public boolean isCardsAllowed() {
        return PaymentPrefs.isCardsAllowed();
    }

    public boolean isImplicitBonusesEnabled() {
        return PaymentPrefs.isImplicitBonusesEnabled();
    }

    public boolean isExtendedBonusEnabled() {
        return PaymentFlags.isExtendedBonusEnabled();
    }

    public boolean isBonusEnabled() {
        return PaymentFlags.isBonusEnabled();
    }

    public boolean hasCardsForGate(ClientInfo clientInfo) {
        if (clientInfo != null) {
            // A simple user of a family account is checked against the owner's gate cards, so
            // their own stored cards don't count. Every other client is checked against all stored
            // cards.
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                List<CardForStorage> cards = getCardsForGate(clientInfo.getPaymentGateOwnerId());
                return cards != null && !cards.isEmpty();
            } else {
                List<CardForStorage> cards = getCards();
                return cards != null && !cards.isEmpty();
            }
        }

        return false;
    }

    public boolean isCashDenied() {
        boolean result = false;

        // True only for an authorized client who is denied cash while cashless is available to
        // them, so the app has another way to pay.
        if (ClientManager.getInstance().isAuthorized()) {
            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

            if (clientInfo != null) {
                if (clientInfo.isCashDenied() && isCashlessAvailable()) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean canUseBonus() {
        boolean result = true;

        ClientInfo info = ClientManager.getInstance().getClientInfo();

        // A simple user of a family account inherits the family's bonus permission in place of the
        // default true.
        if (info != null && info.isFamilyAccountForSimpleUser()) {
            result = info.isFamilyAccountUseBonus();
        }

        // Also false once bonus is already in use, so the bonus can't be applied twice.
        return result && PaymentPrefs.isBonusAvailable() && isBonusEnabled() && !paymentOptions.useBonus();
    }

    public boolean canPayWithSberPay() {
        // When bonus is available in the prefs, the extended-bonus flag decides; otherwise the
        // basic flag decides. The basic flag must hold in both cases.
        return (PaymentPrefs.isBonusAvailable() ? isExtendedBonusEnabled() : isBonusEnabled()) && PaymentFlags.isBonusEnabled();
    }

    public double getFinalPrice(double price) {
        double pay;

        // A price of 0 or below is returned unchanged, without asking the options for a discount.
        if (paymentOptions == null || price <= 0) {
            pay = price;
        } else {
            pay = paymentOptions.getFinalPrice(price);
        }

        return pay;
    }

    public double getFinalPriceForCrew(double price, double crewTypeId) {
        double result;

        if (paymentOptions == null || price <= 0) {
            result = price;
        } else {
            result = paymentOptions.getFinalPriceForCrewType(price, crewTypeId);
        }

        return result;
    }

    public Double getTotalPrice() {
        return paymentOptions.getTotalSum();
    }

    public boolean hasImplicitBonuses() {
        return paymentOptions != null && isImplicitBonusesEnabled() && paymentOptions.isUseImplicitBonuses();
    }

    public double getTotalWithCommission() {
        // Adds the options' card commission to the total. getTotalPrice returns a boxed Double
        // that is unboxed here.
        return getTotalPrice() + paymentOptions.getCardCommission();
    }

    public double getCardCommission() {
        return PaymentFlags.getCardCommission();
    }

    public Single payWithGpay(PaymentOptions.GpayCardInfo info, String cardId, double amount) {
        // The refill parameters are built at once, when this method is called; the refill request
        // runs only on subscription.
        final GpayRefillTransactionParams params = GooglePaymentManager.createRefillParams(info, cardId, amount);
        return Single.fromCallable(() -> PaymentManager.refillGpay(params));
    }

    public double getCommissionRate() {
        return PaymentFlags.getCommissionRate();
    }

    public double getBonusLimit() {
        // Caps the corrected bonus at the total again, since the total may have changed after the
        // bonus was set. It is 0 when there are no options.
        return paymentOptions != null ?
                Math.min(paymentOptions.getCorrectedBonusSum(), paymentOptions.getTotalSum()) : 0.0;
    }

    public boolean isOrderCardSet() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        boolean isSet = false;
        if (order != null) isSet = OrderPaymentStorage.isOrderCardSet(order.getOrderId());
        return isSet;
    }

    public boolean isDiscountVisible() {
        return paymentOptions != null && paymentOptions.canShowDiscount();
    }

    public void applyEditState(PaymentOptionsForEdit paymentOptionsForEdit) {
        if (paymentOptionsForEdit != null && paymentOptions != null)
            paymentOptions.updateFromEditState(paymentOptionsForEdit);
    }

    public boolean isPaymentOptionChanged(PaymentOptionsForEdit paymentOptionsForEdit) {
        boolean result = false;

        if (paymentOptionsForEdit != null && paymentOptions != null) {
            result = paymentOptions.isPaymentOptionChanged(paymentOptionsForEdit);
        }

        return result;
    }

    public boolean isSberPayOnlyCard() {
        return isCardPaymentAllowed() && PaymentPrefs.isSberPayOnly();
    }

    /**
     * Works out to: true when no client is selected, the client has gate cards, uses a cashless
     * account, or cash is blocked. So it is false only for a selected client without gate cards,
     * without a cashless account and with cash allowed. A null client gives true.
     */
    public boolean canUseCashless(ClientInfo clientInfo) {
        if (clientInfo == null) return true;

        boolean isClientSelected = isClientSelected();
        boolean isCashlessClient = clientInfo.isUseCashlessAccount();
        boolean isCashPaymentBlocked = isCashPaymentBlocked();

        return !(isClientSelected || isCashlessClient || isCashPaymentBlocked)
                || (hasCardsForGate(clientInfo) || clientInfo.isUseCashlessAccount() || isCashPaymentBlocked());
    }

    public List getCards() {
        // Never returns null, so callers can loop over the result without a check.
        List cards = CardStorage.getCards();
        return cards == null ? new ArrayList() : cards;
    }

    public List getCardsForGate(String ownerId) {
        // A null or empty owner id gives a new empty list without reading storage.
        if (ownerId != null && !ownerId.isEmpty()) {
            return CardStorage.getOwnerCards(ownerId);
        }
        return new ArrayList();
    }

    public Flowable chargeOwnerCardAsync(String ownerId, String cardId, double amount) {
        return Flowable.defer(() -> chargeOwnerCard(ownerId, cardId, amount));
    }

    public int getSdkType() {
        return PaymentPrefs.getSdkType();
    }

    public PaymentSdkConfig getPaymentSdkConfig() {
        return paymentSdkConfig;
    }

    public String getPaymentKey() {
        return PaymentPrefs.getPaymentKey();
    }

    public String getProviderId() {
        return PaymentPrefs.getProviderId();
    }

    public String getProviderLabel() {
        return PaymentFlags.getProviderLabel();
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public void saveCardId(String cardId) {
        OrderPaymentStorage.saveCardId(cardId);
    }

    /**
     * Builds one card request per client who is a simple user of a family account using bank cards
     * and having a gate owner id. The merged Flowable emits each owner's list as it arrives, in
     * finishing order. When no client qualifies, it emits a single empty list.
     */
    public Flowable loadAllFamilyCards(boolean isFull) {
        List<ClientInfo> clientInfoList = ClientManager.getInstance().getClients();

        if (clientInfoList != null && !clientInfoList.isEmpty()) {
            List<Single<?>> preliminaryResults = new ArrayList<>();

            for (ClientInfo clientInfo : clientInfoList) {
                if (clientInfo != null
                        && clientInfo.isFamilyAccountForSimpleUser()
                        && clientInfo.isFamilyAccountUseBankCard()
                        && clientInfo.getPaymentGateOwnerId() != null
                        && !clientInfo.getPaymentGateOwnerId().isEmpty()) {
                    preliminaryResults
                            .add(PaymentManager
                                    .this
                                    .loadFamilyCards(
                                            isFull,
                                            clientInfo.getPaymentGateOwnerId()));
                }
            }

            if (!preliminaryResults.isEmpty()) {
                return Single.merge(preliminaryResults);
            }
        }

        return Flowable.just(new ArrayList());
    }

    public Single createInvoiceAsync(CreateInvoiceParam param) {
        return Single
                .fromCallable(() -> createInvoice(param));
    }

    public String getPaymentMerchant() {
        return PaymentPrefs.getPaymentMerchant();
    }

    /**
     * Stores an owner's cards and keeps the related client's choice valid. Without a signed-in
     * client, an empty list is stored under the owner and every client's stale choice is cleared.
     * Otherwise, when the client's saved type is "card" but its card isn't in the list, or it has
     * no saved type, the first card becomes its saved card and type "card". When that client is
     * the current one, the live options also get that card. An empty list clears the client's
     * saved card.
     */
    private List onCardsReceived(String id, List<CardForStorage> loaded) {
        String cardId;
        String paymentType;

        int oldClientId;

        if (!isClientSelected()) {
            loaded.clear();
            CardStorage.saveOwnerCards(id, loaded);
            cleanupClientCards();
        } else {
            CardStorage.saveOwnerCards(id, loaded);

            ClientInfo client = ClientManager.getInstance().getClientByOwnerId(id);

            oldClientId = ClientManager.getInstance().getCurrentClientId();

            if (client != null && !loaded.isEmpty()) {
                cardId = PaymentManager.getInstance().getSelectedCardId(client.getId());
                paymentType = PaymentManager.this.getPaymentTypeForClient(client.getId());

                // A null saved type would fail at this call, so the branches below rely on
                // getPaymentTypeForClient returning non-null.
                if (paymentType.equalsIgnoreCase("card")) {
                    boolean found = false;
                    for (CardForStorage localCard : loaded) {
                        if (localCard != null && localCard.getCardId().equalsIgnoreCase(cardId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        paymentType = null;
                    }
                }
                if (paymentType == null || paymentType.isEmpty()) {
                    CardForStorage firstCard = loaded.get(0);
                    if (firstCard != null) {
                        PaymentManager.this.saveCardForClient(firstCard.getCardId(), client.getId());
                        PaymentManager.this.setPaymentTypeForClient("card", client.getId());
                        // Updates the live options only when the client whose cards arrived is the
                        // current one, so loading another family member's cards doesn't change
                        // what the screen shows.
                        if (oldClientId > 0 && client.getId() == oldClientId && ClientManager.getInstance().getClient(oldClientId) != null)
                            paymentOptions.setSelectedCardId(firstCard.getCardId());
                    }
                }
            } else if (client != null && loaded.isEmpty())
                PaymentManager.this.clearCardForClient(client.getId());
        }

        return loaded;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public boolean isWebformMode() {
        // A null mode gives false.
        String providerMode = PaymentPrefs.getProviderMode();
        return providerMode != null && providerMode.equals("webform");
    }

    public boolean isApplicationMode() {
        return PaymentPrefs.getProviderMode().equals("application");
    }

    public boolean isOrderPaymentDone() {
        boolean result = false;

        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) result = OrderPaymentStorage.isOrderPaymentDone(order.getOrderId());

        return result;
    }

    public boolean isOrderPaymentConfirmed() {
        boolean result = false;

        CreatedOrder order = AppController.getInstance().getCurrentOrder();

        if (order != null) {
            String orderProvider = CityManager.getInstance().getCurrentCityId();
            result = OrderPaymentStorage.isOrderPaymentConfirmed(String.valueOf(order.getOrderId()), orderProvider);
        }

        return result;
    }

    public boolean isClientUsesBankCard() {
        return paymentOptions.isClientUseBankCard() && !PaymentPrefs.isBankCardOnly();
    }

    public Single loadSimpleFamilyCards(boolean useCache) {
        // Loads cards, using the cache when allowed, then updateCardSelection fixes the choice and
        // stores the list that is emitted.
        return Single
                .fromCallable(() -> loadCards(useCache))
                .map(cards -> updateCardSelection(cards));
    }

    public Single createCardHold(CreatedOrder order, String cardId, double amount) {
        // Creates the card payment on subscription, copies its commission into the options, and
        // emits the order, not the payment.
        return Single
                .fromCallable(() -> createCardPayment(cardId, amount))
                .map(payment -> applyCommission(order, payment));
    }

    public Single createCardBinding() {
        // Emits whatever CardFilter.getFilteredCards returns, computed at subscription.
        return Single
                .fromCallable(CardFilter::getFilteredCards);
    }

    public Single<CashlessTransaction> refillGpayForCard(PaymentOptions.GpayCardInfo cardInfo, String cardId, double amount) {
        // Without a current order, the refill goes out with a null crew and order id 0.
        final GpayRefillTransactionParams params = GooglePaymentManager.createOrderRefillParams(cardInfo, cardId, amount,
                AppController.getInstance().getCurrentOrder() != null
                        ? AppController.getInstance().getCurrentOrder().getAssignedCrew() : null,
                AppController.getInstance().getCurrentOrder() != null
                        ? AppController.getInstance().getCurrentOrder().getOrderId() : 0L);
        return Single
                .fromCallable(() -> refillGpayForOrder(params));
    }

    public Single<CommonCard> bindSberCard(final CardForGate card) {
        // Read from app resources at call time and passed to the gate with the card.
        final String deeplink = TaxophoneApplication
                .getApplication().getString(R.string.sber_deeplink);

        return Single.fromCallable(() -> bindCard(card, deeplink))
                .map(boundCard -> requireCard(boundCard));
    }

    public Single refillSberPayForCard(
            PaymentOptions.GpayCardInfo cardInfo,
            String cardId, double amount) {
        // The card id is left out of the parameters and is sent as a separate argument by
        // refillSberPayWithToken instead.
        final GpayRefillTransactionParams params = GooglePaymentManager.createOrderRefillParams(cardInfo, null, amount,
                AppController.getInstance().getCurrentOrder() != null
                        ? AppController.getInstance().getCurrentOrder().getAssignedCrew() : null,
                AppController.getInstance().getCurrentOrder() != null
                        ? AppController.getInstance().getCurrentOrder().getOrderId() : 0L);
        // Lowercasing the literal gives "sberpay" as the payment system name.
        params.setPaymentSystem("SberPay".toLowerCase());

        return (Single.fromCallable(() -> refillSberPayWithToken(params, cardId)));
    }

    /**
     * When bonus is in use, marks the current order's bonus as used if the bill equals the bonus
     * sum or the client's bonus maximum. For example, a total of 300 with a bonus of 300 gives
     * true, while 300 with a bonus of 250 and a maximum of 500 gives false. The comparisons are
     * exact double equality. Nothing changes when bonus isn't in use.
     */
    public void applyBonusAuto() {
        double correctedBonusSum;
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (paymentOptions != null && clientInfo != null) {
            final double totalPrice = paymentOptions.getTotalSum();
            final boolean bonus = paymentOptions.useBonus();
            correctedBonusSum = paymentOptions.getBonusSum();
            double maxBonus = clientInfo.getBonusMaxValue();
            if (bonus)
                PaymentManager.this.setOrderBonusUsed(totalPrice == correctedBonusSum || totalPrice == maxBonus);
        }
    }

    public Single loadDeviceInfo(final String deviceId) {
        // Only this provider fetches device info. Any other provider gets DeviceInfo.getEmpty() at
        // once, and the options are left as they were.
        if (isBisysProvider()) {
            return Single.fromCallable(() -> getDeviceInfo(deviceId))
                    .map(deviceInfo -> saveDeviceInfo(deviceInfo));
        } else return Single.just(DeviceInfo.getEmpty());
    }

    public Single setCardFamilyAvailable(String cardId, boolean available) {
        if (TextUtils.isEmpty(cardId)) {
            // An empty or null id fails the Single at once, without a request.
            return Single.error(new IllegalArgumentException("empty card id error"));
        }
        return Single.fromCallable(() -> checkCard(cardId, available))
                .map(checked -> updateFamilyAvailability(cardId, available, checked));
    }

    public boolean isCashAllowedForCurrentClient() {
        return isCashAllowedForClient(ClientManager.getInstance().getClientInfo());
    }

    /**
     * Cash needs promotions to be enabled and a known client. An individual client must not be a
     * simple user of a family account; both individual and entity clients must not be denied cash;
     * and cash must be allowed in the prefs. Any other client type, or no client, gives false.
     */
    public boolean isCashAllowedForClient(ClientInfo clientInfo) {
        PromotionManager promo = PromotionManager.getInstance();
        boolean isAllowed = promo.isEnabled();

        if (isAllowed) {
            if (clientInfo != null) {
                if (clientInfo.isIndividualClientType()) {
                    return isCashAllowed() &&
                            !clientInfo.isFamilyAccountForSimpleUser() &&
                            !clientInfo.isCashDenied();
                } else {
                    if (clientInfo.isEntityClientType()) {
                        return isCashAllowed() && !clientInfo.isCashDenied();
                    }
                }
            }
        }

        return false;
    }

    public void clearClientPayments() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        if (clientInfo != null) {
            clearCardForClient(clientInfo.getId());
            clearClientCashless(clientInfo.getId());
        }
    }

    public void clearClientCards() {
        // Does nothing while nobody is authorized or the client list is null or empty.
        if (!ClientManager.getInstance().isAuthorized()) return;
        List<ClientInfo> clientInfoList = ClientManager.getInstance().getClients();
        if (clientInfoList == null || clientInfoList.isEmpty()) return;
        int clientId;
        for (ClientInfo clientInfo : clientInfoList) {
            clientId = clientInfo.getId();
            OrderPaymentStorage.clearClientCashless(clientId);
            paymentOptions.clearAllPaymentOptions(clientId);
        }
    }

    public void clearCardForClient(int clientId) {
        // Ids of 0 or below are ignored here and in clearClientCashless.
        if (clientId <= 0) return;
        OrderPaymentStorage.clearCardForClient(String.valueOf(clientId));
    }

    public void clearClientCashless(int clientId) {
        if (clientId <= 0) return;
        OrderPaymentStorage.clearClientCashless(clientId);
    }

    public void clearCards() {
        CardStorage.clearCards();
    }

    public void clearCardsCache() {
        // clearCards empties only the general list; this method also drops the per-owner lists
        // that loadFamilyCards stores.
        CardStorage.clearCards();
        CardStorage.clearOwnerCards();
    }

    /**
     * resetPaymentType reads the stored type before anything else changes. applyCashlessDefault
     * comes last, so a client that asks for cashless by default gets it back after the mixed
     * choice and bonuses are reset.
     */
    public void resetPaymentState() {
        resetPaymentType();
        resetCashless();
        resetBonuses();
        applyCashlessDefault();
    }

    public void resetOrderPayment() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) OrderPaymentStorage.resetOrderPayment(order.getOrderId());
    }

    public void resetPaymentTypes() {
        resetBonuses();
    }

    public void resetOrderNumber(String orderNumber) {
        OrderPaymentStorage.resetOrderNumber(orderNumber);
    }

    public boolean isCashlessAvailable() {
        int clientId = ClientManager.getInstance().getCurrentClientId();

        // -1 means no current client, and then the general cashless flag decides instead of the
        // per-client one.
        return clientId != -1 ? PaymentFlags.isCashlessAvailableForClient(clientId) : PaymentFlags.isCashlessAvailable();
    }

    public String getProviderKey() {
        return PaymentPrefs.getProviderKey();
    }

    public void setCorrectedBonus(double value) {
        // Caps the value at the current total. For example, 500 on a total of 320 stores 320.
        if (paymentOptions != null)
            paymentOptions.setCorrectedBonusSum(Math.min(value, paymentOptions.getTotalSum()));
    }

    public void setUseBonus(boolean use) {
        if (paymentOptions != null)
            paymentOptions.setUseBonus(use);
    }

    public void clearOrderCard(CreatedOrder order) {
        if (order != null) OrderPaymentStorage.clearOrderCard(order.getOrderId());
    }

    public void clearOrderBonusLimit(long orderId) {
        OrderPaymentStorage.clearOrderBonusLimit(orderId);
    }

    public void clearOrderData(String orderId) {
        // Runs before any parsing, so the stored order entry is removed even when the id isn't
        // numeric. A non-numeric id is logged, and the timeout, bonus limit and bonus-used entries
        // stay in place.
        OrderPaymentStorage.clearOrder(orderId);
        try {
            clearOrderTimeout(Long.parseLong(orderId));
            clearOrderBonusLimit(Long.parseLong(orderId));
            clearOrderBonusUsed(Long.parseLong(orderId));
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    public boolean clientUsesCashless() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        // Needs both the cashless choice in the options and a client with a cashless account.
        return info != null && paymentOptions.useCashless() && info.isUseCashlessAccount();
    }

    public void dropChangeFlags() {
        if (paymentOptions != null) paymentOptions.dropChangeFlags();
    }

    public boolean isOrderLinked() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        boolean result = false;
        if (order != null) result = OrderPaymentStorage.isOrderLinked(order.getOrderId());
        return result;
    }

    public boolean isCashPaymentBlocked() {
        // Inverts the pref, so true means cash payment is not allowed.
        return !PaymentPrefs.isCashPaymentAllowed();
    }

    public String getOrderStatus(long orderId) {
        return OrderPaymentStorage.getOrderStatus(orderId);
    }

    public String getPaymentTitle(Context context) {
        return PaymentUtils.getPaymentTitle(context);
    }

    public void resetPaymentTimer(String orderId) {
        OrderPaymentStorage.resetPaymentTimer(orderId);
    }

    public void setBonusSum(double value) {
        if (paymentOptions != null) paymentOptions.setBonusSum(value);
    }

    public void setBonusBlocked(boolean blocked) {
        this.bonusBlocked = blocked;
    }

    public boolean isBonusBlocked() {
        return bonusBlocked;
    }

    public boolean isOrderBonusSet(CreatedOrder order) {
        boolean result = false;
        if (order != null) result = OrderPaymentStorage.isOrderBonusSet(order.getOrderId());
        return result;
    }

    public void setOrderBonusUsed(boolean value) {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) OrderPaymentStorage.setOrderBonusUsed(order.getOrderId(), value);
    }

    public PublishSubject getDisposable() {
        return bonusDisposable;
    }

    public int getPaymentRetryCount() {
        // Reads the counter that setLastPaidOrderId raises and resetPaymentRetry clears.
        return paymentStatusHolder.getRetryCount();
    }

    public double getBonusSumValue() {
        double sum = 0;
        if (paymentOptions != null) sum = paymentOptions.getBonusSum();
        return sum;
    }

    public void setOrderBonus(boolean value) {
        if (AppController.getInstance().getCurrentOrder() != null) {
            OrderPaymentStorage.setOrderBonus(value);
        }
    }

    public Single<GpayTransaction> loadGpayTransaction() {
        GpayTransactionCreationParams params;
        // The parameters are picked when this method is called: order-bound ones while an order is
        // current, general ones otherwise. The transaction is created only on subscription.
        if (AppController.getInstance().getCurrentOrder() == null) {
            params = buildGpayCreationParams();
        } else {
            params = buildGpayCreationParamsForOrder();
        }
        return Single
                .fromCallable(() -> createGpayTransaction(params))
                .map(transaction -> saveGpayTransaction(transaction));
    }

    public Single<GpayTransaction> loadSberPayTransaction() {
        GpayTransactionCreationParams params;
        if (AppController.getInstance().getCurrentOrder() == null) {
            params = buildSberPayCreationParams();
        } else {
            params = buildSberPayCreationParamsForOrder();
        }
        return Single
                .fromCallable(() -> createSberPayTransaction(params))
                .map(transaction -> saveSberPayTransaction(transaction));
    }

    public Single addCardAsync(CardForGate card, String deeplink) {
        // The gate adds the card on subscription, and saveCard stores it or fails on null. The
        // second argument reaches the gate as its payment key.
        return Single
                .fromCallable(() -> addCardToStorage(card, deeplink))
                .map(storedCard -> saveCard(storedCard));
    }

    /**
     * Same as saveGpayTransaction, but gated by the other wallet's choice. Both write into the
     * same options field and the same stored JSON, so the later save replaces the earlier one.
     */
    private GpayTransaction saveSberPayTransaction(GpayTransaction result) {
        if (paymentOptions.useSberPay() && result != null) {
            paymentOptions.setGPayTransaction(result);
            saveOrderJson(new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC
                    ).create().toJson(result));
        }

        return result;
    }

    public boolean isBonusParamExists() {
        boolean exists = false;
        if (paymentOptions != null) exists = paymentOptions.isBonusParamExists();
        return exists;
    }

    public void saveOrderValue(long orderId, String orderNumber) {
        OrderPaymentStorage.saveOrderValue(String.valueOf(orderId), orderNumber);
    }

    public void saveOrderBonus(long orderId, String bonusText) {
        if (orderId > 0 && bonusText != null && !bonusText.isEmpty()) {
            OrderPaymentStorage.saveOrderBonus(orderId, bonusText);
        }
    }

    public void clearOrderBonusUsed(long orderId) {
        OrderPaymentStorage.clearOrderBonusUsed(orderId);
    }

    public void clearBonusOptionsParams() {
        if (paymentOptions != null) paymentOptions.clearBonusOptionsParams();
    }

    public boolean isAuctionMode() {
        return AuctionFlags.isModeEnabled();
    }

    public boolean isAuctionForCrew(CrewType type) {
        // A null crew type uses crew id 0. The client check goes through getClientInfoOrFake, so a
        // signed-out user gets FakeClientInfo's answer.
        return paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders() &&
                paymentOptions.isAuction(type != null ?
                        type.getCrewTypeId() : 0);
    }

    public boolean isAuctionSupported() {
        return AuctionFlags.isSupported();
    }

    public boolean isAuctionEnabled() {
        return AuctionFlags.isEnabled();
    }

    public boolean isAuctionOrder() {
        return paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders() &&
                paymentOptions.isAuction(currentCrewTypeId());
    }

    public boolean isAuctionActive() {
        return AuctionFlags.isActive();
    }

    public double getAuctionCost() {
        // -1 means auction orders aren't allowed for this client or there are no options.
        return paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders() ?
                paymentOptions.getAuctionCost(currentCrewTypeId()) : -1d;
    }

    public double getAuctionCostForCrew(CrewType type) {
        return paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders() ? paymentOptions.getAuctionCost(
                type != null ? type.getCrewTypeId() : 0) : -1d;
    }

    public void setAuction(boolean value) {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders())
            paymentOptions.setAuction(value, currentCrewTypeId());
    }

    public void setAuctionCost(double cost) {
        // Negative costs are stored as 0, for example -50 becomes 0.0.
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders())
            paymentOptions.setAuctionCost(Math.max(cost, 0.0), currentCrewTypeId());
    }

    public boolean isCalcCompleted() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        // True only when the check is enabled and the current order's state equals
        // "calc_completed" exactly.
        return AuctionFlags.isCalcCheckEnabled()
                && order != null
                && "calc_completed".equals(order.getState());
    }

    public Single loadGpayStatus() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // With no stored transaction, emits true at once. Otherwise the transaction is completed
        // on subscription, and a true answer also resets the stored order number of the current
        // order.
        if (options != null && options.getGPayTransaction() != null) {
            final GpayTransactionUpdateParams params = buildGpayUpdateParams();
            return Single.fromCallable(() -> completeGpayTransaction(params))
                    .map(done -> clearOrderStatus(done));
        } else return Single.just(true);
    }

    public Single loadGpayAmount() {
        final GpayTransactionUpdateParams params = buildGpayUpdateParamsForOrder();
        return Single.fromCallable(() -> updateGpayTransaction(params));
    }

    /**
     * payCash runs first. The sums are copied into the options only after it returns without
     * error, because doOnComplete fires only on success. The promo codes are then loaded only when
     * the last flag is true and the client may use codes, and a failure there fails the whole
     * Completable.
     */
    public Completable calcPayment(double bonus, double cash, double cashless, double card, boolean hasImplicitBonuses) {
        return Completable
                .fromAction(() -> payCash(bonus, cash, cashless, card, hasImplicitBonuses))
                .doOnComplete(() -> applySums(cash, cashless, card, bonus))
                .andThen(getPromoCodeDiscount(hasImplicitBonuses));
    }

    public Completable calculatePayment(boolean hasImplicitBonuses, boolean force) {
        double cash;
        double cashless;
        double card;
        double bonus;
        // With no sum or bonus change, the stored split is sent as it is.
        if (!paymentOptions.isSumChanged() && !paymentOptions.isBonusSumChanged()) {
            cash = paymentOptions.getCashSum();
            cashless = paymentOptions.getCashlessSum();
            card = paymentOptions.getCardSum();
            bonus = paymentOptions.getBonusSum();
        } else {
            bonus = paymentOptions.getBonusSum();
            // Unless the card sum changed for a client on a bank card, a changed cashless sum
            // takes the whole rest, then a changed cash sum does; with neither, the stored split
            // is kept. For example, a total of 1000 with a bonus of 200 and a changed cashless sum
            // gives cashless 800, cash 0, card 0.
            if ((!paymentOptions.isCardSumChanged() || !paymentOptions.isClientUseBankCard())) {
                if (paymentOptions.isCashlessSumChanged()) {
                    cashless = paymentOptions.getTotalSum() - bonus;
                    cash = 0.0;
                    card = 0.0;
                } else if (!paymentOptions.isCashSumChanged()) {
                    cash = paymentOptions.getCashSum();
                    cashless = paymentOptions.getCashlessSum();
                    card = paymentOptions.getCardSum();
                } else {
                    cash = paymentOptions.getTotalSum() - bonus;
                    cashless = 0.0;
                    card = 0.0;
                }
            } else {
                // Card sum changed for a bank-card client: the card takes the rest. For example, a
                // total of 1000 with a bonus of 200 gives card 800, cash 0, cashless 0.
                card = paymentOptions.getTotalSum() - bonus;
                cash = 0.0;
                cashless = 0.0;
            }
        }
        // Copies into final locals so the lambda below can capture them, since the branches assign
        // the originals more than once.
        final double bonusSum = bonus;
        final double cashSum = cash;
        final double cashlessSum = cashless;
        final double cardSum = card;
        return Completable.fromAction(() -> payByAmounts(bonusSum, cashSum, cashlessSum, cardSum, hasImplicitBonuses, force))
                .andThen(getPromoCodeDiscount(hasImplicitBonuses));
    }

    public void resaveSelectedPayments() {
        paymentOptions.reSaveSelectedPaymentTypes();
    }

    public String formatSumText(double sum) {
        return String.format(FormatSettings.getInstance().getLocale(), PaymentManager.this.getProviderId(), sum);
    }

    public void setPendingDeviceId(String pendingDeviceId) {
        this.pendingDeviceId = pendingDeviceId;
    }

    public void setCashOnlyMode(boolean cashOnlyMode) {
        this.cashOnlyMode = cashOnlyMode;
    }

    public void setForceCardSelection(boolean isForced) {
        this.forceCardSelection = isForced;
    }

    public PublishSubject getCardDisposable() {
        return cardsDisposable;
    }

    /**
     * Sets the loading flag and creates a new subject before the load starts, so a caller can take
     * getCardDisposable right after this call. Subscribers of an earlier subject don't see this
     * load. The stored card count is read on the calling thread. Loading and onCardsLoaded run on
     * the io scheduler, and an IOException clears the flag and then reaches the subject as an
     * error.
     */
    public void refreshCards() {
        this.loadingCards = true;
        cardsDisposable = PublishSubject.create();
        int cardCount = CardStorage.getCardCount();
        Observable.fromCallable(() -> {
            try {
                return loadCardsWithTimeout(cardCount);
            } catch (IOException e) {
                loadingCards = false;
                throw e;
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(loaded -> onCardsLoaded(loaded)).subscribe(cardsDisposable);
    }

    /**
     * Marks deletion as running and creates a new subject that getDeleteDisposable returns. The
     * remote delete and onDeleteCard then run on the io scheduler, and a refusal reaches the
     * subject as an IOException.
     */
    public void deleteCard(CardForStorage card) {
        cardDeleting = true;
        deleteDisposable = PublishSubject.create();
        Observable.fromCallable(() -> deleteCardRemote(card)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(deleted -> onDeleteCard(card, deleted)).subscribe(deleteDisposable);
    }

    public boolean isForceCardSelection() {
        return forceCardSelection;
    }

    public boolean isCardBindingStarted() {
        return cardBindingStarted;
    }

    public boolean isLoadingCards() {
        return loadingCards;
    }

    /**
     * Mirrors createWalletTransaction: both qualifying cases update the amount through
     * loadGpayAmount, and any other case yields true without a request.
     */
    public Single loadPaymentTransaction() {
        if (AppController.getInstance().isGooglePayOrder()) {
            return loadGpayAmount();
        } else {
            if (!isSberPayOnlyCard() && isSberPayAvailable() && isCardPaymentAllowed()) {
                return loadGpayAmount();
            }
        }
        return Single.just(true);
    }

    public boolean isBankCardOnly() {
        // True only when the client uses a bank card and the bank-card-only pref is set.
        // isClientUsesBankCard requires the same pref to be off.
        return paymentOptions.isClientUseBankCard() && PaymentPrefs.isBankCardOnly();
    }

    public void setPaymentTypeForClient(String paymentType, int clientId) {
        OrderPaymentStorage.setPaymentTypeForClient(paymentType, clientId);
    }

    public String getPaymentTypeForClient(int clientId) {
        return OrderPaymentStorage.getPaymentType(clientId);
    }

    public void saveCardForClient(String cardId, int clientId) {
        // A null or empty card id is ignored, so an existing saved card is not overwritten with
        // nothing.
        if (cardId != null && !cardId.isEmpty()) {
            OrderPaymentStorage.saveCardForClient(cardId, clientId);
        }
    }

    /**
     * Sets new options and clears the pending ids, the card and delete subjects, and the SDK
     * config and client. After this, getPaymentsClient and getPaymentSdkConfig return null and
     * getGooglePayRequestBuilder returns null. It leaves the static wallet flag, the auction mode,
     * the confirmation path, the polling and last-paid order ids, the closed and settings flags,
     * and the retry count as they were.
     */
    public void resetAll() {
        paymentOptions = new PaymentOptions();
        pendingCardId = null;
        pendingDeviceId = null;
        invoiceId = null;
        loadingCards = false;
        cardsDisposable = null;
        cardDeleting = false;
        deleteDisposable = null;
        paymentsClient = null;
        paymentSdkConfig = null;
        forceCardSelection = false;
        bonusDisposable = PublishSubject.create();
        bonusBlocked = false;
        cashOnlyMode = false;
        cardBindingStarted = false;
    }

    public void partialReInit() {
        if (paymentOptions != null) paymentOptions.partialReInit();
    }

    public void setAuctionMode(boolean auctionMode) {
        this.auctionMode = auctionMode;
    }

    public boolean isAuctionModeOn() {
        return auctionMode;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    private boolean isClientSelected() {
        // Same test as the null checks on getClientInfo elsewhere: a signed-in client with known
        // info.
        return ClientManager.getInstance().getClientInfo() != null;
    }

    /** The device's id for the payment provider's device info. */
    public String getDeviceFingerprint(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Puts the current order's bill, the client's bonus limit and its saved choice into the live
     * options: the saved card when the saved type is "card", else cashless where the client uses it
     * by default. A chosen card carries the bill less the bonus, as a tapped one does.
     */
    public void initPaymentOptions() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        // Loads the order's cost first, so the bonus cap below is taken against this order's
        // total.
        if (order != null) paymentOptions.updateFromNewState(order.getCost(), order.getAutoPayment(), order.getCustomer());
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) return;
        // The client's bonus maximum is stored capped at the total. For example, a maximum of 500
        // on a bill of 300 stores 300.
        setCorrectedBonus(client.getBonusMaxValue());
        String cardId = getSelectedCardId(client.getId());
        if ("card".equals(getPaymentTypeForClient(client.getId())) && !TextUtils.isEmpty(cardId)) {
            paymentOptions.setUseCard(cardId);
        } else {
            applyCashlessDefault();
        }
        // Keeps cash unselected; when a card is chosen, the bill less the bonus moves into the
        // card sum and the cash sum becomes 0.
        setCashSelected(false);
    }

    /**
     * Loads the signed-in client's payment settings from the service in the background, marks the
     * settings changed, then loads its cards (refreshCards).
     */
    public void updatePaymentOptions() {
        // Loads the settings on an io thread, then marks them changed and starts refreshCards on
        // that same thread. The outcome goes to a new subject that isn't kept, so callers learn of
        // it through isSettingsChanged, isLoadingCards and getCardDisposable.
        Observable.fromCallable(() -> {
            CardPaymentManager.loadSettings();
            return true;
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(loaded -> {
            settingsChanged = true;
            refreshCards();
            return loaded;
        }).subscribe(PublishSubject.create());
    }

    public boolean isSettingsChanged() {
        return settingsChanged;
    }

    public void setSettingsChanged(boolean changed) {
        this.settingsChanged = changed;
    }

    /** No way to pay is chosen yet. */
    public boolean isPaymentSelectionRequired() {
        // Checks all seven ways to pay that the options know; any one of them being set gives
        // false.
        return !paymentOptions.useCash() && !paymentOptions.useCashless() && !paymentOptions.useCashlessAndCash()
                && !paymentOptions.useCard() && !paymentOptions.useGooglePay() && !paymentOptions.useSberPay()
                && !paymentOptions.useQR();
    }

    /** The bill less the bonus becomes the cash part when cash is chosen, else the card part where a card is. */
    public void setCashSelected(boolean selected) {
        // For example, with a total of 900 and a bonus of 150, the rest is 750. Selecting cash
        // gives cash 750 and card 0. Deselecting with a card chosen gives cash 0 and card 750.
        // Deselecting without a card leaves both sums as they were.
        double rest = paymentOptions.getTotalSum() - paymentOptions.getBonusSum();
        if (selected) paymentOptions.setUseCash();
        if (selected || paymentOptions.useCard()) {
            paymentOptions.setCashSum(selected ? rest : 0);
            paymentOptions.setCardSum(selected ? 0 : rest);
        }
    }

    /** Two or more of cash, cashless, card and bonus share the bill. */
    public boolean isPaymentDistributed() {
        // Counts only positive parts. For example, cash 300 and bonus 200 make 2 parts, giving
        // true, while card 500 alone makes 1, giving false.
        int parts = 0;
        for (double sum : new double[]{paymentOptions.getCashSum(), paymentOptions.getCashlessSum(),
                paymentOptions.getCardSum(), paymentOptions.getBonusSum()}) {
            if (sum > 0) parts++;
        }
        return parts > 1;
    }

    public boolean isPayCashByCard() {
        return paymentOptions.useCard() && paymentOptions.getCashSum() > 0;
    }

    public boolean isPayCashByGooglePay() {
        return paymentOptions.useGooglePay() && paymentOptions.getCashSum() > 0;
    }

    public boolean isQrPaymentAvailable() {
        return paymentOptions.isQrPaymentSystem();
    }

    public boolean isQrPayment() {
        return paymentOptions.isQrPaymentSystem() && paymentOptions.useQR();
    }

    /** The service is paying the order by itself and hasn't ended yet. */
    public boolean isAutoPaymentActive() {
        return paymentOptions.autoPaymentStateIsWaitingConfirm();
    }

    public boolean isCardAutoPayment() {
        return isAutoPaymentActive() && paymentOptions.useCard();
    }

    public boolean isSberAutoPayment() {
        return isAutoPaymentActive() && paymentOptions.useSberPay();
    }

    public boolean isQrAutoPayment() {
        return isAutoPaymentActive() && paymentOptions.isQrPaymentSystem();
    }

    /** The id of the order's payment, as the last poll stored it; empty without one. */
    public String getPendingPaymentId(long orderId) {
        // Reads the id that handlePaymentResult stored for a successful payment and that a failed
        // one cleared.
        return OrderPaymentStorage.getPaymentId(orderId);
    }

    public boolean hasPaymentInProgress(CreatedOrder order) {
        return order != null && !TextUtils.isEmpty(getPendingPaymentId(order.getOrderId()));
    }

    public void startPaymentPolling(CreatedOrder order) {
        // A null order leaves any earlier polled id in place.
        if (order != null) pollingOrderId = order.getOrderId();
    }

    public void stopPaymentPolling(CreatedOrder order) {
        // Always clears the polled id, whichever order is passed.
        pollingOrderId = 0L;
    }

    /** The current order's payment is being polled until it ends. */
    public boolean isPaymentPending() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        // Compares the stored id with the current order. After stopPaymentPolling sets 0, this is
        // false for any order with a non-zero id.
        return order != null && pollingOrderId == order.getOrderId();
    }

    /** The order whose payment just ended in an error: the next attempt is a retry. */
    public void setLastPaidOrderId(long orderId) {
        lastPaidOrderId = orderId;
        // Raises the retry count by one on each call, so isPaymentRetry turns true after the first
        // error and stays true until resetPaymentRetry.
        paymentStatusHolder.setRetryCount(getPaymentRetryCount() + 1);
    }

    public boolean isPaymentRetry() {
        return getPaymentRetryCount() > 0;
    }

    /** A retry starts without the wallet transaction and device info of the failed attempt. */
    public void applyPaymentRetry() {
        // Clears both fields so the next attempt has to request a new transaction and new device
        // info.
        paymentOptions.setGPayTransaction(null);
        paymentOptions.setDeviceInfo(null);
    }

    public void resetPaymentRetry() {
        paymentStatusHolder.setRetryCount(0);
    }

    /** The page or code kind of the bank's confirmation that PaymentAuthActivity opens. */
    public void setConfirmationPath(String path) {
        this.confirmationPath = path;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public Single<CardPayment> confirmCardPayment(String paymentId, String code) {
        return Single.fromCallable(() -> CardPaymentManager.confirmPayment(paymentId, code));
    }

    public Single payWithCard(String paymentId, String cardId) {
        return Single.fromCallable(() -> CardPaymentManager.payWithCard(paymentId, cardId));
    }

    /** The service refused because of the order's state. */
    public boolean isOrderStateError(Throwable throwable) {
        // Compares case-sensitively and exactly with ORDER_STATE_ERROR, unlike the
        // case-insensitive match in isCardLimitError.
        return throwable != null && ORDER_STATE_ERROR.equals(throwable.getMessage());
    }

    /** Records the card that pays the order, under the current city as its provider. */
    public void saveOrderCard(long orderId, String cardId) {
        if (orderId > 0) {
            // Ids of 0 or below are ignored. The city id is read at call time, so isSberPayOrder
            // and getCardIdForOrder find this card only while the same city is current.
            OrderPaymentStorage.saveCardForOrder(String.valueOf(orderId), CityManager.getInstance().getCurrentCityId(), cardId);
        }
    }

    public void setGooglePayUsed(long orderId, boolean used) {
        // The order id only guards the call; the flag itself is one global pref, not kept per
        // order.
        if (orderId > 0) PaymentPrefs.setGooglePayUsed(used);
    }

    public void clearOrderCommission(long orderId) {
        // The order id only guards the call; the commission is reset to 0 in the live options, not
        // per order.
        if (orderId > 0) paymentOptions.updateCommission(0);
    }

    public void setOrderClosed(boolean closed) {
        this.orderClosed = closed;
    }

    /** Loads the cards from the gate and stores them: true when one of them is new here. */
    public Observable<Boolean> checkCardBinding() {
        // Compares the loaded cards with the stored ones before overwriting them, so a card counts
        // as new only if it wasn't stored before this call. For example, stored [A] and loaded [A,
        // B] gives true. The load runs on whatever scheduler the subscriber picks, and the loaded
        // list replaces the stored one even when nothing is new.
        return Observable.fromCallable(() -> loadCards(false)).map(loaded -> {
            List<CardForStorage> stored = getCards();
            boolean added = false;
            for (CardForStorage card : (List<CardForStorage>) loaded) {
                added |= !containsCard(card.getCardId(), stored);
            }
            CardStorage.saveCards((List<CardForStorage>) loaded);
            return added;
        });
    }

    /** Null once resetAll has dropped the Google Pay set-up. */
    public GooglePayRequestBuilder getGooglePayRequestBuilder() {
        return paymentSdkConfig != null ? paymentSdkConfig.getRequestBuilder() : null;
    }

    public String getBonusTitleFormat() {
        // Returns the raw format string from app resources; no values are filled in here.
        return TaxophoneApplication.getApplication().getString(R.string.bonus_title_format);
    }
}
