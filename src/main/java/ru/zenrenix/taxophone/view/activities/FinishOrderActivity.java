/*
 * Runs the end-of-trip screen for the current order. It watches the order stream and, on the first
 * update, decides whether to show the payment-options view or the completion view in the shared
 * content container. It starts card, Google Pay and other charges, follows them through
 * confirmation and polling, and handles tips, history, rating and sharing once the trip is
 * complete. Several boolean flags carry state between these callbacks, and most Rx subscriptions
 * share one CompositeDisposable. The screen ends by clearing the order's payment data and starting
 * MainActivity, either when the order is reported closed or when a non-owner's trip is settled.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import core.AppController;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.payment.PaymentManager;

import city.CityManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.utils.animation_utils.DragController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.main_menu.ProgressOverlay;

import app.session.AppSessionManager;

import promotion.PromotionManager;

import dialogs.CardAuthDialog;

import alerts.DialogBuilder;

import client.ClientManager;

/**
 * The screen implements the callbacks of the two content views, the card amount dialog and the
 * invoice drag controller. GOOGLE_PAYMENT_REQUEST, getPaymentToken, getCardInfo,
 * requestGooglePayment and the network hooks are not defined here, so they come from the
 * superclass chain. paymentOptionsView and completionView take turns in
 * R.id.finish_order_content_container, swapped by replaceContainerView.
 */
