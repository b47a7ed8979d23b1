package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

import app.payment.PaymentManager;
import base.BaseView;
import client.ClientManager;
import core.AppController;
import history.OrdersHistoryProvider;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;

/**
 * The end of the trip: what it cost, the rating and feedback (sent to the taxi service), tips for
 * the driver (the award view, paid the way the user picks), the trip's media, its history and the
 * button that closes the order. A rating of 3 or less asks the screen whether to add a comment.
 */
public class FinishOrderCompletionView extends BaseView {

    /** COMPLETION: the rating, feedback and links; AWARD: the tips. */
    public enum DisplayMode { COMPLETION, AWARD }

    /** The screen that shows the view. */
    public interface Listener {
        void closeOrder();

        void onTipsPaymentConfirmed(double amount, String cardId);

        void onCashlessTipsConfirmed(double amount, String cardDetails);

        void onGooglePayTipsClick();

        void onAddCardClick(String cardId);

        void onOrderHistoryClick();

        void onMediaClick(String url, boolean history);

        void showNegativeFeedbackDialog(BaseActivity.Callback callback);
    }

    private static final int STARS = 5;
    private static final int NEGATIVE_RATING = 3;

    private Listener listener;
    private PaymentOptions lastLoadedPaymentOptions;
    private DisplayMode displayMode = DisplayMode.COMPLETION;
    private int rating;
    private boolean waitingForCard;
    private PaymentOptionsListView.PaymentType tipsType;
    private String tipsCardId;
    private OrdersHistoryItem currentHistoryItem;
    private Disposable feedbackSubscription;

    private final View completion;
    private final TextView cost;
    private final LinearLayout stars;
    private final EditText comment;
    private final Button sendFeedback;
    private final View feedbackProgress;
    private final TextView feedbackStatus;
    private final TextView awardLink;
    private final View awardSuccess;
    private final LinearLayout mediaList;
    private final View award;
    private final EditText awardAmount;
    private final PaymentOptionsListView tipsMethods;
    private final View addCard;
    private final View awardProgress;
    private final Button awardPay;

