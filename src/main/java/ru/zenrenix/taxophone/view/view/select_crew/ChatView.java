package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.view.DisplayableView;

/**
 * The order's chat with the crew: the messages, oldest first, and a field to write one. A message
 * goes to the taxi service, which answers with the chat as it stands; without a connection it
 * waits and goes when the connection is back. The crew's messages that came while the chat was
 * closed count as unread until it opens. Its statics tell other views whether the soft keyboard
 * is up.
 */
public class ChatView extends DisplayableView {

    /** The screen's height in px. */
    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    /** A view this much shorter than the screen, in px, has the keyboard below it. */
    public static int keyboardHeightThreshold = (int) (150 * Resources.getSystem().getDisplayMetrics().density);

    public enum WorkMode {
        STATE
    }

    /** Told when the client closes the chat, and when the chat opens. */
    public interface Listener {
        void closeChat();

        boolean isAuctionListOpened();

        void showChatAfterDelay();

        void showChatEditField();

        void subscribeToCurrentOrder();
    }

    private LinearLayout messagesView;
    private ScrollView scrollView;
    private TextView crewView;
    private TextView offlineView;
    private EditText inputView;
    private Listener listener;
    private WorkMode workMode = WorkMode.STATE;
    private List<CreatedOrder.ChatMessage> messages = new ArrayList<>();
    private CreatedOrder createdOrder;
    private boolean internetAvailable = true;
    private int seenCrewMessages;
    private final Deque<String> unsent = new ArrayDeque<>();
    private Disposable sending;

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(context);
        crewView = new TextView(context);
        crewView.setText(R.string.chat_title);
        Button closeButton = new Button(context);
        closeButton.setText(R.string.chat_close);
        closeButton.setOnClickListener(tapped -> {
            if (listener != null) listener.closeChat();
        });
        header.addView(crewView);
        header.addView(closeButton);
        scrollView = new ScrollView(context);
        messagesView = new LinearLayout(context);
        messagesView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(messagesView);
        offlineView = new TextView(context);
        offlineView.setText(R.string.chat_offline);
        offlineView.setVisibility(GONE);
        LinearLayout inputLine = new LinearLayout(context);
        inputView = new EditText(context);
        inputView.setHint(R.string.chat_hint);
        Button sendButton = new Button(context);
        sendButton.setText(R.string.chat_send);
        sendButton.setOnClickListener(tapped -> send());
        inputLine.addView(inputView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        inputLine.addView(sendButton);
        column.addView(header);
        column.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(offlineView);
        column.addView(inputLine);
        addView(column);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /** The order the chat belongs to. */
    public void setCreatedOrder(CreatedOrder order) {
        createdOrder = order;
    }

    public void setCrewInfo(CrewInfo crew) {
        crewView.setText(crew == null ? R.string.chat_title : R.string.chat_title_crew);
    }

    /** The chat as the taxi service has it, oldest first. */
    public void setMessages(List<CreatedOrder.ChatMessage> chat) {
        messages = chat == null ? new ArrayList<>() : new ArrayList<>(chat);
        if (getDisplayState() == DisplayState.VISIBLE) {
            seenCrewMessages = crewMessages();
        }
        messagesView.removeAllViews();
        for (CreatedOrder.ChatMessage message : messages) {
            TextView line = new TextView(getContext());
            line.setText(getResources().getString(message.fromCrew ? R.string.chat_from_crew : R.string.chat_from_me, message.text));
            messagesView.addView(line);
        }
        scrollView.post(() -> scrollView.fullScroll(FOCUS_DOWN));
    }

    /** The crew's messages that came while the chat was closed; none while it is open. */
    public int getUnreadCount() {
        return getDisplayState() == DisplayState.VISIBLE ? 0 : Math.max(0, crewMessages() - seenCrewMessages);
    }

    /** Opens the chat: its messages count as read, and the screen follows the order meanwhile. */
    public void open() {
        seenCrewMessages = crewMessages();
        if (listener != null) listener.subscribeToCurrentOrder();
    }

    @Override
    public void setDisplayState(DisplayState state) {
        super.setDisplayState(state);
        if (state == DisplayState.VISIBLE) {
            seenCrewMessages = crewMessages();
        }
    }

    /** Without a connection the messages wait; with it they go. */
    public void setInternetAvailable(boolean available) {
        internetAvailable = available;
        offlineView.setVisibility(available ? GONE : VISIBLE);
    }

    /** Sends the messages that waited for the connection. */
    public void reloadMessages() {
        if (internetAvailable && !unsent.isEmpty() && (sending == null || sending.isDisposed())) {
            post(unsent.poll());
        }
    }

    public void release() {
        listener = null;
        if (sending != null) sending.dispose();
    }

    private int crewMessages() {
        int count = 0;
        for (CreatedOrder.ChatMessage message : messages) {
            if (message.fromCrew) count++;
        }
        return count;
    }

    private void send() {
        String text = inputView.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        inputView.setText(null);
        if (!internetAvailable || createdOrder == null || sending != null && !sending.isDisposed()) {
            unsent.add(text);
            return;
        }
        post(text);
    }

    /** The message to the service; on failure it waits for the next {@link #reloadMessages}. */
    private void post(String text) {
        Map<String, Object> body = Map.of("order_id", createdOrder.getOrderId(), "text", text);
        sending = Single.fromCallable(() -> ServerApi.post("/orders/chat", body, CreatedOrder.ChatMessage[].class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chat -> {
                    setMessages(Arrays.asList(chat));
                    reloadMessages();
                }, error -> {
                    unsent.addFirst(text);
                    offlineView.setVisibility(VISIBLE);
                });
    }
}