public class FinishOrderActivity extends GooglePayBaseActivity implements FinishOrderPaymentOptionsView.Listener,
        FinishOrderCompletionView.Listener, CardAuthDialog.Listener, DragController.Listener {

    /**
     * A no-argument callback, so distributePayment can take a step such as
     * this::onDistributionCompleted and run it when the distribution call completes.
     */
    private interface Action {
        void run();
    }

    /**
     * The request code under which the wallet sheet for tips is opened in onGooglePayTipsClick.
     * onActivityResult sends a successful result with this code to processGpayResult.
     */
    private static final int REQUEST_GPAY_TIPS = 47;

    /**
     * Holds most of the screen's Rx work. disposeSubscriptions calls clear, which disposes every
     * member but leaves the container usable, so later add calls still work. stateSubscription and
     * orderClosedSubscription are kept outside it, and onDestroy disposes them separately.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Set on the first order emission in onOrderUpdated, so the setup there (loadCompletion,
     * checkCompletionFlow, loadPaymentState) runs once. continueOrderFlow reads this flag but
     * never sets it.
     */
    private boolean orderLoaded = false;
    /**
     * Read from the "readyToProcessState" extra. When true, onCreate runs continueOrderFlow at
     * once instead of waiting for the first order emission.
     */
    private boolean readyToProcess = false;
    /**
     * Makes the cancelled-order dialog in onOrderUpdated appear at most once, however many
     * cancelled emissions arrive.
     */
    private boolean cancelledShown = false;
    private FinishOrderCompletionView completionView;
    /**
     * Built in createProgressDialog and never recreated. It is shown through showProgressDialog
     * and hidden through dismissProgressDialog.
     */
    private ProgressDialog progressDialog = null;
    private TopBarView topBar = null;
    private FinishOrderPaymentOptionsView paymentOptionsView = null;
    /**
     * The id of the card payment now being confirmed or checked. It is set by
     * handleCardConfirmation, or from a pending id in startCardPayment and startSberPayPayment.
     * confirmCardPayment and checkCardPaymentStatus read it.
     */
    private String paymentId = null;
    /**
     * Starts true. The buttons of the hold dialog and of the failure dialog set it to false.
     * showPaymentFailureDialog shows nothing while it is still true.
     */
    private boolean allowExit = true;
    /**
     * Once true, further payment errors show no snackbar. Each start of a card, Google Pay or
     * SberPay charge resets it to false, so each attempt reports at most one error.
     */
    private boolean errorReported = false;
    /**
     * Ensures the confirmation UI (amount dialog or auth screen) opens once per attempt.
     * onPayClick and the tips entry points reset it before a new charge.
     */
    private boolean confirmationShown = false;
    /**
     * Tells showPaymentOptions to log the options-shown analytics. checkPaymentStateOnCreate seeds
     * it, showPaymentOptions clears it, scheduleRevealRunnable sets it again 750 ms later, and a
     * failed auto payment also sets it.
     */
    private boolean delayedOptionsPending = false;

    /**
     * Created once by subscribeOrderClosed and disposed only in onDestroy. A true emission closes
     * the order.
     */
    private Disposable orderClosedSubscription;

    /**
     * True only after the invoice panel has finished expanding. onBackPressed then closes the
     * panel instead of leaving the screen.
     */
    private boolean invoiceVisible = false;
    /**
     * True from the moment the invoice opens or closes until onInvoiceAnimationEnd. While it is
     * true, back presses are ignored.
     */
    private boolean invoiceAnimating = false;
    /**
     * A copy of the last ACTION_DOWN on the invoice container. It is replayed to dragBase on the
     * first ACTION_MOVE and then set back to null.
     */
    private MotionEvent lastTouchEvent = null;

    private View root;
    private View userDataWait;
    private View invoiceBackground;
    private InterceptableFrameLayout invoiceContainer;
    private ProgressOverlay overlay;
    private FrameLayout dragBase;

    /**
     * Receives the order state requested by finishOrderCheckState. Because it is outside the
     * composite, the disposeSubscriptions call made in that method does not cancel it.
     */
    private Disposable stateSubscription;
    private Disposable cardSubscription;
    private Disposable gpaySubscription;
    private Disposable orderSubscription;
    private Disposable paymentStateSubscription;
    private final DragController dragController = new DragController();
    /**
     * True while a card, Google Pay or SberPay charge runs. While it is set,
     * showPaymentFailureDialog leaves the progress dialog up and onOrderPaymentUpdated holds back
     * its failure UI.
     */
    private boolean paymentInProgress = false;
    /**
     * Set when a card, Google Pay or SberPay charge starts, and reset in onResume.
     * shouldCheckPayment needs it, together with useCard, before an order update may trigger
     * payOrder.
     */
    private boolean paymentStarted = false;
    private Disposable bindingCheckSubscription;
    private Disposable tipsSubscription;
    /**
     * Marks that an order charge is pending. When the network returns, restartPaymentFlow resumes
     * polling only if this is set. It is cleared on a final result or an online error.
     */
    private boolean orderPaymentPending = false;
    /**
     * The Handler and Runnable for the delayed re-arm of delayedOptionsPending, kept so that
     * cancelDelayedRunnable can remove them in onDestroy.
     */
    private Handler delayHandler;
    private Runnable delayRunnable;
    /**
     * Set by onOrderUpdated right after showHoldDialog, so the hold dialog is shown only once. It
     * is also required before showPaymentFailureDialog can show anything.
     */
    private boolean holdDialogShown = false;
    private View fundsShadow;
    private ProgressBar fundsProgress;
    private TextView fundsProgressMsg;
    private View familyErrorBackground;
    private TextView familyErrorHeader;
    private TextView familyErrorMsg;

    /**
     * sharingShown and rateShown record the prompts already shown; rateShown keeps the rate dialog
     * to one per activity instance.
     */
    private boolean sharingShown = false;
    private boolean rateShown = false;

    /**
     * Opens the screen with readyToProcessState false, so onCreate waits for the first order
     * emission before it picks a view.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", false);

        context.startActivity(intent);
    }

    /**
     * Opens the screen with readyToProcessState true, so onCreate runs continueOrderFlow right
     * away.
     */
    public static void startForState(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", true);

        context.startActivity(intent);
    }

    /**
     * The order of the steps matters. Views are found before anything changes their visibility.
     * checkPaymentStateOnCreate seeds delayedOptionsPending before any call to showPaymentOptions.
     * The extras are read before readyToProcess is tested. paymentOptionsView exists before
     * subscribeOrder or continueOrderFlow can place it in the container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finish_order);
        root = findViewById(R.id.root);
        initViews();
        initFundsViews();
        initFamilyPaymentViews();
        // Must run before initPaymentOptions, subscribeOrder and continueOrderFlow, because any of
        // them can reach showPaymentOptions, which reads delayedOptionsPending.
        checkPaymentStateOnCreate();
        readIntentExtras();
        initTopBar();
        createProgressDialog();
        // Must come before subscribeOrder and continueOrderFlow, since loadCompletion may hand
        // paymentOptionsView to replaceContainerView.
        initPaymentOptions();
        subscribeOrder();

        // This path is taken only when the activity was started through startForState.
        if (readyToProcess) {
            continueOrderFlow();
        }

        // When news is unread, NewsActivity opens on top of this screen.
        if (news.NewsProvider.getInstance().hasUnreadNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        // The funds-progress and family-error overlays start out hidden. showFamilyProgress or
        // showFamilyError reveal them later.
        hideAllPaymentViews();
        // Shows the wait flap until the client list has loaded or failed.
        loadCompanies();

        // Creates the overlay that the touch handlers and the invoice animations use, so it runs
        // before setupTouchListeners.
        initProgressView();
        setupTouchListeners();
        saveFinishScreenOrderId();
    }

    /**
     * Invoice container touches are split between its first child and dragBase. Background touches
     * go only to dragBase, and dragBase passes its events to the DragController.
     */
    private void setupTouchListeners() {
        invoiceContainer.setOnTouchListener((v, event) -> onInvoiceTouch(v, event));
        invoiceBackground.setOnTouchListener((v, event) -> onBackgroundTouch(v, event));
        dragBase.setOnTouchListener((v, event) -> onDragTouch(v, event));
    }

    /**
     * Stores the current order id as a string. When there is no current order, nothing is stored.
     */
    private void saveFinishScreenOrderId() {
        CreatedOrder currentOrder = AppController.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            AppController.getInstance().setFinishScreenOrderId(String.valueOf(currentOrder.getOrderId()));
        }
    }

    /**
     * Clears the composite and removes the pending re-arm runnable. It then disposes the two
     * subscriptions that live outside the composite and releases the news provider before calling
     * super.
     */
    @Override
    protected void onDestroy() {
        disposeSubscriptions();
        cancelDelayedRunnable();

        // A local copy is taken before the null check and dispose, and the field is nulled
        // afterwards.
        Disposable stateSub = stateSubscription;
        if (stateSub != null) {
            stateSub.dispose();
            stateSubscription = null;
        }

        Disposable closedSub = orderClosedSubscription;
        if (closedSub != null) {
            closedSub.dispose();
            orderClosedSubscription = null;
        }

        news.NewsProvider.getInstance().release();

        super.onDestroy();
    }

    /**
     * Stops listening for network changes while paused. onResume registers the receiver again.
     */
    @Override
    protected void onPause() {
        unregisterNetworkReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so shouldCheckPayment's card branch passes again only after a new
        // charge sets it.
        paymentStarted = false;

        // The card-binding flag is set in onCardCreated when the browser was opened for card binding. On
        // return the flow continues as for REQUEST_ADD_CARD, and the flag is cleared so it runs once.
        if (PaymentManager.getInstance().isCardBindingStarted()) {
            // The flow continues here as it does after a successful REQUEST_ADD_CARD result. If
            // the completion view waits for a card, the binding is confirmed; otherwise the
            // options view is told a card was added.
            FinishOrderCompletionView view = completionView;
            if (view != null && view.isWaitingForCard()) {
                confirmCardBinding();
            } else {
                FinishOrderPaymentOptionsView optionsView = paymentOptionsView;
                if (optionsView != null) {
                    optionsView.onCardAdded();
                }
            }
            PaymentManager.getInstance().setCardBindingStarted(false);
        }

        // The current network state is applied before the receiver is registered, so the screen is
        // up to date without waiting for a broadcast.
        updateNetworkState();
        registerNetworkReceiver();
        logScreenOpen();
    }

    /**
     * Removes the pending re-arm of delayedOptionsPending. The fields are nulled only when both a
     * handler and a runnable exist.
     */
    private void cancelDelayedRunnable() {
        Handler handler = delayHandler;
        Runnable runnable = delayRunnable;

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            delayHandler = null;
            delayRunnable = null;
        }
    }

    /**
     * Does nothing if isNetworkAvailable still reports a connection. Otherwise it shows the
     * offline message and stops the card, Google Pay and payment-state streams. The order
     * subscription is kept.
     */
    @Override
    protected void onNetworkLost() {
        if (isNetworkAvailable()) {
            return;
        }

        showNoNetworkMessage();

        disposeCardSubscription();
        disposeGpaySubscription();
        disposePaymentStateSubscription();
    }

    /**
     * subscribeOrder returns at once while the order stream is still live. restartPaymentFlow
     * resumes polling only for a charge marked pending.
     */
    @Override
    protected void onNetworkAvailable() {
        if (isNetworkAvailable()) {
            subscribeOrder();
            restartPaymentFlow();
            hideNoNetworkMessage();
        }
    }

    /**
     * Resumes a pending order charge after the network returns. createOrderPaymentAsync(order,
     * true) feeds handlePaymentResult, and handlePaymentError takes any failure. No current order
     * means nothing is resumed.
     */
    private void restartPaymentFlow() {
        if (orderPaymentPending) {
            CreatedOrder order = AppController.getInstance().getCurrentOrder();
            PaymentManager paymentManager = PaymentManager.getInstance();

            if (order != null) {
                // The disposable is kept in paymentStateSubscription so that
                // disposePaymentStateSubscription can stop it, and it is also added to the
                // composite.
                Disposable sub = paymentStateSubscription = paymentManager.createOrderPaymentAsync(order, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handlePaymentResult, this::handlePaymentError);
                subscriptions.add(sub);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful return under REQUEST_PAYMENT rechecks the payment in paymentId. One under
        // REQUEST_ADD_CARD means a card was added.
        if (requestCode == PaymentAuthActivity.REQUEST_PAYMENT && resultCode == RESULT_OK) {
            // Rechecks the payment whose id is in paymentId, which was set when the web
            // confirmation opened.
            checkCardPaymentStatus();
        } else if (requestCode == AddCardActivity.REQUEST_ADD_CARD && resultCode == RESULT_OK) {
            FinishOrderCompletionView view = completionView;
            if (view != null && view.isWaitingForCard()) {
                confirmCardBinding();
            } else {
                FinishOrderPaymentOptionsView optionsView = paymentOptionsView;
                if (optionsView != null) {
                    optionsView.onCardAdded();
                }
            }
        } else if (requestCode == GOOGLE_PAYMENT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The card info is stored in the payment options before the token check, so it is
                // saved even when no token is returned.
                PaymentData paymentData = PaymentData.getFromIntent(data);
                String gpayToken = getPaymentToken(paymentData);
                PaymentOptions.GpayCardInfo cardInfo = getCardInfo(paymentData);
                PaymentManager paymentManager = PaymentManager.getInstance();
                PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
                paymentOptions.setgPayCardInfo(cardInfo);

                // A non-empty token is kept in the options and starts the Google Pay charge.
                // Without one, the Pay button that onPayClick disabled is enabled again.
                if (paymentData != null && !TextUtils.isEmpty(gpayToken)) {
                    paymentOptions.setgPayToken(gpayToken);
                    startGpayPayment();
                } else {
                    FinishOrderPaymentOptionsView optionsView = paymentOptionsView;
                    if (optionsView == null) {
                        return;
                    }
                    optionsView.setPayButtonState(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled wallet sheet enables the Pay button again. Any other result code
                // leaves the button as it is.
                FinishOrderPaymentOptionsView optionsView = paymentOptionsView;
                if (optionsView == null) {
                    return;
                }
                optionsView.setPayButtonState(true);
            }
        } else if (requestCode == REQUEST_GPAY_TIPS) {
            // Only a successful result with a non-empty token goes on to processGpayResult. A
            // cancelled tips sheet changes nothing here.
            if (resultCode == RESULT_OK) {
                PaymentData paymentData = PaymentData.getFromIntent(data);
                String gpayToken = getPaymentToken(paymentData);

                if (paymentData != null && !TextUtils.isEmpty(gpayToken)) {
                    processGpayResult(gpayToken, paymentData);
                }
            }
        }
    }

    /**
     * Called by the content views. It switches the window to pan mode and keeps the soft keyboard
     * hidden when the window gets focus.
     */
    @Override
    public void usePanInputMode() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Like usePanInputMode, except that the window resizes for the keyboard instead of panning.
     */
    @Override
    public void useResizeInputMode() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing extra reads as false, the same as a start through start().
                readyToProcess = bundle.getBoolean("readyToProcessState");
            }
        }
    }

    /**
     * The top bar stays hidden until the bonus view opens. Its back click goes to closeBonusView.
     */
    private void initTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        topBar.setBackButtonVisible(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(styles.BackgroundType.WHITE);
        topBar.setBackBackgroundType(styles.BackgroundType.WHITE);
        topBar.setClickListener(view -> closeBonusView());
        topBar.refresh();
        topBar.setVisibility(View.GONE);
    }

    /**
     * Runs loadCompletion only if the first emission has not loaded the order yet, then
     * checkCompletionFlow. It does not set orderLoaded.
     */
    private void continueOrderFlow() {
        if (!orderLoaded) {
            loadCompletion();
        }
        checkCompletionFlow();
    }

    /**
     * Chooses the first content view, checking in order. Personal orders with an auto payment get
     * the options view. Cash-only and simple payments get the completion view. When payment still
     * needs a choice, the options view is shown, or a non-owner is sent back to MainActivity.
     * Everything else gets the completion view.
     */
    private void loadCompletion() {
        AppController appController = AppController.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // The options are initialised and updated before the checks below read them.
        paymentManager.initPaymentOptions();
        paymentManager.updatePaymentOptions();

        // A pending retry is applied before any decision, so the retry state shapes which view is
        // chosen.
        if (paymentManager.isPaymentRetry()) {
            paymentManager.applyPaymentRetry();
        }

        // Corporate and prepaid orders never take this path. Example: a personal order with card
        // auto payment goes straight to the options view.
        if (!appController.isCorporateOrder() && !appController.isPrepaidOrder()
                && (paymentManager.isCardAutoPayment() || paymentManager.isSberAutoPayment()
                || paymentManager.isQrAutoPayment())) {
            showPaymentOptions();
            return;
        }

        if (isCashOnlyPayment()) {
            showCompletionView(null);
            return;
        }

        if (isSimplePayment()) {
            showCompletionView(null);
            return;
        }

        // Payment still needs a choice when auto payment is off, was declined, is being retried,
        // has no bonus parameter, or uses the QR system. The payment must also not be distributed
        // yet, and the order must be neither corporate nor prepaid.
        if ((!paymentManager.isAutoPaymentActive()
                || paymentManager.isPaymentDeclined()
                || paymentManager.isPaymentRetry()
                || !paymentManager.isBonusParamExists()
                || paymentOptions.isQrPaymentSystem())
                && !paymentManager.isPaymentDistributed()
                && !appController.isCorporateOrder()
                && !appController.isPrepaidOrder()) {
            // A non-owner who pays the cashless part with no bonus and no card part has nothing to
            // choose, and is sent to MainActivity. Example: owner false, useBonus false, cashless
            // 300, card 0 leads to the exit.
            if (!isOrderOwner() && !paymentOptions.useBonus() && paymentOptions.getCashlessSum() > 0.0
                    && paymentOptions.getCardSum() == 0.0) {
                if (crews.CrewTypesProvider.getInstance().hasPendingReset()) {
                    crews.CrewTypesProvider.getInstance().setPendingReset(false);
                    crews.CrewTypesProvider.getInstance().resetSelection();
                }
                MainActivity.start(this);
                finishOrderAndExit();
                finish();
                return;
            }
            // QR mode is turned on only when the QR system is used, QR is selected and no QR
            // payment is pending.
            if (paymentOptions.isQrPaymentSystem() && paymentOptionsView != null && !isQrPending()
                    && paymentOptions.useQR()) {
                paymentOptionsView.setQrMode(true);
            }
            // A pending QR payment falls through to the completion view instead of the options
            // view.
            if (!isQrPending()) {
                showPaymentOptions();
                return;
            }
        }

        // Reached when none of the earlier branches returned.
        showCompletionView(null);
    }

    /**
     * A missing current order counts as the owner, so the non-owner branches run only when an
     * order exists.
     */
    private boolean isOrderOwner() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        return order == null || order.isOrderOwner();
    }

    /**
     * True when no bonus, card, QR or Google Pay is involved and the four parts add up to the
     * total. The sum is compared with ==, so it must match exactly. Example: bonus 0 + cash 250 +
     * cashless 0 + card 0 against a total of 250 gives true.
     */
    private boolean isSimplePayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null
                && !PaymentManager.getInstance().isBonusParamExists()
                && !paymentOptions.isClientUseBankCard()
                && !paymentOptions.isQrPaymentSystem()
                && !paymentOptions.isGooglePaymentSystem()
                && !paymentOptions.useBonus()
                && paymentOptions.getBonusSum() + paymentOptions.getCashSum() + paymentOptions.getCashlessSum() + paymentOptions.getCardSum() == paymentOptions.getTotalSum();
    }

    /**
     * False when the order, the options or the order state is missing.
     */
    private boolean isQrPending() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (order == null || paymentOptions == null || order.getState() == null) {
            return false;
        }

        // A "finished" order always counts as pending, whatever the sums are.
        if (order.getState().equals("finished")) {
            return true;
        }

        // Otherwise it needs a positive card sum, the QR system, and the state "pay_type_defined"
        // or "calc_completed".
        return paymentOptions.getCardSum() > 0.0
                && paymentOptions.isQrPaymentSystem()
                && (order.getState().equals("pay_type_defined") || order.getState().equals("calc_completed"));
    }

    /**
     * True when the current order's id, as a string, is in the controller's paid-order id list.
     * checkCompletionFlow uses this to avoid starting the payment flow twice.
     */
    private boolean isOrderInProgressSet() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        return order != null && AppController.getInstance().getPaidOrderIds().contains(String.valueOf(order.getOrderId()));
    }

    /**
     * clear, rather than dispose, keeps the composite usable for the subscriptions added after
     * this call.
     */
    private void disposeSubscriptions() {
        subscriptions.clear();
    }

    /**
     * Handles the result of finishOrderCheckState's state request. The change flags are dropped
     * before the options are refilled from the bill, so the completion view sees only the new
     * state. With no options, the completion view receives null.
     */
    private void onOrderStateResponse(OrderForStateResponse stateResponse) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            // заполняем данные paymentOptions из нового состояния
            paymentOptions.dropChangeFlags();
            paymentOptions.updateFromNewState(stateResponse.getBill(), stateResponse.getAutoPayment(), stateResponse.getClientName());
        }

        showCompletionView(paymentOptions);
    }

    /**
     * A failed state request is logged, and the completion view still opens, without options.
     */
    private void onOrderStateError(Throwable throwable) {
        logging.ErrorLogger.getInstance().log(throwable);
        showCompletionView(null);
    }

    /**
     * Does nothing if the subscription is already disposed. In that case the old reference stays
     * in the field.
     */
    private void disposeCardSubscription() {
        Disposable cardSub = cardSubscription;
        if (cardSub != null && !cardSub.isDisposed()) {
            cardSubscription.dispose();
            cardSubscription = null;
        }
    }

    private void disposeGpaySubscription() {
        Disposable gpaySub = gpaySubscription;
        if (gpaySub != null && !gpaySub.isDisposed()) {
            gpaySubscription.dispose();
            gpaySubscription = null;
        }
    }

    private void disposeOrderSubscription() {
        Disposable orderSub = orderSubscription;
        if (orderSub != null && !orderSub.isDisposed()) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    private void disposePaymentStateSubscription() {
        Disposable stateSub = paymentStateSubscription;
        if (stateSub != null && !stateSub.isDisposed()) {
            paymentStateSubscription.dispose();
            paymentStateSubscription = null;
        }
    }

    /**
     * Places the options view in the content container. For non-owners the family progress overlay
     * is shown on top.
     */
    private void showPaymentOptions() {
        if (!isOrderOwner()) {
            showFamilyProgress();
        }
        replaceContainerView(R.id.finish_order_content_container, paymentOptionsView);

        // Logs the options-shown events only when the flag is set. Example: a first call logs; a
        // second call within 750 ms does not; after the re-arm, the next call logs again.
        if (delayedOptionsPending) {
            delayedOptionsPending = false;
            analytics.AnalyticsManager.getInstance().logPaymentOptionsShown();
            logPaymentOptionsConfirmOpen();
            scheduleRevealRunnable();
        }
    }

    /**
     * After 750 ms, delayedOptionsPending is set back to true, so a later showPaymentOptions logs
     * again.
     */
    private void scheduleRevealRunnable() {
        delayRunnable = () -> delayedOptionsPending = true;
        // new Handler() binds to the calling thread's looper. Here that is the main thread. The
        // handler is kept so the post can be removed in onDestroy.
        delayHandler = new Handler();
        delayHandler.postDelayed(delayRunnable, 750);
    }

    /**
     * For an owner, installs a fresh completion view and clears the order's payment data. It then
     * stops the order and payment-state streams and starts watching for the order to close. A
     * non-owner is sent to MainActivity instead.
     */
    private void showCompletionView(PaymentOptions paymentOptions) {
        if (!isOrderOwner()) {
            if (crews.CrewTypesProvider.getInstance().hasPendingReset()) {
                crews.CrewTypesProvider.getInstance().setPendingReset(false);
                crews.CrewTypesProvider.getInstance().resetSelection();
            }

            MainActivity.start(this);
            finishOrderAndExit();
            finish();
            return;
        }

        // Every call builds a new view, so anything held by an earlier completion view is lost.
        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(paymentOptions);
        completionView.setListener(this);

        completionView.setupViews();

        replaceContainerView(R.id.finish_order_content_container, completionView);
        dismissProgressDialog();
        // The client load that may lead to the sharing or rate prompt starts half a second after
        // the view is placed.
        new Handler().postDelayed(this::loadClientsForRating, 500);

        // Once the completion view is shown, the Google Pay transaction, the device info, the
        // payment record and the route and crew data are cleared.
        clearGpayTransactionData();
        clearDeviceInfoAndOrderData();
        clearOrderPaymentRecord();
        resetOrderData();
        logOrderFinish();
        logBonusConfirmed();
        disposePaymentStateSubscription();
        logQrPayment();
        // After this, order updates no longer drive the screen. The order-closed observer started
        // at the end of this method takes over.
        disposeOrderSubscription();

        // A retry flag left from a failed attempt is reset once the trip is shown as complete.
        if (PaymentManager.getInstance().isPaymentRetry()) {
            PaymentManager.getInstance().resetPaymentRetry();
        }

        analytics.AnalyticsManager.getInstance().logOrderCompleted();
        subscribeOrderClosed();
    }

    /**
     * Loads the clients and then decides between the sharing screen and the rate dialog. Errors
     * are only logged.
     */
    private void loadClientsForRating() {
        Disposable clientsSub = ClientManager.getInstance().loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientsLoadedAfterCompletion, FinishOrderActivity::logError);
        subscriptions.add(clientsSub);
    }

    /**
     * Only checks that the list is non-null; its contents are not read. Sharing takes priority. If
     * sharing opens, the rate prompt can still follow through onSharingClosed.
     */
    private void onClientsLoadedAfterCompletion(List list) {
        if (list != null) {
            rating.RateAppManager rateAppManager = rating.RateAppManager.getInstance();
            if (rateAppManager.isSharingEnabled() && rateAppManager.shouldShowSharing()) {
                showSharingScreen();
            } else if (rateAppManager.isRateEnabled() && rateAppManager.shouldAskRate()) {
                showRateDialog();
            }
        }
    }

    private static void logError(Throwable throwable) {
        logging.ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Runs once, because the field stays set after the first call. The finish time is filled in
     * before the closed stream is observed.
     */
    private void subscribeOrderClosed() {
        if (orderClosedSubscription == null) {
            fillFinishTime();
            orderClosedSubscription = AppController.getInstance().observeOrderClosed()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrderClosed, logging.ErrorLogger.getInstance()::log);
        }
    }

    /**
     * A true emission runs the full closeOrder teardown. A false emission is ignored.
     */
    private void onOrderClosed(Boolean closed) {
        if (closed) {
            closeOrder();
        }
    }

    /**
     * Stores the card used for this order through PaymentManager.saveOrderCard. An empty id or a
     * missing order stores nothing.
     */
    private void saveCardPayment(String cardId) {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (!TextUtils.isEmpty(cardId) && order != null) {
            PaymentManager.getInstance().saveOrderCard(order.getOrderId(), cardId);
        }
    }

    /**
     * Records for the current order whether Google Pay was used. The card paths pass false and
     * startGpayPayment passes true.
     */
    private void setGooglePayFlag(boolean activated) {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().setGooglePayUsed(order.getOrderId(), activated);
        }
    }

    /**
     * The progress dialog is dismissed first, even when the hold dialog was already shown. The
     * caller sets holdDialogShown after this call, so the first call always shows the dialog.
     */
    private void showHoldDialog() {
        dismissProgressDialog();
        if (holdDialogShown) {
            return;
        }

        // The dialog cannot be cancelled. Its only button sets allowExit to false, which makes a
        // later showPaymentFailureDialog possible.
        new DialogBuilder.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.finish_order_activity_hold_confirm_wait)
                .setNeutralButton(R.string.app_ok, () -> allowExit = false)
                .setCancelable(false)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /**
     * Shows the payment failure dialog only after the hold dialog appeared and its button was
     * pressed. While a charge is in progress, the progress dialog stays up.
     */
    private void showPaymentFailureDialog() {
        if (!paymentInProgress) {
            dismissProgressDialog();
        }

        if (!holdDialogShown) {
            return;
        }

        if (allowExit) {
            return;
        }

        new DialogBuilder.Builder(this)
                .setTitle(R.string.finish_order_activity_payment_failure_title)
                .setMessage(R.string.finish_order_activity_payment_failure)
                .setNeutralButton(R.string.available_crews_status_cancel_order_dialog_negative_button, () -> allowExit = false)
                .setCancelable(false)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /**
     * Hides both the funds-progress overlay and the family-error overlay. The three show/hide
     * methods set all six views, so no mixed state remains.
     */
    private void hideAllPaymentViews() {
        fundsShadow.setVisibility(View.GONE);
        fundsProgress.setVisibility(View.GONE);
        fundsProgressMsg.setVisibility(View.GONE);
        familyErrorBackground.setVisibility(View.GONE);
        familyErrorHeader.setVisibility(View.GONE);
        familyErrorMsg.setVisibility(View.GONE);
    }

    private void hidePaymentProgress() {
        hideAllPaymentViews();
    }

    /**
     * Keeps the shadow and swaps the spinner for the family payment error texts.
     */
    private void showFamilyError() {
        fundsShadow.setVisibility(View.VISIBLE);
        fundsProgress.setVisibility(View.GONE);
        fundsProgressMsg.setVisibility(View.GONE);
        familyErrorBackground.setVisibility(View.VISIBLE);
        familyErrorHeader.setVisibility(View.VISIBLE);
        familyErrorMsg.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner and its message are shown over the shadow, and the error texts are hidden.
     */
    private void showFamilyProgress() {
        fundsShadow.setVisibility(View.VISIBLE);
        fundsProgress.setVisibility(View.VISIBLE);
        fundsProgressMsg.setVisibility(View.VISIBLE);
        familyErrorBackground.setVisibility(View.GONE);
        familyErrorHeader.setVisibility(View.GONE);
        familyErrorMsg.setVisibility(View.GONE);
    }

    private void hideUserDataWait() {
        View view = userDataWait;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void showUserDataWait() {
        View view = userDataWait;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only fills in a finish time when the order has none. It formats the current date in the
     * app's time zone, or in TaxophoneTimeZone.CURRENT when none is set.
     */
    private void fillFinishTime() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        String currentFinishTime = order.getFinishTime();
        if (currentFinishTime == null || currentFinishTime.isEmpty()) {
            TaxophoneTimeZone timeZone = AppController.getInstance().getTimeZone();
            if (timeZone == null) {
                timeZone = TaxophoneTimeZone.CURRENT;
            }

            String finishTimeString = helpers.DateUtils.formatDate(new Date(), timeZone);
            AppController.getInstance().setFinishTime(finishTimeString);
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it with back while a charge runs. It closes only
     * through dismissProgressDialog.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    private void initFundsViews() {
        fundsShadow = findViewById(R.id.funds_filling_shadow);
        fundsProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsProgressMsg = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    private void initFamilyPaymentViews() {
        familyErrorBackground = findViewById(R.id.family_payment_error_background);
        familyErrorHeader = findViewById(R.id.family_payment_error_header);
        familyErrorMsg = findViewById(R.id.family_payment_error_msg);
        familyErrorHeader.setText(R.string.family_payment_error_title);
        familyErrorMsg.setText(R.string.family_payment_error_msg);
    }

    /**
     * Must run before initProgressView and setupTouchListeners, which use these views.
     */
    private void initViews() {
        userDataWait = findViewById(R.id.user_data_wait_flap);
        invoiceBackground = findViewById(R.id.invoice_amnt_background);
        invoiceContainer = findViewById(R.id.invoice_amnt_container);
        dragBase = findViewById(R.id.draggable_container);
    }

    /**
     * Idempotent: an existing view and its listener are kept. onPaymentStateCheck relies on this.
     */
    private void initPaymentOptions() {
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    /**
     * The overlay is created here but added to the invoice container only in onInvoiceOpen. The
     * invoice views start hidden, and a background click closes the invoice.
     */
    private void initProgressView() {
        overlay = new ProgressOverlay(this);
        overlay.setDisplayMode(ProgressOverlay.DisplayMode.PAYMENT_SCREEN);

        invoiceBackground.setVisibility(View.GONE);
        invoiceContainer.setVisibility(View.GONE);
        invoiceBackground.setOnClickListener(view -> closeInvoice());
        invoiceContainer.setInterceptable(true);
    }

    /**
     * Sets delayedOptionsPending from the payment choice already stored. Missing order, manager or
     * options give false. A bonus with a bonus parameter gives true unless any auto payment is
     * active. Cash, cashless, both, or any auto payment give false. Everything else gives true.
     */
    private void checkPaymentStateOnCreate() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order == null) {
            delayedOptionsPending = false;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager == null) {
            delayedOptionsPending = false;
            return;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) {
            delayedOptionsPending = false;
            return;
        }

        // Example: useBonus true, bonus parameter present, card auto payment active gives false.
        if (paymentOptions.useBonus() && paymentManager.isBonusParamExists()) {
            delayedOptionsPending = !paymentManager.isSberAutoPayment() && !paymentManager.isCardAutoPayment()
                    && !paymentManager.isQrAutoPayment();
            return;
        }

        if (paymentOptions.useCash()) {
            delayedOptionsPending = false;
            return;
        }

        if (paymentOptions.useCashless()) {
            delayedOptionsPending = false;
            return;
        }

        if (paymentOptions.useCashlessAndCash()) {
            delayedOptionsPending = false;
            return;
        }

        if (paymentManager.isSberAutoPayment()) {
            delayedOptionsPending = false;
            return;
        }

        if (paymentManager.isCardAutoPayment()) {
            delayedOptionsPending = false;
            return;
        }

        if (paymentManager.isQrAutoPayment()) {
            delayedOptionsPending = false;
            return;
        }

        delayedOptionsPending = true;
    }

    /**
     * Updates only the views attached to a window. The view swapped out of the container is
     * skipped.
     */
    private void refreshPaymentViews() {
        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.refresh();
        }

        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.updatePaymentOptions();
        }

        if (completionView != null && ViewCompat.isAttachedToWindow(completionView)) {
            completionView.updatePaymentInfo();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Not shown while the completion view is attached and visible, or for a non-owner. It is not
     * shown again while it is already showing.
     */
    private void showProgressDialog() {
        View view = completionView;
        if (view != null && view.isAttachedToWindow() && completionView.isShown()) {
            return;
        }

        if (progressDialog != null && !progressDialog.isShowing() && isOrderOwner()) {
            progressDialog.show();
        }
    }

    /**
     * Clears the route, option, feedback, crew and car data for an order with a positive id.
     */
    private void resetOrderData() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null && order.getOrderId() > 0) {
            AppController.getInstance().clearRouteData();
            AppController.getInstance().clearOrderOptions();
            AppController.getInstance().clearOrderFeedback();
            AppController.getInstance().clearCrewData();
            AppController.getInstance().clearCarData();
        }
    }

    /**
     * Used when a non-owner leaves. It differs from resetOrderData by clearing the order messages
     * instead of the feedback.
     */
    private void resetOrderDataOnExit() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null && order.getOrderId() > 0) {
            AppController.getInstance().clearRouteData();
            AppController.getInstance().clearOrderOptions();
            AppController.getInstance().clearOrderMessages();
            AppController.getInstance().clearCrewData();
            AppController.getInstance().clearCarData();
        }
    }

    /**
     * Drops the device info and the pending device id. Both are cleared only when a current order
     * exists.
     */
    private void clearDeviceInfoAndOrderData() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            paymentManager.getPaymentOptions().setDeviceInfo(null);
            paymentManager.setPendingDeviceId(null);
        }
    }

    /**
     * Drops the stored Google Pay transaction and PaymentManager's payment cache, only when a
     * current order exists.
     */
    private void clearGpayTransactionData() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder order = AppController.getInstance().getCurrentOrder();

        if (order != null) {
            paymentManager.getPaymentOptions().setGPayTransaction(null);
            paymentManager.clearPaymentCache();
        }
    }

    /**
     * Clears the card and commission stored for the current order. It is called from closeOrder.
     */
    private void clearOrderPaymentData() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();

        if (order != null) {
            PaymentManager.getInstance().clearOrderCard(order);
            PaymentManager.getInstance().clearOrderCommission(order.getOrderId());
        }
    }

    /**
     * The top bar appears with the bonus title while the bonus view is open. onBonusViewClosed,
     * onBackPressed and closeBonusView hide it again.
     */
    @Override
    public void onBonusViewOpened() {
        topBar.setVisibility(View.VISIBLE);

        setTopBarTitle(R.string.select_payment_options_bonus);
        logPaymentDistributionOpen();
    }

    private void logPaymentDistributionOpen() {
        analytics.AnalyticsManager.getInstance().logEvent("on_payment_distribution_open", new Bundle());
    }

    private void logPaymentOptionsConfirmOpen() {
        analytics.AnalyticsManager.getInstance().logEvent("on_payment_options_confirm_open", new Bundle());
    }

    private void logScreenOpen() {
        analytics.AnalyticsManager.getInstance().logScreen(this, screens.Screens.FINISH_ORDER, getClass(), new Bundle());
    }

    private void setTopBarTitle(int id) {
        topBar.setTitle(getString(id));
        topBar.refresh();
    }

    /**
     * Acts only for orders that require payment and are not prepaid. If no options view exists
     * yet, one is created and shown before it is refreshed.
     */
    @Override
    protected void onPaymentStateCheck() {
        AppController appController = AppController.getInstance();

        if (appController.isPaymentRequired() && !appController.isPrepaidOrder()) {
            if (paymentOptionsView == null) {
                initPaymentOptions();
                showPaymentOptions();
            }
            paymentOptionsView.refresh();
        }
    }

    /**
     * Back is handled in order of priority. It is ignored during an invoice animation; otherwise
     * it closes the invoice, then the bonus view, then the award view. Only when none of these is
     * open does the default back handling run.
     */
    @Override
    public void onBackPressed() {
        if (invoiceAnimating) {
            return;
        }

        if (invoiceVisible) {
            closeInvoice();
            return;
        }

        FinishOrderPaymentOptionsView optionsView = paymentOptionsView;
        if (optionsView != null && optionsView.isBonusViewShown()) {
            optionsView.hideBonusView();
            View topBar = this.topBar;
            if (topBar != null) {
                topBar.setVisibility(View.GONE);
            }
        } else {
            FinishOrderCompletionView view = completionView;
            if (view != null && view.isAwardViewShown()) {
                view.hideAwardView();
            } else {
                // The inherited backPressCallback is cleared before falling back to the default
                // handling.
                backPressCallback = null;
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onBonusViewClosed() {
        topBar.setVisibility(View.GONE);
    }

    /**
     * Each view not yet fully opaque fades in over 150 ms. The expanded end step is run by a 150
     * ms timer instead of an animation listener.
     */
    @Override
    public void onInvoiceShowRequested() {
        if (invoiceBackground.getAlpha() < 1.f) {
            invoiceBackground.animate().alpha(1.f).setDuration(150).start();
        }

        if (invoiceContainer.getAlpha() < 1.f) {
            invoiceContainer.animate().alpha(1.f).setDuration(150).start();
        }

        if (overlay.getAlpha() < 1.f) {
            overlay.animate().alpha(1.f).setDuration(150).start();
        }

        if (dragBase.getAlpha() < 1.f) {
            dragBase.animate().alpha(1.f).setDuration(150).start();
        }

        new Handler().postDelayed(this::onShowAnimationEnd, 150);
    }

    /**
     * The mirror of onInvoiceShowRequested. After 150 ms the collapsed end step removes the
     * content and hides the views.
     */
    @Override
    public void onInvoiceHideRequested() {
        if (invoiceBackground.getAlpha() > 0.f) {
            invoiceBackground.animate().alpha(0.f).setDuration(150).start();
        }

        if (invoiceContainer.getAlpha() > 0.f) {
            invoiceContainer.animate().alpha(0.f).setDuration(150).start();
        }

        if (overlay.getAlpha() > 0.f) {
            overlay.animate().alpha(0.f).setDuration(150).start();
        }

        if (dragBase.getAlpha() > 0.f) {
            dragBase.animate().alpha(0.f).setDuration(150).start();
        }

        new Handler().postDelayed(this::onHideAnimationEnd, 150);
    }

    private void onShowAnimationEnd() {
        createInvoiceAnimationCallback(true).onAnimationEnd();
    }

    private void onHideAnimationEnd() {
        createInvoiceAnimationCallback(false).onAnimationEnd();
    }

    /**
     * All four views are made transparent and visible first. The drag controller then moves them
     * in from the screen height to the top margin. invoiceAnimating stays true until
     * onInvoiceAnimationEnd.
     */
    @Override
    public void onInvoiceOpen() {
        invoiceAnimating = true;

        invoiceContainer.setAlpha(0.f);
        invoiceContainer.setVisibility(View.VISIBLE);
        invoiceBackground.setAlpha(0.f);
        invoiceBackground.setVisibility(View.VISIBLE);
        dragBase.setAlpha(0.f);
        dragBase.setVisibility(View.VISIBLE);
        overlay.setAlpha(0.f);
        overlay.setVisibility(View.VISIBLE);

        // The overlay becomes the container's content. dispatchToChild sends taps to it as child
        // 0.
        addToContainer(R.id.invoice_amnt_container, overlay);
        dragController.show(createDragParams(null, true));
    }

    /**
     * Also used by the background click and by onInvoiceCloseRequested. The drag controller runs
     * the collapsed callback when it has finished.
     */
    public void closeInvoice() {
        invoiceAnimating = true;
        dragController.hide(createDragParams(null, false));
    }

    /**
     * A tap reaches the content child through DOWN and UP. A drag reaches dragBase: the saved DOWN
     * is replayed on the first MOVE so the drag starts from a full gesture. UP and CANCEL go to
     * both. Every event is consumed.
     */
    private boolean onInvoiceTouch(View v, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // MotionEvent.obtain makes a copy, because the framework may reuse the incoming event
            // after this call returns.
            lastTouchEvent = MotionEvent.obtain(event);
            dispatchToChild(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            MotionEvent storedDown = lastTouchEvent;
            if (storedDown != null) {
                // первое перемещение передаёт и сохранённое нажатие
                dispatchToDragBase(storedDown);
                lastTouchEvent = null;
            }

            dispatchToDragBase(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchToChild(event);

            dispatchToDragBase(event);
            lastTouchEvent = null;
        }

        return true;
    }

    /**
     * Every event on the dimmed background goes to dragBase, so a drag that starts outside the
     * panel still moves it.
     */
    private boolean onBackgroundTouch(View v, MotionEvent event) {
        dispatchToDragBase(event);
        return true;
    }

    /**
     * showing is false, so the params run from the top margin to the screen height, the closing
     * direction of a drag.
     */
    private boolean onDragTouch(View v, MotionEvent event) {
        dragController.handleTouch(createDragParams(event, false), this);
        return true;
    }

    private void dispatchToDragBase(MotionEvent event) {
        if (event != null) {
            dragBase.dispatchTouchEvent(event);
        }
    }

    private void dispatchToChild(MotionEvent event) {
        if (event != null && invoiceContainer.getChildCount() > 0) {
            View view = invoiceContainer.getChildAt(0);
            if (view != null) {
                view.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * Builds the drag parameters for the four invoice views. Showing moves from the screen height
     * to the top margin; hiding moves the other way. Example: screen height 1920 and margin 120
     * give 1920 to 120 when showing and 120 to 1920 when hiding. The margin is cast from the float
     * dimension.
     */
    private DragController.Params createDragParams(MotionEvent event, boolean showing) {
        int topMargin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);

        return new DragController.Params(
                invoiceBackground,
                invoiceContainer,
                overlay,
                dragBase,
                showing ? helpers.ScreenUtils.getScreenHeight() : topMargin,
                !showing ? helpers.ScreenUtils.getScreenHeight() : topMargin,
                event,
                createInvoiceAnimationCallback(showing)
        );
    }

    /**
     * Turns the direction into the end callback used by both the drag controller and the fade
     * timers.
     */
    private AnimationListenerUtils.Callback createInvoiceAnimationCallback(boolean expanded) {
        return () -> onInvoiceAnimationEnd(expanded);
    }

    /**
     * Expanded sets the views fully opaque and marks the invoice visible. Collapsed resets the
     * overlay, removes the content and hides the views. Both paths end the animation and make the
     * container interceptable again.
     */
    private void onInvoiceAnimationEnd(boolean expanded) {
        if (expanded) {
            invoiceBackground.setAlpha(1.f);
            invoiceContainer.setAlpha(1.f);
            overlay.setAlpha(1.f);
            dragBase.setAlpha(1.f);
            invoiceVisible = true;
        } else {
            overlay.reset();
            removeContent(invoiceContainer);
            invoiceBackground.setVisibility(View.GONE);
            invoiceContainer.setVisibility(View.GONE);
            dragBase.setVisibility(View.GONE);
            invoiceBackground.setAlpha(0.f);
            invoiceContainer.setAlpha(0.f);
            overlay.setAlpha(0.f);
            invoiceVisible = false;
        }

        invoiceAnimating = false;
        invoiceContainer.setInterceptable(true);
    }

    @Override
    public void onInvoiceCloseRequested() {
        // Ignored when the invoice is not visible, so a close request cannot start a second hide
        // animation.
        if (invoiceContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        closeInvoice();
    }

    @Override
    public void onInvoiceContentReset() {
        overlay.reset();
    }

    /**
     * Tears down the finished order. It stops timers, clears the payment cache, options, stored
     * payment data and bonus limit, ends the session, clears the order state, marks the order
     * closed and returns to MainActivity.
     */
    @Override
    public void closeOrder() {
        // The helpers called below read getCurrentOrder, and each does nothing when it returns
        // null.
        AppController.getInstance().clearOrderTimers();

        PaymentManager.getInstance().clearPaymentCache();
        PaymentManager.getInstance().resetOptions();

        analytics.AnalyticsManager.getInstance().logOrderClosed();
        hideUserDataWait();
        clearOrderPaymentData();
        disposeSubscriptions();
        clearOrderPaymentRecord();
        logTipsApplied();
        clearOrderBonusLimitData();
        AppSessionManager.getInstance().endSession();
        AppController.getInstance().clearOrderState();

        PaymentManager.getInstance().setOrderClosed(true);

        // A pending crew-type reset is applied before MainActivity starts, the same as on every
        // exit path here.
        if (crews.CrewTypesProvider.getInstance().hasPendingReset()) {
            crews.CrewTypesProvider.getInstance().setPendingReset(false);
            crews.CrewTypesProvider.getInstance().resetSelection();
        }

        clearOrderPaymentRecord();

        MainActivity.start(this);
        finish();
    }

    /**
     * Clears the bonus limit stored for the order and removes the order from the active orders.
     */
    private void clearOrderBonusLimitData() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().clearOrderBonusLimit(order.getOrderId());
            AppController.getInstance().removeActiveOrder(order.getOrderId());
        }
    }

    /**
     * Only for a positive order id. It clears the stored payment and removes the id from the
     * finished-order list.
     */
    private void clearOrderPaymentRecord() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null && order.getOrderId() > 0) {
            PaymentManager.getInstance().clearOrderPayment(order.getOrderId());
            AppController.getInstance().removeFinishedOrderId(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Logs "on_tips_applied" when the crew type has a tips requirement and tips were chosen. The
     * sum logged is the completion view's award amount, or 0 without that view.
     */
    private void logTipsApplied() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        CrewType crewType = getCrewType();
        if (crewType == null) {
            return;
        }

        Requirement requirement = requirements.RequirementsManager.getInstance().getTipsRequirement(crewType);
        if (requirement == null) {
            return;
        }

        // чаевые считаются выбранными, если задано значение требования или сохранена сумма
        boolean tipsApplied = false;
        // Only the requirement state whose id matches the tips requirement is read. A value counts
        // only when it is non-null and above 0. Example: a value of 50 counts as applied; a null
        // value falls back to the saved tips amount.
        List<RequirementState> requirementStates = order.getRequirements();
        if (requirementStates != null) {
            for (RequirementState state : requirementStates) {
                if (state != null && state.getId() == requirement.getRequirementId()) {
                    tipsApplied = state.getNumberValue() != null && state.getNumberValue() > 0.0;
                    break;
                }
            }
        }

        if (!tipsApplied) {
            tipsApplied = AppController.getInstance().getTipsAmount() > 0.0;
        }

        if (tipsApplied) {
            double sum = completionView != null ? completionView.getAwardAmount() : 0.0;
            Bundle bundle = new Bundle();
            bundle.putDouble("sum", sum);
            analytics.AnalyticsManager.getInstance().logEvent("on_tips_applied", bundle);
        }
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {
        if (paymentType == null) {
            return;
        }

        // CASH stores the cash choice and submits at once. CASHLESS and QR adjust QR mode and then
        // also pass through startCashPayment, after which the cash flag is cleared. CARD and GP are
        // only selected, with the cash flag cleared: Pay pays them. Unknown types do nothing.
        switch (paymentType) {
            case CASH:
                PaymentManager.getInstance().setCashSelected(true);

                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMode(false);
                }
                startCashPayment();
                return;
            case CASHLESS:
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMode(false);
                }
                break;
            case QR:
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMode(true);
                }
                break;
            case CARD:
            case GP:
                // The options view is refreshed 500 ms later. The cash flag is cleared at once.
                new Handler().postDelayed(this::onPaymentOptionsClosed, 500);
                PaymentManager.getInstance().setCashSelected(false);
                return;
            default:
                return;
        }

        // CASHLESS and QR arrive here after adjusting QR mode.
        startCashPayment();
        PaymentManager.getInstance().setCashSelected(false);
    }

    /**
     * The delayed refresh after a CARD or GP choice.
     */
    private void onPaymentOptionsClosed() {
        if (paymentOptionsView != null) {
            paymentOptionsView.updatePaymentOptions();
        }
    }

    @Override
    public void showError(int errorId) {
        showSnackbar(root, errorId, false);
    }

    /**
     * Puts the options view back so the user can choose again, then shows the failure dialog when
     * its conditions hold.
     */
    private void onPaymentCancelled() {
        showPaymentOptions();
        showPaymentFailureDialog();
    }

    /**
     * Turns the Single into a Flowable so that the flatMap in subscribeOrder can use it.
     */
    private Publisher<CreatedOrder> createPaymentInfoSource(CreatedOrder order) {
        return createPreliminaryResult(order).toFlowable();
    }

    /**
     * Passes the order through unchanged unless a card hold is needed. The card id is the selected
     * one, or else the card stored for the order and city. A hold is made only when the client
     * uses a bank card or the card sum is positive. Whatever createCardHold emits continues down
     * the stream.
     */
    private Single createPreliminaryResult(CreatedOrder order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (paymentOptions == null) {
            return Single.just(order);
        }

        String orderCardId = paymentManager.getPaymentOptions().getSelectedCardId();
        if (TextUtils.isEmpty(orderCardId)) {
            // The card stored for the order under the current city serves as the fallback. With no
            // card at all, no hold is made.
            orderCardId = paymentManager.getCardIdForOrder(String.valueOf(order.getOrderId()),
                    CityManager.getInstance().getCurrentCityId());

            if (TextUtils.isEmpty(orderCardId)) {
                return Single.just(order);
            }
        }

        boolean useClientBankCard = paymentOptions.isClientUseBankCard();
        double cardSum = paymentOptions.getCardSum();

        // Example: no bank card and card sum 0 pass the order through. Card sum 350 with card "c1"
        // calls createCardHold(order, "c1", 350).
        if (!useClientBankCard && !(cardSum > 0.0)) {
            return Single.just(order);
        }

        return paymentManager.createCardHold(order, orderCardId, cardSum);
    }

    /**
     * && binds tighter than ||, so this reads as (waiting for confirmation and SberPay auto
     * payment) or (card in use and a charge started since the last resume). Example: card in use
     * but paymentStarted false returns false.
     */
    private boolean shouldCheckPayment(CreatedOrder order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        boolean sberAutoPayment = paymentManager.isSberAutoPayment();
        boolean waitingConfirm = paymentOptions.autoPaymentStateIsWaitingConfirm();
        boolean useCard = paymentOptions.useCard();
        return waitingConfirm && sberAutoPayment || useCard && paymentStarted;
    }

    /**
     * Starts the stream only when none is live. After the stream ends with an error, its
     * disposable reads as disposed, so a later call builds a new one. The thread changes keep the
     * card hold and payOrder on the io scheduler, and the view updates and result handlers on the
     * main thread.
     */
    private void subscribeOrder() {
        Disposable currentSub = orderSubscription;
        if (currentSub != null && !currentSub.isDisposed()) {
            return;
        }

        // Each order update goes through createPaymentInfoSource, then onOrderUpdated, then
        // onOrderPaymentUpdated, in that order. shouldCheckPayment is consulted before
        // payOrder. Results and errors both end in handlePaymentResult and
        // handlePaymentError.
        Disposable sub = orderSubscription = AppController.getInstance().observeCurrentOrder()
                .subscribeOn(Schedulers.io())
                .flatMap(this::createPaymentInfoSource)
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::onOrderUpdated)
                .map(this::onOrderPaymentUpdated)
                .filter(this::shouldCheckPayment)
                .observeOn(Schedulers.io())
                .flatMapSingle(order -> PaymentManager.getInstance().payOrder(order, true))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::handlePaymentError)
                .subscribe(this::handlePaymentResult, this::handlePaymentError);
        // Kept both in orderSubscription and in the composite. disposeOrderSubscription stops it
        // alone, and disposeSubscriptions stops it together with everything else.
        subscriptions.add(sub);
    }

    /**
     * Reacts to each order update. Branches can show the hold dialog, the completion view, the
     * cancelled dialog or a non-owner exit. It always returns the order, so the chain in
     * subscribeOrder goes on to onOrderPaymentUpdated.
     */
    private CreatedOrder onOrderUpdated(CreatedOrder order) {
        // The first emission runs the initial view choice. If loadCompletion finished the
        // activity, the method stops before checkCompletionFlow and loadPaymentState.
        if (!orderLoaded) {
            orderLoaded = true;
            loadCompletion();
            if (isFinishing()) return order;
            checkCompletionFlow();
            loadPaymentState();
        }

        // A finished order with a card commission refreshes the completion view, so the commission
        // appears in the totals.
        if (order != null && order.isStateFinished() && completionView != null) {
            PaymentOptions currentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (currentOptions != null && currentOptions.getCardCommission() > 0.0) {
                completionView.updatePaymentInfo();
            }
        }

        // Pushes the latest options to whichever view is attached.
        refreshPaymentViews();

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (order != null && order.isStateCalcCompleted()) {
            double cardSum = paymentOptions.getCardSum();
            boolean useCard = paymentOptions.useCard();
            double totalSum = paymentOptions.getTotalSum();
            double bonusSum = paymentOptions.getBonusSum();
            if (useCard && cardSum <= 0.0 && bonusSum == totalSum && paymentManager.isQrPayment()
                    && !paymentOptions.isQrPaymentSystem() && !paymentOptions.useCard()) {
                startPaymentFlow();
                dismissProgressDialog();
                showCompletionView(null);
                return order;
            }
        }

        // An insufficient hold is handled once. The hold dialog and the options view are shown,
        // and the payment state is reset so the user can choose again.
        if (paymentOptions.isHoldInsufficient() && !holdDialogShown) {
            showHoldDialog();
            holdDialogShown = true;
            showPaymentOptions();
            resetOrderPaymentState();
            return order;
        }

        // With no bonus involved and no decline, an order that has its payment type defined, is
        // finished, or has a cashless part moves to the completion view.
        if (!paymentOptions.useBonus() && !PaymentManager.getInstance().isPaymentDeclined()
                && paymentOptions.getBonusSum() == 0.0 && !paymentManager.isBonusParamExists()
                && (order.isStatePayTypeDefined() || order.isStateFinished() || paymentOptions.getCashlessSum() != 0.0)) {
            showCompletionView(null);
            if (isFinishing()) return order;
        }

        // The order's abort reason is used as the message when one exists, and a default text
        // otherwise. OK runs closeOrder.
        if (order.isStateCancelled() && !cancelledShown) {
            cancelledShown = true;
            String abortReason = order.getAbortReason();
            new DialogBuilder.Builder(this)
                    .setTitle(R.string.finish_order_cancelled_warning_title)
                    .setMessage(TextUtils.isEmpty(abortReason)
                            ? getString(R.string.finish_order_cancelled_warning_msg) : abortReason)
                    .setNeutralButton(R.string.app_ok, this::closeOrder)
                    .setCancelable(false)
                    .show(DialogBuilder.Builder.defaultStyle());
        }

        // A non-owner leaves as soon as the payment type is defined or the order is finished. The
        // payment overlays are hidden and the order data cleared.
        if (!isOrderOwner() && (order.isStatePayTypeDefined() || order.isStateFinished())) {
            if (crews.CrewTypesProvider.getInstance().hasPendingReset()) {
                crews.CrewTypesProvider.getInstance().setPendingReset(false);
                crews.CrewTypesProvider.getInstance().resetSelection();
            }
            MainActivity.start(this);
            hidePaymentProgress();
            finishOrderAndExit();
            finish();
            return order;
        }

        // A pending QR payment is shown through the completion view.
        if (isQrPending()) {
            showCompletionView(null);
        }

        return order;
    }

    /**
     * Resumes tracking a payment that PaymentManager reports as still running for this order. Its
     * state goes to onPaymentStateLoaded.
     */
    private void loadPaymentState() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.hasPaymentInProgress(order)) {
            return;
        }

        Disposable sub = paymentStateSubscription = paymentManager.createOrderPaymentAsync(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentStateLoaded, this::handlePaymentError);
        subscriptions.add(sub);
    }

    /**
     * A status that is none of in progress, waiting, successful or failed ends tracking and hides
     * the progress dialog. A known status shows progress and goes through handlePaymentResult,
     * like a live payment.
     */
    private void onPaymentStateLoaded(CardPayment payment) {
        if (payment != null && payment.getStatus() != null) {
            if (!payment.isTransactionInProgress() && !payment.isWaitingConfirmation() && !payment.isSuccessful()
                    && !payment.isFailed()) {
                dismissProgressDialog();
                disposePaymentStateSubscription();
            } else {
                showProgressDialog();
                handlePaymentResult(payment);
            }
        }
    }

    /**
     * Records the payment id for the later confirm or check. "amount" opens the amount dialog,
     * whose entry reaches confirmCardPayment. "web_form" opens the auth screen, whose OK result
     * reaches checkCardPaymentStatus. Any other value opens nothing.
     */
    private void handleCardConfirmation(CardPayment payment) {
        paymentId = payment.getPaymentId();
        String confirmation = payment.getConfirmation();
        if ("amount".equals(confirmation)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(confirmation)) {
            PaymentManager.getInstance().setConfirmationPath(payment.getConfirmationPath());
            PaymentAuthActivity.start(this);
        }
    }

    /**
     * Sends the code entered in the amount dialog for the payment in paymentId. The result goes
     * through handlePaymentResult.
     */
    private void confirmCardPayment(String code) {
        Disposable confirmSub = PaymentManager.getInstance().confirmCardPayment(paymentId, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::handlePaymentError);
        subscriptions.add(confirmSub);
    }

    /**
     * Loads the payment in paymentId again. It is used after web confirmation and when a pending
     * payment id is found.
     */
    private void checkCardPaymentStatus() {
        Disposable checkSub = PaymentManager.getInstance().loadPaymentAsync(paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::handlePaymentError);
        subscriptions.add(checkSub);
    }

    /**
     * The central handler for card payment results. null counts as cancelled. The branches are
     * checked in order: waiting for confirmation (acted on once), success without an insufficient
     * hold, failure, then in progress, which starts polling. A success with an insufficient hold
     * falls through to the later checks.
     */
    private void handlePaymentResult(CardPayment info) {
        if (info == null) {
            onPaymentCancelled();
            disposeCardSubscription();
            disposeGpaySubscription();
            return;
        }

        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (info.isWaitingConfirmation() && !confirmationShown) {
            confirmationShown = true;
            handleCardConfirmation(info);
        } else if (info.isSuccessful() && !paymentOptions.isHoldInsufficient()) {
            // finishActivity closes any child screen still open under REQUEST_PAYMENT and REQUEST_TIPS.
            finishActivity(PaymentAuthActivity.REQUEST_PAYMENT);
            finishActivity(PaymentAuthActivity.REQUEST_TIPS);
            paymentOptions.setGPayTransaction(null);
            // After a success, the payment flow runs to finalise the order. Its own success path
            // leads to finishOrderSuccess.
            startPaymentFlow();

            disposeCardSubscription();
            disposeGpaySubscription();
            disposePaymentStateSubscription();
            // The charge is no longer pending, so a network return will not restart it.
            orderPaymentPending = false;
            paymentManager.stopPaymentPolling(order);
        } else if (info.isFailed()) {
            finishActivity(PaymentAuthActivity.REQUEST_PAYMENT);
            finishActivity(PaymentAuthActivity.REQUEST_TIPS);
            // Puts the options view back and may show the failure dialog.
            onPaymentCancelled();

            disposeCardSubscription();
            disposeGpaySubscription();
            disposePaymentStateSubscription();

            orderPaymentPending = false;
            paymentManager.stopPaymentPolling(order);
            // A failed payment is no longer pending: the next attempt charges anew.
            paymentManager.resetOrderPayment();
            dismissProgressDialog();

            // Together with the reset in each start method, this keeps the error snackbar to one
            // per attempt.
            if (!errorReported) {
                errorReported = true;
                showPaymentError();
            }
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }

            clearGpayTransactionData();
            clearDeviceInfoAndOrderData();
        } else if (info.isTransactionInProgress()) {
            // While the transaction runs, PaymentManager polls. Later results come back through
            // the same subscription.
            paymentManager.startPaymentPolling(order);
        }

        // Every non-null result may carry a commission. A value such as "12.5" becomes
        // updateCommission(12.5); an unparsable value is ignored.
        String orderCommission = info.getCommission();
        if (!TextUtils.isEmpty(orderCommission)) {
            try {
                double rawCardCommission = Double.parseDouble(orderCommission);
                paymentOptions.updateCommission(rawCardCommission);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Does nothing while offline. The pending flag and the payment state are left as they are, so
     * onNetworkAvailable can resume. Online, it stops the charge streams, reports the error once,
     * re-enables Pay and clears the pending flag.
     */
    private void handlePaymentError(Throwable throwable) {
        if (isNetworkAvailable()) {
            disposeCardSubscription();
            disposeGpaySubscription();
            dismissProgressDialog();
            logging.ErrorLogger.getInstance().log(throwable);

            if (!errorReported) {
                errorReported = true;
                showPaymentError();
            }

            resetOrderPaymentState();
            paymentInProgress = false;

            FinishOrderPaymentOptionsView optionsView = paymentOptionsView;
            if (optionsView != null) {
                optionsView.setPayButtonState(true);
            }

            orderPaymentPending = false;
        }
    }

    /**
     * Clears the Google Pay transaction and the device info before the shared error handling.
     */
    private void handleGpayPaymentError(Throwable throwable) {
        if (isNetworkAvailable()) {
            clearGpayTransactionData();
            clearDeviceInfoAndOrderData();
            handlePaymentError(throwable);
        }
    }

    /**
     * Clears only the Google Pay transaction data. The device info is kept.
     */
    private void handleSberPayPaymentError(Throwable throwable) {
        if (isNetworkAvailable()) {
            clearGpayTransactionData();
            handlePaymentError(throwable);
        }
    }

    private void showPaymentError() {
        showSnackbar(root, R.string.activity_finish_order_payment_error, false);
    }

    /**
     * Records the last paid order id (0 without a current order) and stops polling for the order.
     */
    private void resetOrderPaymentState() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        long orderId = order != null ? order.getOrderId() : 0;

        PaymentManager.getInstance().setLastPaidOrderId(orderId);
        PaymentManager.getInstance().stopPaymentPolling(order);
    }

    /**
     * Reacts to the auto-payment state now in the options. Success finishes the order. Failure
     * shows the options again, together with the failure UI. In both cases, the payment method the
     * order used is then recorded.
     */
    private CreatedOrder onOrderPaymentUpdated(CreatedOrder newOrder) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.autoPaymentStateIsSuccess() && !paymentOptions.isHoldInsufficient()) {
            finishActivity(PaymentAuthActivity.REQUEST_PAYMENT);
            // finishOrderSuccess clears the composite, which also holds this order subscription,
            // so later updates no longer reach this method.
            finishOrderSuccess();
        } else if (paymentOptions.autoPaymentStateIsFailed() && !paymentOptions.isHoldInsufficient()) {
            finishActivity(PaymentAuthActivity.REQUEST_PAYMENT);
            // The failure leads back to the options view, so its analytics will be logged again.
            delayedOptionsPending = true;

            if (!paymentInProgress) {
                dismissProgressDialog();

                if (!isOrderOwner()) {
                    showFamilyError();
                }
            }

            if (!errorReported && !paymentInProgress) {
                errorReported = true;

                // The snackbar is skipped while auto payment is still active.
                if (!PaymentManager.getInstance().isAutoPaymentActive()) {
                    showPaymentError();
                }
            }
        }
        // A card-paid order saves the order's stored card. A Google Pay order sets the Google Pay
        // flag.
        if (newOrder.isCardPayUsed()) {
            saveCardPayment(getOrderCardId());
        } else if (newOrder.isGooglePayUsed()) {
            setGooglePayFlag(true);
        }

        return newOrder;
    }

    private String getOrderCardId() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        // The card is stored per order under the current city (PaymentManager.saveOrderCard).
        String cityId = CityManager.getInstance().getCurrentCityId();
        // Needs both an order and a non-empty city id. Otherwise it returns null, which
        // saveCardPayment ignores.
        if (order != null && cityId != null && !cityId.isEmpty()) {
            return PaymentManager.getInstance().getCardIdForOrder(String.valueOf(order.getOrderId()), cityId);
        }
        return null;
    }

    /**
     * Stops all subscriptions and dismisses progress. finishOrderCheckState then requests the
     * final state or sends a non-owner away. The success snackbar is not shown for cash-only
     * payments.
     */
    private void finishOrderSuccess() {
        disposeSubscriptions();
        dismissProgressDialog();
        finishOrderCheckState();

        if (!isCashOnlyPayment()) {
            showSnackbar(root, R.string.activity_finish_order_payment_success, false);
        }

        resetOrderPaymentState();
        hideUserDataWait();

        analytics.AnalyticsManager.getInstance().logPaymentSuccess();
        paymentInProgress = false;
    }

    /**
     * Non-owners skip the final state request. After the snackbar, MainActivity starts 750 ms
     * later.
     */
    private void completePaymentForNonOwner() {
        dismissProgressDialog();
        hideAllPaymentViews();

        if (!isCashOnlyPayment()) {
            showSnackbar(root, R.string.activity_finish_order_payment_success, false);
        }

        resetOrderPaymentState();
        hideUserDataWait();
        disposeSubscriptions();
        paymentInProgress = false;
        new Handler().postDelayed(this::returnToMain, 750);
    }

    private void returnToMain() {
        if (crews.CrewTypesProvider.getInstance().hasPendingReset()) {
            crews.CrewTypesProvider.getInstance().setPendingReset(false);
            crews.CrewTypesProvider.getInstance().resetSelection();
        }

        MainActivity.start(this);
        finish();
    }

    /**
     * Non-owners finish at once. For an owner, the order stream is stopped while the payment is
     * calculated, and both completion handlers start it again.
     */
    private void startCashPayment() {
        if (!isOrderOwner()) {
            completePaymentForNonOwner();
            return;
        }

        disposeOrderSubscription();

        Disposable cashSubscription = PaymentManager.getInstance().calculatePayment(false, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCashPaymentStarted, this::onCashPaymentError);

        subscriptions.add(cashSubscription);
    }

    /**
     * Runs when the calculation completes. It stores whether the order is cashless (0 as the id
     * when there is no order) and starts the order stream again.
     */
    private void onCashPaymentStarted() {
        boolean useCashless = PaymentManager.getInstance().getPaymentOptions().useCashless();
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        PaymentManager.getInstance().setOrderCashless(order != null ? order.getOrderId() : 0L, useCashless);
        disposeOrderSubscription();
        subscribeOrder();
    }

    private void onCashPaymentError(Throwable throwable) {
        // Each error is logged, shown, and followed by a fresh order subscription, since
        // startCashPayment disposed the old one.
        showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
        logging.ErrorLogger.getInstance().log(throwable);
        disposeOrderSubscription();
        subscribeOrder();
    }

    /**
     * Calculates the final payment and, on success, runs finishOrderSuccess. Non-owners finish
     * without calculating.
     */
    private void startPaymentFlow() {
        if (!isOrderOwner()) {
            completePaymentForNonOwner();
            return;
        }

        Disposable paymentSub = PaymentManager.getInstance().calculatePayment(true, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finishOrderSuccess, this::handleOrderFinishError);

        subscriptions.add(paymentSub);
    }

    /**
     * An error with message "104", or one PaymentManager marks as an order-state error, is treated
     * as a finished order and shows the completion view. A null error or message also goes there.
     * Any other error shows a snackbar.
     */
    private void handleOrderFinishError(Throwable throwable) {
        if (throwable != null && throwable.getMessage() != null && !throwable.getMessage().equals("104")
                && !PaymentManager.getInstance().isOrderStateError(throwable)) {
            showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
        } else {
            showCompletionView(null);
        }

        dismissProgressDialog();
        logging.ErrorLogger.getInstance().log(throwable);
    }

    /**
     * A non-owner exits to MainActivity. For an owner, every subscription is stopped first, then
     * the final order state is requested. stateSubscription is outside the composite, so that
     * clear does not cancel it.
     */
    private void finishOrderCheckState() {
        if (!isOrderOwner()) {
            if (crews.CrewTypesProvider.getInstance().hasPendingReset()) {
                crews.CrewTypesProvider.getInstance().setPendingReset(false);
                crews.CrewTypesProvider.getInstance().resetSelection();
            }

            MainActivity.start(this);
            finishOrderAndExit();
            finish();
            return;
        }

        disposeSubscriptions();
        AppController appController = AppController.getInstance();
        CreatedOrder order = appController.getCurrentOrder();
        if (order != null) {
            stateSubscription = appController.requestOrderState(order.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrderStateResponse, this::onOrderStateError);
        } else {
            showCompletionView(null);
        }
    }

    /**
     * Sends the split to calcPayment in the order bonus, cash, cashless, card, which is not this
     * method's parameter order. The action runs when the call completes.
     */
    private void distributePayment(double cashSum, double cashlessSum, double cardSum, double bonusSum, Action action) {
        Disposable distributeSub = PaymentManager.getInstance().calcPayment(bonusSum, cashSum, cashlessSum, cardSum, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action::run, this::onDistributionError);
        subscriptions.add(distributeSub);
    }

    /**
     * An order-state error means the order has moved on, so the order stream stops and the final
     * state is checked. Other errors are logged and shown.
     */
    private void onDistributionError(Throwable throwable) {
        dismissProgressDialog();
        if (!PaymentManager.getInstance().isOrderStateError(throwable)) {
            logging.ErrorLogger.getInstance().log(throwable);
            showSnackbar(root, R.string.activity_finish_order_distribution_error, false);
        } else {
            disposeOrderSubscription();
            finishOrderCheckState();
        }
    }

    /**
     * After a distribution, the options view is shown again with the new split.
     */
    private void onDistributionCompleted() {
        dismissProgressDialog();

        showPaymentOptions();
    }

    /**
     * Shows feedback progress while PaymentManager checks the binding. The binding flag is cleared
     * before the check. The subscription is kept in bindingCheckSubscription, not in the
     * composite.
     */
    private void confirmCardBinding() {
        FinishOrderCompletionView view = completionView;
        if (view != null) {
            view.showFeedbackProgress();
            completionView.setListElementsClickable(false);
        }

        PaymentManager.getInstance().setCardBindingStarted(false);
        bindingCheckSubscription = PaymentManager.getInstance().checkCardBinding().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardBindingChecked, this::onCardBindingCheckError);
    }

    /**
     * Only a true result hides the progress and reports the feedback as sent.
     */
    private void onCardBindingChecked(boolean checked) {
        FinishOrderCompletionView view = completionView;
        if (view != null && checked) {
            view.hideFeedbackProgress();
            completionView.onFeedbackSent();
        }
    }

    /**
     * Disposes the check, makes the list and the award usable again, hides the progress, and logs
     * and shows the error.
     */
    private void onCardBindingCheckError(Throwable throwable) {
        Disposable checkSub = bindingCheckSubscription;
        if (checkSub != null) {
            checkSub.dispose();
            bindingCheckSubscription = null;
        }

        FinishOrderCompletionView view = completionView;
        if (view != null) {
            view.setListElementsClickable(true);
            completionView.setAwardInProgress(false);
            completionView.hideFeedbackProgress();
        }

        logging.ErrorLogger.getInstance().log(throwable);
        showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
    }

    /**
     * Logs "on_pay_by_qr" only when the QR system was used.
     */
    private void logQrPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.isQrPaymentSystem()) {
            analytics.AnalyticsManager.getInstance().logEvent("on_pay_by_qr", new Bundle());
        }
    }

    private void logBonusConfirmed() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null && paymentOptions.getBonusSum() > 0) {
            analytics.AnalyticsManager.getInstance().logEvent("on_bonus_confirmed", new Bundle());
        }
    }

    /**
     * Logs the trip cost and a referral code. Enabled referral settings come first, then a stored
     * promo code, then the literal "null". Whichever source is used is cleared afterwards.
     */
    private void logOrderFinish() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            Bundle eventBundle = new Bundle();
            eventBundle.putDouble("cost", paymentOptions.getTotalSum());

            referral.ReferralSettings referral = PromotionManager.getInstance().getReferralSettings();
            if (referral != null && referral.isEnabled()) {
                eventBundle.putString("referral_code", referral.getCode());
                PromotionManager.getInstance().clearReferralInfo();
            } else if (!TextUtils.isEmpty(PromotionManager.getInstance().getPromoCode())) {
                eventBundle.putString("referral_code", PromotionManager.getInstance().getPromoCode());
                PromotionManager.getInstance().clearPromoCode();
            } else {
                eventBundle.putString("referral_code", "null");
            }

            eventBundle.putString("first_launch", PromotionManager.getInstance().isFirstLaunch() ? "true" : "false");
            analytics.AnalyticsManager.getInstance().logEvent("on_order_finish", eventBundle);
            analytics.AnalyticsManager.getInstance().clearReferralData();
        }
    }

    /**
     * Rejects an empty card id or a zero or negative amount. It then marks the award as busy,
     * loads device info if needed and creates the tips transaction. The result goes to
     * handleTipsGpayTransaction.
     */
    @Override
    public void onTipsPaymentConfirmed(double amount, String cardId) {
        final PaymentManager paymentManager = PaymentManager.getInstance();

        if (TextUtils.isEmpty(cardId)) {
            showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (amount <= 0.0) {
            showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setAwardInProgress(true);
        }
        // A new tips charge may open its own confirmation screen.
        confirmationShown = false;

        Disposable paymentSubscription = requestDeviceInfo().flatMap(info ->
                        createTipsRequest(paymentManager, cardId, amount, info))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleTipsGpayTransaction, this::onTipsError);
        subscriptions.add(paymentSubscription);
    }

    /**
     * Loads device info only for the Bisys provider when none is cached. Otherwise it passes
     * DeviceInfo.getEmpty() along.
     */
    private Single<DeviceInfo> requestDeviceInfo() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String fingerprint = paymentManager.getDeviceFingerprint(this);
        if (paymentManager.isBisysProvider() && paymentManager.getCurrentDeviceInfo() == null) {
            return paymentManager.loadDeviceInfo(fingerprint);
        }
        return Single.just(DeviceInfo.getEmpty());
    }

    /**
     * Only the card id and the amount reach createTipsTransactionAsync. The device info parameter
     * is not passed on.
     */
    private static SingleSource<TipsTransaction> createTipsRequest(PaymentManager paymentManager,
                                            String cardId,
                                            double amount,
                                            DeviceInfo info) {
        return paymentManager.createTipsTransactionAsync(cardId, amount);
    }

    /**
     * Handles the results polled by startTipsPayment. Success stops the poll, shows the award
     * success and saves the amount. Failure or cancel stops the poll and offers a retry. A waiting
     * status opens confirmation once. Any other status changes nothing.
     */
    private void handleTipsTransaction(TipsTransaction tipsTransaction) {
        if (tipsTransaction == null) {
            return;
        }

        BaseTransaction.Status status = tipsTransaction.getStatus();
        if (status == BaseTransaction.Status.SUCCESS) {
            finishActivity(PaymentAuthActivity.REQUEST_TIPS);

            if (tipsSubscription != null) {
                tipsSubscription.dispose();
                tipsSubscription = null;
            }

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.showAwardSuccess();
                completionView.setAwardLinkClickable(false);
            }
            sendAwardSumIfPositive();
        } else if (status == BaseTransaction.Status.FAILED
                || status == BaseTransaction.Status.CANCELLED) {
            finishActivity(PaymentAuthActivity.REQUEST_TIPS);

            if (tipsSubscription != null) {
                tipsSubscription.dispose();
                tipsSubscription = null;
            }

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.hideAwardView();
                completionView.setAwardLinkClickable(true);
            }
            showRetryDialog();
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            // Both a confirmation and a confirmation path are needed before the tips auth screen
            // opens.
            if (!TextUtils.isEmpty(tipsTransaction.getConfirmation())
                    && !TextUtils.isEmpty(tipsTransaction.getConfirmationPath())
                    && !confirmationShown) {
                confirmationShown = true;

                PaymentManager.getInstance().setConfirmationPath(tipsTransaction.getConfirmationPath());
                PaymentAuthActivity.startForTips(this);
            }
        }
    }

    /**
     * Handles the transactions from Google Pay tips and cashless tips. Success shows the award
     * success and saves the amount. A waiting status with confirmation data opens the auth screen.
     * Other non-final statuses start polling. Failure or cancel offers a retry.
     */
    private void handleCashlessTransaction(CashlessTransaction transaction) {
        if (transaction == null) {
            return;
        }

        BaseTransaction.Status status = transaction.getStatus();
        if (status == BaseTransaction.Status.SUCCESS) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.showAwardSuccess();
                completionView.setAwardLinkClickable(false);
            }
            sendAwardSumIfPositive();
        } else if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED) {
            if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                if (!TextUtils.isEmpty(transaction.getConfirmation())
                        && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                    PaymentManager.getInstance().setConfirmationPath(transaction.getConfirmationPath());
                    PaymentAuthActivity.start(this);
                }
            } else {
                // Polling through startTipsPayment sends later states to handleTipsTransaction,
                // not to this method.
                startTipsPayment(transaction.getPaymentId());
            }
        } else {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.setAwardLinkClickable(true);
            }
            showRetryDialog();
        }
    }

    /**
     * Logs the error, makes the award usable again and offers a retry.
     */
    private void onTipsError(Throwable throwable) {
        logging.ErrorLogger.getInstance().log(throwable);

        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setAwardInProgress(false);
            completionView.setAwardLinkClickable(true);
        }
        showRetryDialog();
    }

    /**
     * An empty id starts nothing. The poll is kept in tipsSubscription so handleTipsTransaction
     * can stop it on a final status.
     */
    private void startTipsPayment(String tipsPaymentId) {
        if (!TextUtils.isEmpty(tipsPaymentId)) {
            Disposable sub = tipsSubscription = PaymentManager.getInstance().pollTipsTransaction(tipsPaymentId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleTipsTransaction, this::onTipsError);
            subscriptions.add(sub);
        }
    }

    /**
     * Saves the award amount against the order only when both exist and the amount is positive.
     */
    private void sendAwardSumIfPositive() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;

        if (order != null && awardAmount > 0.0) {
            AppController.getInstance().saveTipsAmount(order.getOrderId(), awardAmount);
        }
    }

    /**
     * Retry reopens the completion view in award mode. The other button cancels the award.
     * Dismissing the dialog does neither.
     */
    private void showRetryDialog() {
        new DialogBuilder.Builder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.tips_error_dialog_message)
                .setNeutralButton(R.string.chat_msg_send_error_repeat, this::onRetryClick)
                .setPositiveButton(R.string.user_photo_select_dialog_negative, this::onCompletionDismiss)
                .setCancelable(true)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    private void onRetryClick() {
        FinishOrderCompletionView view = completionView;
        if (view != null) {
            view.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
            view.showView(view);
        }
    }

    private void onCompletionDismiss() {
        FinishOrderCompletionView view = completionView;
        if (view != null) {
            view.cancelAward();
        }
    }

    /**
     * Clears the cached history first, so the load below fetches fresh items.
     */
    @Override
    public void onOrderHistoryClick() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        history.OrdersHistoryProvider.getInstance().setCachedItems(null);

        Disposable historySub = history.OrdersHistoryProvider.getInstance().loadHistory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onHistoryLoaded, this::onHistoryError);
        subscriptions.add(historySub);
    }

    /**
     * Finds the current order in the history. If it is found, the order is selected and the
     * history screen opens, clearing the history media when it closes. An empty list or no match
     * opens nothing.
     */
    private void onHistoryLoaded(List<OrdersHistoryItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        final CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        final long orderId = order.getOrderId();
        boolean shown = false;
        OrdersHistoryItem item = null;

        for (OrdersHistoryItem currentItem : list) {
            if (currentItem != null && currentItem.getOrderId() == orderId) {
                completionView.setCurrentHistoryItem(currentItem);
                item = currentItem;
                shown = true;
                break;
            }
        }

        if (shown) {
            history.OrdersHistoryProvider.getInstance().setSelectedItem(item);
            OrdersHistoryActivity.start(this, true, this::clearHistoryMedia);
        }
    }

    private void onHistoryError(Throwable throwable) {
        logging.ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Clears the history media and then the cached map tiles. Errors are only logged.
     */
    private void clearHistoryMedia() {
        Disposable clearSub = history.OrdersHistoryProvider.getInstance().clearMedia()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.cleanUpTiles())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(() -> {
                }, logging.ErrorLogger.getInstance()::log);
        subscriptions.add(clearSub);
    }

    /**
     * Called by the media viewer callback built in onMediaClick.
     */
    private void setHistoryList(List list) {
        completionView.setMediaItems(list);
    }

    /**
     * Handles the first tips transaction. Only SUCCESS reaches sendAwardSumIfPositive at the end;
     * every other branch returns. A waiting status opens confirmation once and then polls; other
     * unknown statuses poll too.
     */
    private void handleTipsGpayTransaction(TipsTransaction tipsTransaction) {
        if (tipsTransaction == null) {
            return;
        }

        BaseTransaction.Status status = tipsTransaction.getStatus();
        if (status == BaseTransaction.Status.SUCCESS) {
            finishActivity(PaymentAuthActivity.REQUEST_TIPS);

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.showAwardSuccess();
                completionView.setAwardLinkClickable(false);
            }
        } else if (status == BaseTransaction.Status.FAILED
                || status == BaseTransaction.Status.CANCELLED) {
            // Failure or cancel closes the child screen under REQUEST_TIPS and reopens the award link; no
            // amount is stored.
            finishActivity(PaymentAuthActivity.REQUEST_TIPS);

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.hideAwardView();
                completionView.setAwardLinkClickable(true);
            }
            return;
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            if (!TextUtils.isEmpty(tipsTransaction.getConfirmation())
                    && !TextUtils.isEmpty(tipsTransaction.getConfirmationPath())
                    && !confirmationShown) {
                confirmationShown = true;

                PaymentManager.getInstance().setConfirmationPath(tipsTransaction.getConfirmationPath());
                PaymentAuthActivity.startForTips(this);
            }
            startTipsPayment(tipsTransaction.getPaymentId());
            return;
        } else {
            startTipsPayment(tipsTransaction.getPaymentId());
            return;
        }

        sendAwardSumIfPositive();
    }

    @Override
    public void onGooglePayTipsClick() {
        final double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;

        // Only a positive award opens the wallet, and the result returns to onActivityResult under
        // REQUEST_GPAY_TIPS. A null request builder or tips request opens nothing.
        if (awardAmount > 0.0) {
            gpay.GooglePayRequestBuilder requestBuilder = PaymentManager.getInstance().getGooglePayRequestBuilder();
            final PaymentsClient client = PaymentManager.getInstance().getPaymentsClient();

            if (requestBuilder != null) {
                JsonElement tipRequest = requestBuilder.createTipsRequest(awardAmount);
                if (tipRequest == null) {
                    return;
                }

                // Turns the tips JSON into a PaymentDataRequest. AutoResolveHelper shows the
                // wallet sheet and returns its result under REQUEST_GPAY_TIPS.
                AutoResolveHelper.resolveTask(client.loadPaymentData(PaymentDataRequest.fromJson(tipRequest.toString())),
                        this, REQUEST_GPAY_TIPS);
            }
        }
    }

    /**
     * Rejects an empty token, missing payment data or a non-positive award. It then refills
     * through Google Pay for the card in the token. Results go to handleCashlessTransaction.
     */
    public void processGpayResult(String tokenJson, PaymentData tokenData) {
        if (TextUtils.isEmpty(tokenJson)) {
            showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (tokenData == null) {
            showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;
        if (awardAmount <= 0.0) {
            showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setAwardInProgress(true);
        }

        PaymentOptions.GpayCardInfo info = getCardInfo(tokenData);

        Disposable subscription = PaymentManager.getInstance().refillGpayForCard(info, tokenJson,
                        awardAmount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCashlessTransaction, this::onTipsError);
        subscriptions.add(subscription);
    }

    @Override
    public void onCashlessTipsConfirmed(double amount, String cardDetails) {
        if (TextUtils.isEmpty(cardDetails)) {
            showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (amount <= 0.0) {
            showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setAwardInProgress(true);
        }

        PaymentOptions.GpayCardInfo info = new PaymentOptions.GpayCardInfo();
        info.cardDetails = cardDetails;
        // Charges the entered card details for the tip. The same handler as the Google Pay tips
        // path processes the result.
        Disposable subscription = PaymentManager.getInstance().createCashlessPaymentAsync(cardDetails, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCashlessTransaction, this::onTipsError);
        subscriptions.add(subscription);
    }

    /**
     * Shows the wait flap and the options view's loading state. Both are cleared when the load
     * succeeds or fails.
     */
    public void loadCompanies() {
        showUserDataWait();

        if (paymentOptionsView != null) {
            paymentOptionsView.showClientsLoading();
        }

        final Disposable clientsSub = ClientManager.getInstance().loadClients().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientsLoaded, this::onClientsLoadError);

        subscriptions.add(clientsSub);
    }

    private void onClientsLoaded(List list) {
        FinishOrderPaymentOptionsView optionsView = paymentOptionsView;
        if (optionsView != null) {
            optionsView.onClientsLoaded();
        }

        hideUserDataWait();
    }

    private void onClientsLoadError(Throwable throwable) {
        FinishOrderPaymentOptionsView optionsView = paymentOptionsView;
        if (optionsView != null) {
            optionsView.onClientsLoadError();
        }

        hideUserDataWait();
        logging.ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Opens funds filling. Its callback reloads the clients.
     */
    @Override
    public void onFundsFillingClick() {
        FundsFillingActivity.start(this, this::onFundsFilled);
    }

    private void onFundsFilled() {
        if (paymentOptionsView != null) {
            loadCompanies();
        }
    }

    /**
     * Gives the media viewer a copy of the provider's media list, or an empty list. A close
     * callback is attached only for history media.
     */
    @Override
    public void onMediaClick(String url, boolean history) {
        ArrayList list;
        ArrayList items = media.MediaProvider.getInstance().getMediaItems();
        if (items != null) {
            list = new ArrayList<>(items);
        } else {
            list = new ArrayList<>();
        }

        OrdersHistoryActivity.OnCloseListener callback = history ? createMediaCallback(list) : null;
        MediaViewerActivity.start(this, callback, url);
    }

    private OrdersHistoryActivity.OnCloseListener createMediaCallback(List list) {
        return () -> setHistoryList(list);
    }

    /**
     * A known card id opens AddCardActivity directly. Without one, a card binding starts with an
     * empty gate, and any failure falls back to AddCardActivity with null.
     */
    @Override
    public void onAddCardClick(String cardId) {
        if (cardId != null && !cardId.isEmpty()) {
            AddCardActivity.start(this, cardId);
        } else {
            CardForGate gate = new CardForGate("", "", "", "");
            Disposable registerSub = PaymentManager.getInstance().bindSberCard(gate)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(card -> onCardCreated(cardId, card), this::onCardBindingError);
            subscriptions.add(registerSub);
        }
    }

    /**
     * When the gate needs SBOL and has an authorization path, the path opens in a browser and the
     * binding flag is set, so onResume continues the flow on return. A gate without a path does
     * nothing. Other cards go to AddCardActivity.
     */
    private void onCardCreated(String cardId, CommonCard card) {
        CardForGate gate;
        if (card instanceof CardForGate) {
            gate = (CardForGate) card;
        } else {
            gate = null;
        }

        if (gate != null && gate.needToOpenSBOL()) {
            if (gate.getAuthorizationPath() != null && !gate.getAuthorizationPath().isEmpty()) {
                helpers.BrowserUtils.openUrl(this, gate.getAuthorizationPath(), logging.ErrorLogger.getInstance());
                PaymentManager.getInstance().setCardBindingStarted(true);
            }
        } else {
            AddCardActivity.start(this, cardId);
        }
    }

    private void onCardBindingError(Throwable throwable) {
        AddCardActivity.start(this, null);
        logging.ErrorLogger.getInstance().log(throwable);
    }

    /**
     * The code from CardAuthDialog confirms the payment in paymentId.
     */
    @Override
    public void onCardAuthAmountEntered(String code) {
        confirmCardPayment(code);
    }

    @Override
    public void onCardAuthCancelled() {
        dismissProgressDialog();
    }

    @Override
    public void onPaymentDialogClosed() {
        dismissProgressDialog();
    }

    /**
     * The neutral button runs the callback when one is given. The positive button only closes the
     * dialog.
     */
    @Override
    public void showNegativeFeedbackDialog(BaseActivity.Callback callback) {
        new DialogBuilder.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.negative_feedback_comment_dialog_msg)
                .setNeutralButton(R.string.set_comment, () -> {
                    if (callback != null) {
                        callback.call();
                    }
                })
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /**
     * Progress stays up until the distribution completes. Success shows the options again; failure
     * goes to onDistributionError.
     */
    @Override
    public void onPaymentDistributed(double cashSum, double cashlessSum, double cardSum, double bonusSum) {
        showProgressDialog();
        distributePayment(cashSum, cashlessSum, cardSum, bonusSum, this::onDistributionCompleted);
    }

    /**
     * With no cash, cashless or whole-trip bonus, the method tries SberPay, then card, then Google
     * Pay. If none applies, nothing starts. Google Pay disables Pay until the wallet result comes
     * back. Any cash, cashless or bonus choice runs the payment flow under progress.
     */
    @Override
    public void onPayClick() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (!paymentOptions.useCash() && !paymentOptions.useCashless() && !paymentOptions.useCashlessAndCash()
                && !paymentOptions.useBonusForTripWholeAmount()) {
            if (paymentOptions.useSberPay()) {
                confirmationShown = false;
                startSberPayPayment();
            } else if (paymentOptions.useCard()) {
                confirmationShown = false;
                startCardPayment();
            } else if (paymentOptions.useGooglePay()) {
                FinishOrderPaymentOptionsView optionsView = paymentOptionsView;
                if (optionsView != null) {
                    optionsView.setPayButtonState(false);
                }
                requestGooglePayment();
            }
        } else {
            showProgressDialog();
            startPaymentFlow();
        }
    }

    /**
     * A family account for a simple user charges through the owner's payment gate id. Every other
     * case, including a missing order or client, charges the card directly.
     */
    private Flowable<CardPayment> requestCardTransaction(String cardId, double amount) {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo clientInfo = ClientManager.getInstance().getClient(clientId);
                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        String ownerId = clientInfo.getPaymentGateOwnerId();
                        return PaymentManager.getInstance().chargeOwnerCardAsync(ownerId, cardId, amount);
                    }
                    return PaymentManager.getInstance().chargeCardAsync(cardId, amount);
                }
            }
        }
        return PaymentManager.getInstance().chargeCardAsync(cardId, amount);
    }

    /**
     * The card id is saved before the empty-id check. A pending payment id is checked instead of
     * charging again. Otherwise it creates the order payment, charges once it can start a
     * transaction, and polls until a result arrives.
     */
    private void startCardPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        String cardId = paymentOptions.getSelectedCardId();
        saveCardPayment(cardId);
        setGooglePayFlag(false);
        if (TextUtils.isEmpty(cardId)) {
            showPaymentError();
            return;
        }

        showProgressDialog();
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        String pendingPaymentId = paymentManager.getPendingPaymentId(order != null ? order.getOrderId() : 0L);
        if (!TextUtils.isEmpty(pendingPaymentId)) {
            paymentId = pendingPaymentId;
            checkCardPaymentStatus();
            return;
        }

        double cardSum;
        // Example: card sum 250 gives 250. Card sum 0 with cash 400 gives 400. An insufficient
        // hold with card 250 and cash 400 gives 400.
        if (paymentOptions.getCardSum() > 0.0) {
            cardSum = paymentOptions.getCardSum();
        } else {
            cardSum = paymentOptions.getCashSum();
        }
        if (paymentOptions.isHoldInsufficient()) {
            cardSum = paymentOptions.getCashSum();
        }
        double amount = cardSum == 0.0 && paymentOptions.useBonus() && paymentOptions.getBonusSum() > 0.0
                && (paymentManager.isPayCashByCard() || paymentManager.isPayCashByGooglePay())
                ? paymentOptions.getCashSum() : cardSum;

        Disposable sub = cardSubscription = paymentManager.createPaymentForOrder(order, false).toFlowable()
                .filter(payment -> payment.canInitiateTransaction())
                .flatMap(payment -> requestCardTransaction(cardId, amount))
                .flatMap(payment -> paymentManager.pollPaymentForOrder(order, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::handlePaymentError);
        subscriptions.add(sub);
        // The results are delivered on the main thread after this method returns, so these flags
        // are set before any handler runs.
        paymentStarted = true;
        errorReported = false;
        paymentInProgress = true;
        orderPaymentPending = true;
    }

    /**
     * Takes the card id from the loaded Google Pay transaction. The amount is the card sum, else
     * the cash sum, else the total minus the bonus. Example: card 0, cash 0, total 500, bonus 120
     * gives 380.
     */
    private void startGpayPayment() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        setGooglePayFlag(true);
        double amount = paymentOptions.getCardSum() > 0.0 ? paymentOptions.getCardSum()
                : paymentOptions.getCashSum() > 0.0 ? paymentOptions.getCashSum()
                : paymentOptions.getTotalSum() - paymentOptions.getBonusSum();
        showProgressDialog();

        Disposable sub = gpaySubscription = paymentManager.createPaymentForOrder(order, false).toFlowable()
                .filter(payment -> payment.canInitiateTransaction())
                .flatMap(payment -> paymentManager.loadGpayTransaction().toFlowable())
                .flatMap(transaction -> requestCardTransaction(transaction.getCardId(), amount))
                .flatMap(payment -> paymentManager.pollPaymentForOrder(order, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::handleGpayPaymentError);
        subscriptions.add(sub);
        errorReported = false;
        paymentInProgress = true;
        paymentStarted = true;
        orderPaymentPending = true;
    }

    /**
     * Works like startCardPayment, but the charged card comes from the SberPay transaction. The
     * stream is stored in gpaySubscription, so disposeGpaySubscription also stops it, and its
     * errors go to handleSberPayPaymentError.
     */
    private void startSberPayPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        String cardId = paymentOptions.getSelectedCardId();
        saveCardPayment(cardId);
        setGooglePayFlag(false);
        if (TextUtils.isEmpty(cardId)) {
            showPaymentError();
            return;
        }

        showProgressDialog();
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        String pendingPaymentId = paymentManager.getPendingPaymentId(order != null ? order.getOrderId() : 0L);
        if (!TextUtils.isEmpty(pendingPaymentId)) {
            paymentId = pendingPaymentId;
            checkCardPaymentStatus();
            return;
        }

        double cardSum;
        if (paymentOptions.getCardSum() > 0.0) {
            cardSum = paymentOptions.getCardSum();
        } else {
            cardSum = paymentOptions.getCashSum();
        }
        if (paymentOptions.isHoldInsufficient()) {
            cardSum = paymentOptions.getCashSum();
        }
        double amount = cardSum == 0.0 && paymentOptions.useBonus() && paymentOptions.getBonusSum() > 0.0
                && (paymentManager.isPayCashByCard() || paymentManager.isPayCashByGooglePay())
                ? paymentOptions.getCashSum() : cardSum;
        showProgressDialog();

        Disposable sub = gpaySubscription = paymentManager.createPaymentForOrder(order, false).toFlowable()
                .filter(payment -> payment.canInitiateTransaction())
                .flatMap(payment -> paymentManager.loadSberPayTransaction().toFlowable())
                .flatMap(transaction -> requestCardTransaction(transaction.getCardId(), amount))
                .flatMap(payment -> paymentManager.pollPaymentForOrder(order, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::handleSberPayPaymentError);
        subscriptions.add(sub);
        paymentStarted = true;
        errorReported = false;
        paymentInProgress = true;
        orderPaymentPending = true;
    }

    /**
     * Decides after loading whether to start the payment flow or only show progress. A retry
     * without a card, SberPay or Google Pay path, or a declined payment, changes nothing.
     */
    private void checkCompletionFlow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (paymentManager.isPaymentRetry()
                && !paymentOptions.useGooglePay()
                && !paymentManager.isCardAutoPayment()
                && !paymentManager.isSberPayUsed()
                && !paymentManager.isGooglePayAvailable()) {
            return;
        }

        if (PaymentManager.getInstance().isPaymentDeclined()) {
            return;
        }

        // A cashless part on an order not yet in the paid list starts the payment flow directly.
        if (paymentOptions.getCashlessSum() != 0.0
                && !isOrderInProgressSet()) {
            startPaymentFlow();
            return;
        }

        if (paymentManager.isPaymentPending() && !paymentOptions.useBonus()) {
            showProgressDialog();
        }

        // Cash paid by card waits for the user to pay.
        if (paymentManager.isPayCashByCard()) {
            return;
        }

        // Google Pay combined with cash-by-Google-Pay, a disallowed Google Pay, or a bonus waits
        // for the user.
        if ((paymentOptions.useGooglePay() && paymentManager.isPayCashByGooglePay())
                || (paymentOptions.useGooglePay() && !AppController.getInstance().isGooglePayAllowed())
                || (paymentOptions.useGooglePay() && paymentOptions.useBonus())) {
            return;
        }

        // Read as (no card payment and no SberPay order) or QR or corporate. Inside, a SberPay
        // user only gets progress. A pure bonus payment that is required starts the flow. A QR
        // order starts the flow only when nothing is pending and QR is chosen.
        if (!paymentManager.isCardPaymentUsed() && !paymentManager.isSberPayOrder()
                || paymentManager.isQrPayment()
                || AppController.getInstance().isCorporateOrder()) {
            if (!paymentManager.isQrPaymentAvailable() && !paymentManager.isQrPayment()) {
                if (paymentManager.isSberPayUsed()) {
                    showProgressDialog();
                    return;
                }
                if (!paymentOptions.useBonus()
                        || paymentManager.isBonusParamExists()
                        || paymentOptions.useGooglePay()
                        || !AppController.getInstance().isPaymentRequired()
                        || paymentOptions.useCard()
                        || paymentOptions.isQrPaymentSystem()) {
                    return;
                }
            } else if (isQrPending() || !paymentOptions.useQR()) {
                // A pending QR payment, or QR not chosen, stops here.
                return;
            }
            showProgressDialog();
            startPaymentFlow();
            return;
        }

        // An active auto payment shows progress while its result comes in through the order
        // stream.
        if (paymentManager.isAutoPaymentActive()) {
            showProgressDialog();
        }
    }

    /**
     * Shown at most once per activity. An IllegalStateException from showing the dialog is logged
     * instead of thrown.
     */
    private void showRateDialog() {
        if (!rateShown) {
            rateShown = true;
            try {
                new DialogBuilder.Builder(this)
                        .setTitle(R.string.rate_app_dialog_title)
                        .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                        .setNeutralButton(R.string.rate_app_dialog_neutral_btn, this::onRateNotNow)
                        .setNegativeButton(R.string.rate_app_dialog_negative_btn, this::onRateNotRate)
                        .setPositiveButton(R.string.rate_app_dialog_positive_btn, this::onRateApp)
                        .setCancelable(false)
                        .show(DialogBuilder.Builder.defaultStyle());
            } catch (IllegalStateException e) {
                logging.ErrorLogger.getInstance().log(e);
            }
        }
    }

    private void onRateApp() {
        logRateApp();
        logRatingDialog("rate_app");
    }

    private void onRateNotRate() {
        logRateDoNotAsk();
        logRatingDialog("not_rate");
    }

    private void onRateNotNow() {
        logRateNotNow();
        logRatingDialog("not_now");
    }

    /**
     * Stops future rate requests, opens the store listing and logs "rate_now".
     */
    public void logRateApp() {
        rating.RateAppManager.getInstance().disableRateRequest();
        openStoreListing();
        analytics.AnalyticsManager.getInstance().logRateAction("rate_now");
    }

    /**
     * Stops future rate requests and logs "do_not_ask". "Not now" only logs, so the prompt can
     * return.
     */
    public void logRateDoNotAsk() {
        rating.RateAppManager.getInstance().disableRateRequest();
        analytics.AnalyticsManager.getInstance().logRateAction("do_not_ask");
    }

    public void logRateNotNow() {
        analytics.AnalyticsManager.getInstance().logRateAction("not_now");
    }

    /**
     * Logs the chosen action. A null or empty action logs nothing.
     */
    private void logRatingDialog(String action) {
        if (action != null && !action.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            analytics.AnalyticsManager.getInstance().logEvent("on_rating_dialog_show", bundle);
        }
    }

    /**
     * Tries the market: scheme first, then the web listing. If neither resolves to an activity, a
     * snackbar is shown.
     */
    public void openStoreListing() {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();

        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);

        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent);
        } else if (webIntent.resolveActivity(packageManager) != null) {
            startActivity(webIntent);
        } else {
            showSnackbar(root, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
    }

    /**
     * Marks sharing as shown, both here and in RateAppManager. The rate prompt may follow when the
     * sharing screen closes.
     */
    private void showSharingScreen() {
        sharingShown = true;
        rating.RateAppManager.getInstance().setSharingShown();
        analytics.AnalyticsManager.getInstance().logSharingShown();

        SharingActivity.start(this, SharingActivity.Source.ORDER_FINISH, this::onSharingClosed);
    }

    private void onSharingClosed() {
        rating.RateAppManager rateAppManager = rating.RateAppManager.getInstance();
        if (rateAppManager.isRateEnabled() && rateAppManager.shouldAskRate()) {
            showRateDialog();
        }
    }

    /**
     * The exit used for non-owners. It clears the payment data, stops the streams, resets any
     * retry, ends the session, marks the order closed and resets the options. Unlike closeOrder,
     * it does not call clearOrderState.
     */
    private void finishOrderAndExit() {
        clearGpayTransactionData();
        clearDeviceInfoAndOrderData();
        clearOrderPaymentRecord();
        resetOrderDataOnExit();
        disposePaymentStateSubscription();
        disposeOrderSubscription();

        if (PaymentManager.getInstance().isPaymentRetry()) {
            PaymentManager.getInstance().resetPaymentRetry();
        }

        hideUserDataWait();
        disposeSubscriptions();
        clearOrderBonusLimitData();

        AppSessionManager.getInstance().endSession();
        PaymentManager.getInstance().setOrderClosed(true);
        PaymentManager.getInstance().resetOptions();
    }

    /**
     * Runs on the top bar's back click. It hides the bonus view and the top bar only when the
     * bonus view is shown.
     */
    private void closeBonusView() {
        if (paymentOptionsView.isBonusViewShown()) {
            paymentOptionsView.hideBonusView();
            topBar.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the crew type by the order's crew group id. Returns null when there is no order.
     */
    private CrewType getCrewType() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            int groupId = order.getCrewGroupId();
            return crews.CrewTypesProvider.getInstance().getCrewType(groupId);
        }

        return null;
    }

    /**
     * True only when the whole total is paid in cash, with no bank card, bonus, cashless or card
     * part and no cashless client. Example: total 300 and cash 300 with all other parts 0 gives
     * true.
     */
    private boolean isCashOnlyPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null
                && !paymentOptions.isClientUseBankCard()
                && !paymentOptions.useBonus()
                && paymentOptions.getCashlessSum() == 0.0
                && paymentOptions.getCardSum() == 0.0
                && paymentOptions.getBonusSum() == 0.0
                && paymentOptions.getCashSum() > 0.0
                && paymentOptions.getCashSum() == paymentOptions.getTotalSum()
                && !PaymentManager.getInstance().clientUsesCashless();
    }
}