    public FinishOrderCompletionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_finish_order_completion, this, true);
        completion = findViewById(R.id.finish_order_completion_main);
        cost = findViewById(R.id.finish_order_completion_cost);
        stars = findViewById(R.id.finish_order_completion_stars);
        comment = findViewById(R.id.finish_order_completion_comment);
        sendFeedback = findViewById(R.id.finish_order_completion_send_feedback);
        feedbackProgress = findViewById(R.id.finish_order_completion_feedback_progress);
        feedbackStatus = findViewById(R.id.finish_order_completion_feedback_status);
        awardLink = findViewById(R.id.finish_order_completion_award_link);
        awardSuccess = findViewById(R.id.finish_order_completion_award_success);
        mediaList = findViewById(R.id.finish_order_completion_media);
        award = findViewById(R.id.finish_order_completion_award);
        awardAmount = findViewById(R.id.finish_order_completion_award_amount);
        tipsMethods = findViewById(R.id.finish_order_completion_award_methods);
        addCard = findViewById(R.id.finish_order_completion_award_add_card);
        awardProgress = findViewById(R.id.finish_order_completion_award_progress);
        awardPay = findViewById(R.id.finish_order_completion_award_pay);

        for (int i = 1; i <= STARS; i++) {
            TextView star = new TextView(context);
            star.setTextSize(36f);
            int value = i;
            star.setOnClickListener(view -> onRated(value));
            stars.addView(star);
        }
        sendFeedback.setOnClickListener(view -> sendFeedback());
        awardLink.setOnClickListener(view -> {
            setDisplayMode(DisplayMode.AWARD);
            showView(this);
        });
        tipsMethods.setListener((type, cardId) -> {
            tipsType = type;
            tipsCardId = cardId;
        });
        addCard.setOnClickListener(view -> {
            waitingForCard = true;
            listener.onAddCardClick("");
        });
        awardPay.setOnClickListener(view -> payTips());
        findViewById(R.id.finish_order_completion_award_cancel).setOnClickListener(view -> cancelAward());
        findViewById(R.id.finish_order_completion_history).setOnClickListener(view -> listener.onOrderHistoryClick());
        findViewById(R.id.finish_order_completion_close).setOnClickListener(view -> listener.closeOrder());
    }

    /** The options the order was paid with, as last loaded; null: PaymentManager's. */
    public void setLastLoadedPaymentOptions(PaymentOptions paymentOptions) {
        lastLoadedPaymentOptions = paymentOptions;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Fills the view once its options and listener are set. */
    public void setupViews() {
        updatePaymentInfo();
        showStars();
        // the media kept are the open history item's: listed only when it is this trip's
        OrdersHistoryItem open = OrdersHistoryProvider.getInstance().getSelectedItem();
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        setMediaItems(open != null && order != null && open.getOrderId() == order.getOrderId()
                ? media.MediaProvider.getInstance().getMediaItems() : Collections.emptyList());
        showView(this);
    }

    public void updatePaymentInfo() {
        PaymentManager pm = PaymentManager.getInstance();
        PaymentOptions options = lastLoadedPaymentOptions != null ? lastLoadedPaymentOptions : pm.getPaymentOptions();
        cost.setText(getResources().getString(R.string.finish_order_total, pm.formatPrice(options.getTotalSum())));
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /** Shows the view with the part of the display mode. */
    public void showView(View view) {
        view.setVisibility(VISIBLE);
        boolean awardShown = displayMode == DisplayMode.AWARD;
        completion.setVisibility(awardShown ? GONE : VISIBLE);
        award.setVisibility(awardShown ? VISIBLE : GONE);
        if (awardShown) {
            tipsMethods.showForTips();
            if (tipsMethods.getChildCount() > 0) tipsMethods.getChildAt(0).performClick();
            addCard.setVisibility(PaymentManager.getInstance().isCardAllowed() ? VISIBLE : GONE);
        }
    }

    private void onRated(int value) {
        rating = value;
        showStars();
        sendFeedback.setEnabled(true);
        if (value <= NEGATIVE_RATING) {
            listener.showNegativeFeedbackDialog(() -> {
                comment.setVisibility(VISIBLE);
                showKeyboard(comment);
            });
        }
    }

    private void showStars() {
        for (int i = 0; i < STARS; i++) {
            ((TextView) stars.getChildAt(i)).setText(i < rating ? "\u2605" : "\u2606");
        }
        sendFeedback.setEnabled(rating > 0);
    }

    /** Sends the rating and comment on the current order to the taxi service. */
    private void sendFeedback() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        JsonObject body = new JsonObject();
        body.addProperty("order_id", order != null ? order.getOrderId() : 0);
        body.addProperty("rating", rating);
        body.addProperty("comment", comment.getText().toString().trim());
        hideKeyboard(comment);
        showFeedbackProgress();
        setListElementsClickable(false);
        feedbackStatus.setVisibility(GONE);
        feedbackSubscription = Single.fromCallable(() -> ServerApi.post("/feedback", body, Boolean.class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(answer -> {
                    hideFeedbackProgress();
                    onFeedbackSent();
                }, error -> {
                    hideFeedbackProgress();
                    setListElementsClickable(true);
                    feedbackStatus.setText(R.string.finish_order_feedback_error);
                    feedbackStatus.setVisibility(VISIBLE);
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        if (feedbackSubscription != null) feedbackSubscription.dispose();
        super.onDetachedFromWindow();
    }

    public void showFeedbackProgress() {
        feedbackProgress.setVisibility(VISIBLE);
    }

    public void hideFeedbackProgress() {
        feedbackProgress.setVisibility(GONE);
    }

    /** The stars and the send button take taps, or not. */
    public void setListElementsClickable(boolean clickable) {
        for (int i = 0; i < STARS; i++) {
            stars.getChildAt(i).setClickable(clickable);
        }
        sendFeedback.setEnabled(clickable && rating > 0);
    }

    /** The feedback is in: the stars, comment and send button give way to a thank-you. */
    public void onFeedbackSent() {
        stars.setVisibility(GONE);
        comment.setVisibility(GONE);
        sendFeedback.setVisibility(GONE);
        feedbackStatus.setText(R.string.finish_order_feedback_sent);
        feedbackStatus.setVisibility(VISIBLE);
    }

    /** The entered tips; 0 when there is no number. */
    public double getAwardAmount() {
        try {
            return Double.parseDouble(awardAmount.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /** Tells the screen the tips and the way picked to pay them: a card, the cashless account (named by its client) or Google Pay. */
    private void payTips() {
        hideKeyboard(awardAmount);
        if (tipsType == PaymentOptionsListView.PaymentType.CARD) {
            listener.onTipsPaymentConfirmed(getAwardAmount(), tipsCardId);
        } else if (tipsType == PaymentOptionsListView.PaymentType.CASHLESS) {
            ClientInfo client = ClientManager.getInstance().getClientInfo();
            listener.onCashlessTipsConfirmed(getAwardAmount(), client != null ? client.getName() : null);
        } else if (tipsType == PaymentOptionsListView.PaymentType.GP) {
            listener.onGooglePayTipsClick();
        }
    }

    /** A card was asked for from the award view and not yet looked for. */
    public boolean isWaitingForCard() {
        return waitingForCard;
    }

    public boolean isAwardViewShown() {
        return award.getVisibility() == VISIBLE;
    }

    public void hideAwardView() {
        hideKeyboard(awardAmount);
        waitingForCard = false;
        setDisplayMode(DisplayMode.COMPLETION);
        showView(this);
    }

    /** Drops the entered tips and goes back to the completion part. */
    public void cancelAward() {
        awardAmount.setText(null);
        hideAwardView();
        setAwardLinkClickable(true);
    }

    public void setAwardInProgress(boolean inProgress) {
        awardProgress.setVisibility(inProgress ? VISIBLE : GONE);
        awardAmount.setEnabled(!inProgress);
    }

    public void setActionButtonEnabled(boolean enabled) {
        awardPay.setEnabled(enabled);
    }

    public void setActionButtonInProgress(boolean inProgress) {
        awardPay.setText(inProgress ? R.string.finish_order_award_paying : R.string.finish_order_award_pay);
    }

    /** The tips are paid: back to the completion part, with a thank-you in place of the award link. */
    public void showAwardSuccess() {
        hideAwardView();
        awardLink.setVisibility(GONE);
        awardSuccess.setVisibility(VISIBLE);
    }

    public void setAwardLinkClickable(boolean clickable) {
        awardLink.setEnabled(clickable);
    }

    /** The order's item of the history: its media are listed, and open as the history's. */
    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        currentHistoryItem = item;
        setMediaItems(item.getMedia());
    }

    /** Lists the trip's media, one link (its url) each. */
    public void setMediaItems(List items) {
        mediaList.removeAllViews();
        for (Object item : items) {
            TextView link = new TextView(getContext());
            String url = String.valueOf(item);
            link.setText(url);
            link.setTextColor(getResources().getColor(R.color.accent, null));
            link.setOnClickListener(view -> {
                // a history item's media open with the item open again (MediaProvider holds them)
                if (currentHistoryItem != null) OrdersHistoryProvider.getInstance().setSelectedItem(currentHistoryItem);
                listener.onMediaClick(url, currentHistoryItem != null);
            });
            mediaList.addView(link);
        }
    }
}
