/*
 * Robolectric tests that place each order-screen view alone in a bare AppCompatActivity, attach a
 * listener built by Recorder as a dynamic proxy, and drive the view through clicks, drags and
 * setter calls. Each test then checks the recorded listener calls and arguments, the view's own
 * state and the text it shows. Views are searched by visible text, found by walking the view tree,
 * so a test breaks if a string resource changes or two views share a text. Two singletons are
 * shared between tests: the CrewsProvider crew list, replaced by reflection, and AppController's
 * current order. Both are reset before and after every test.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import controllers.AccelerationHelper;
import core.AppController;
import crews.CrewsProvider;
import dialogs.AccelerationHintDialog;
import dialogs.CancelOrderDialog;
import dialogs.ConfirmDialog;
import dialogs.OrderAbortedDialog;
import dialogs.OrdersListener;
import models.AddressType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.view.view.DisplayableView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import state.OrderState;
import states.ContainerState;
import states.OrderContentState;

/** The order screen's views, each driven as SelectCrewActivity drives it, with a recording listener. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenViewsTest {

    /** Records the listener's calls that tell it something (not its questions), and answers as told. */
    static class Recorder {
        /**
         * Names of the void listener methods in call order, so a test can assert an exact
         * sequence; questions (non-void methods) never appear here.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Arguments of the latest call per method name; a repeated call overwrites the earlier
         * arguments, so tests read the most recent ones.
         */
        final Map<String, Object[]> args = new HashMap<>();
        /**
         * Return values for question methods, keyed by method name; a test can change an answer
         * between two clicks to steer the view.
         */
        final Map<String, Object> answers = new HashMap<>();

        @SuppressWarnings("unchecked")
        <T> T as(Class<T> type) {
            // The proxy implements only the given listener interface, so one Recorder can serve
            // several interfaces at once and they share the same call list.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, arguments) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // equals compares proxy identity, and other Object methods such as hashCode
                    // and toString run on the Recorder itself, so the proxy can sit in collections
                    // without being recorded.
                    return method.getName().equals("equals") ? proxy == arguments[0] : method.invoke(this, arguments);
                }
                // Only void calls count as events; questions such as isOrderPending would
                // otherwise clutter the exact-sequence assertions.
                if (method.getReturnType() == void.class) {
                    calls.add(method.getName());
                    args.put(method.getName(), arguments);
                }
                Object answer = answers.get(method.getName());
                // A proxy must not return null for a primitive return type, so with no stored
                // answer a boolean question gets false and other primitives get a boxed int zero;
                // object-returning methods get null.
                return answer != null || !method.getReturnType().isPrimitive() ? answer
                        : method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
            });
        }

        /**
         * Counts every occurrence of the name in calls, e.g. two settles of the sheet give 2 for
         * their callback.
         */
        int count(String name) {
            int count = 0;
            for (String call : calls) if (call.equals(name)) count++;
            return count;
        }
    }

    /**
     * A fresh activity per test, so views from an earlier test never stay attached.
     */
    private AppCompatActivity host;
    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty
     * recorder.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so views added later are
        // attached to a resumed window.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // An empty crew offer and no current order, because both singletons outlive a single test.
        offer();
        AppController.getInstance().setCurrentOrder(null);
    }

    @After
    public void stop() {
        // The same reset after the test, so later test classes do not inherit crews or an order
        // from this one.
        offer();
        AppController.getInstance().setCurrentOrder(null);
    }

    /** The crews the taxi service offers, as if just loaded. */
    private static void offer(CrewInfo... crews) {
        // Overwrites the provider's private crews field, so views that read the provider see
        // exactly these crews without any loading.
        try {
            java.lang.reflect.Field loaded = CrewsProvider.class.getDeclaredField("crews");
            loaded.setAccessible(true);
            // A fresh ArrayList, because the fixed-size list from Arrays.asList would reject later
            // adds or removes by the provider.
            loaded.set(CrewsProvider.getInstance(), new ArrayList<>(Arrays.asList(crews)));
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field makes the test fail rather than run with stale crews.
            throw new AssertionError(e);
        }
    }

    private static CrewInfo crew(int id) {
        // Parses the crew with the app's own Gson setup, with id and crew_id equal; crew(2) parses
        // {"id": 2, "crew_id": 2}.
        return ServerApi.GSON.fromJson("{\"id\": " + id + ", \"crew_id\": " + id + "}", CrewInfo.class);
    }

    private <V extends View> V show(V view) {
        // setContentView replaces the previous content, and idling afterwards lets layout and any
        // posted work finish before assertions.
        host.setContentView(view);
        idle();
        return view;
    }

    private static void idle() {
        // Advances the paused main looper's clock by 500 ms and runs every task due by then; sheet
        // animations and posted callbacks are expected to finish within that window.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String text(int id) {
        return host.getString(id);
    }

    /**
     * Depth-first, parent before children, root included, so find returns the first match in this
     * order.
     */
    private static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Matches on the exact full text; buttons and edit fields match too, since both are TextViews;
     * returns null when nothing matches, which some tests assert on.
     */
    private TextView find(View root, String text) {
        for (TextView view : texts(root)) {
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    private TextView find(View root, int id) {
        // Resolves the string resource first, so tests keep working under another locale as long
        // as the texts stay distinct.
        return find(root, text(id));
    }

    private boolean shown(View view) {
        // A view counts as shown only if it and every ancestor are VISIBLE; the walk stops at the
        // first parent that is not a View, the window root.
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private static void touch(View view, int action, float y) {
        // A single-pointer event at x = 10 with the given y, stamped with the current uptime for
        // both down and event time.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool; dispatch has already finished with it.
        event.recycle();
    }

    private static void drag(View view, float from, float to) {
        // Down, a move to the midpoint, a move to the end and up; drag(header, 800, 400) goes 800
        // → 600 → 400, a 400 px swipe upward.
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, (from + to) / 2);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
    }

    // ---- the content sheet ----

    @Test
    public void theSheetFollowsTheFingerAndSettlesExpandedUpwardsAndCollapsedDownwards() {
        OrderContentView content = show(new OrderContentView(host));
        content.setListener(recorder.as(OrderContentView.Listener.class));
        // The first child acts as the drag handle; the drags are sent to it rather than to the
        // whole sheet.
        View header = content.getChildAt(0);

        // An upward swipe; during the gesture the listener gets exactly two dragging-state calls
        // and nothing else, and the sheet starts animating towards EXPANDED.
        drag(header, 800, 400);
        assertEquals(Arrays.asList("setMainContainerDraggingState", "setMainContainerDraggingState"), recorder.calls);
        assertEquals(ContainerState.EXPANDED, content.getAnimatingState());
        assertTrue(content.isExpanding());
        // The settle animation runs on the looper clock; idling finishes it, leaving the sheet at
        // translation 0 and reporting the opened panel once.
        idle();
        assertFalse(content.isExpanding());
        assertEquals(0f, content.getTranslationY(), 0f);
        assertEquals(1, recorder.count("onSlidePanelOpened"));

        drag(header, 400, 800);
        assertEquals(ContainerState.COLLAPSED, content.getAnimatingState());
        assertTrue(content.isCollapsing());
        idle();
        assertEquals(1, recorder.count("onRestoreOrderPanel"));

        // A locked sheet ignores the gesture entirely: no listener calls, and it stays collapsed.
        content.setLocked(true);
        recorder.calls.clear();
        drag(header, 800, 400);
        assertTrue(recorder.calls.isEmpty());
        assertEquals(ContainerState.COLLAPSED, content.getAnimatingState());
    }

    @Test
    public void theRouteIsEditedOnTheMapAndConfirmedWithTheScreensButton() {
        // The work copy is built from the current order, so one must exist before editing starts.
        AppController.getInstance().setCurrentOrder(new CreatedOrder());
        OrderContentView content = show(new OrderContentView(host));
        content.setListener(recorder.as(OrderContentView.Listener.class));
        content.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
        content.setAnimatingContainerState(ContainerState.STATUS);

        find(content, R.string.content_edit).performClick();
        assertTrue(content.isInEditMode());
        assertFalse(content.isOrderSaved());
        assertEquals(Arrays.asList("setTouchInterception", "showConfirmButton"), recorder.calls);
        // Element 0 is the show flag and element 1 is the Runnable that the confirm button would
        // run; the test runs it directly at the end.
        Object[] confirm = recorder.args.get("showConfirmButton");
        assertEquals(true, confirm[0]);

        find(content, R.string.content_change_arrival).performClick();
        assertTrue(content.isAddressPickingMode());
        assertTrue(content.isEditingAddresses());
        // Arguments are the address type being edited, the work copy itself (the same instance,
        // not a copy) and a Runnable signalling that picking has finished.
        Object[] edit = recorder.args.get("startOrderEdit");
        assertEquals(AddressType.ARRIVAL, edit[0]);
        assertSame(content.getUpdatedOrderWorkCopy(), edit[1]);
        assertTrue(recorder.calls.contains("hideOrderFooter"));
        ((Runnable) edit[2]).run();
        assertFalse(content.isAddressPickingMode());
        assertTrue(content.hasEditedAddresses());

        // Cleared so that the next assertion sees only what confirming causes: interception and
        // the confirm button first, then the update and the check.
        recorder.calls.clear();
        ((Runnable) confirm[1]).run();
        assertEquals(Arrays.asList("setTouchInterception", "showConfirmButton", "onOrderUpdated", "checkOrderUpdates"),
                recorder.calls);
        assertEquals(false, recorder.args.get("showConfirmButton")[0]);
        assertSame(content.getUpdatedOrderWorkCopy(), recorder.args.get("onOrderUpdated")[0]);
        assertFalse(content.isInEditMode());
        assertTrue(content.isOrderSaved());
        assertFalse(content.hasEditedAddresses());
    }

    @Test
    public void theOrderIsSentOnlyWithACrewPickedAndNoOrderPending() {
        OrderContentView content = show(new OrderContentView(host));
        content.setListener(recorder.as(OrderContentView.Listener.class));
        content.setOrderState(OrderContentState.SELECTING_AVAILABLE_CREW);
        TextView send = find(content, R.string.content_send_order);
        // With no crew chosen, the send button is disabled and the prompt to choose a crew is
        // shown.
        assertFalse(send.isEnabled());
        assertNotNull(find(content, R.string.content_choose_crew));

        content.setListItemSelected(true);
        content.updateSelection();
        assertTrue(send.isEnabled());
        assertNotNull(find(content, R.string.content_crew_picked));

        // While the listener says an order is pending, a click sends nothing; after the answer
        // changes to false, the same click sends once.
        recorder.answers.put("isOrderPending", true);
        send.performClick();
        assertEquals(0, recorder.count("onSendOrderClick"));
        recorder.answers.put("isOrderPending", false);
        send.performClick();
        assertEquals(1, recorder.count("onSendOrderClick"));

        content.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
        // The status text comes from asking the listener, so the answer is set before
        // refreshStatus; a later setStatusText replaces it with free text.
        recorder.answers.put("isWaitingForDriverConfirm", true);
        content.refreshStatus();
        assertNotNull(find(content, R.string.content_waiting_driver_confirm));
        content.setStatusText("Crew 7 is late");
        assertNotNull(find(content, "Crew 7 is late"));
    }

    @Test
    public void theSheetStaysFoldedWhileItsCostLoads() {
        OrderContentView content = show(new OrderContentView(host));
        content.setListener(recorder.as(OrderContentView.Listener.class));
        content.setCostLoading(true);
        // The same value twice produces one setPreliminaryMode call, so only changes reach the
        // listener; the later false is reported.
        content.setCostLoading(true);
        assertEquals(1, recorder.count("setPreliminaryMode"));
        assertEquals(true, recorder.args.get("setPreliminaryMode")[0]);
        content.setCostLoading(false);
        assertEquals(false, recorder.args.get("setPreliminaryMode")[0]);
        assertFalse(content.isCostLoading());
    }

    // ---- the status panel ----

    @Test
    public void theStatusActionFitsTheCrewAndGoesOnlyAfterTheConnectionCheck() {
        StatusView status = show(new StatusView(host));
        status.setListener(recorder.as(StatusView.Listener.class));
        assertTrue(status.isCancelMode());

        status.showAssignedState(true);
        assertTrue(status.isCallDriverMode());
        find(status, R.string.status_call_driver).performClick();
        assertEquals(Arrays.asList("checkConnection"), recorder.calls);
        // Element 0 is the success callback and element 1 the error callback; the action runs only
        // on success, and an error shows the no-connection message.
        Object[] check = recorder.args.get("checkConnection");
        ((StatusView.SuccessCallback) check[0]).onSuccess();
        assertEquals(1, recorder.count("onStatusActionRequested"));
        ((StatusView.ErrorCallback) check[1]).onError(new Exception("offline"));
        assertEquals(R.string.status_no_connection, recorder.args.get("showStatusMessage")[0]);

        // beside the call the client may cancel; once that is handled the call comes back
        find(status, R.string.status_cancel).performClick();
        // Tapping cancel switches the panel to cancel mode until resetMode brings back the call
        // action.
        assertTrue(status.isCancelMode());
        status.resetMode();
        assertTrue(status.isCallDriverMode());

        status.showAssignedState(false);
        // Without an assigned crew, the action becomes a call to the company instead of the
        // driver.
        assertTrue(status.isCallCompanyMode());
    }

    @Test
    public void withoutACrewTheStatusOffersToCloseTheOrderWithTheReason() {
        StatusView status = show(new StatusView(host));
        status.setListener(recorder.as(StatusView.Listener.class));
        TextView close = find(status, R.string.status_close);
        // The close button is hidden until the crew is reported unavailable, and clearState hides
        // it again.
        assertFalse(shown(close));

        status.showUnavailableState(false);
        assertTrue(shown(close));
        close.performClick();
        Object[] selected = recorder.args.get("onFooterButtonSelected");
        // The footer selection carries the CANCEL state together with a FailInfo whose messageId
        // names the reason.
        assertEquals(StatusView.ButtonState.CANCEL, selected[0]);
        assertEquals(R.string.status_crew_unavailable, ((StatusView.FailInfo) selected[1]).messageId);

        status.clearState();
        assertFalse(shown(close));
    }

    @Test
    public void theStatusDimsTheCrewWhileTheUpdateRunsAndBuzzesOnceWhenTheCrewArrives() {
        StatusView status = show(new StatusView(host));
        status.setListener(recorder.as(StatusView.Listener.class));
        status.setWaitForUpdateComplete(true);
        // Alpha false means the crew is dimmed while the update runs; the second false call adds
        // no further loading-finished callback.
        assertEquals(false, recorder.args.get("setCrewAlpha")[0]);
        status.setWaitForUpdateComplete(false);
        status.setWaitForUpdateComplete(false);
        assertEquals(true, recorder.args.get("setCrewAlpha")[0]);
        assertEquals(1, recorder.count("onLoadingFinished"));

        status.setArrivalState(true);
        // Arrival reported twice vibrates once, so repeated status updates do not buzz again.
        status.setArrivalState(true);
        assertEquals(1, recorder.count("vibrateDevice"));
        assertNotNull(find(status, R.string.status_crew_arrived));
    }

    // ---- the crew choice ----

    @Test
    public void aCrewIsPickedFromTheOfferAndTakenUnlessTheChoiceIsLocked() {
        CrewInfo first = crew(1);
        CrewInfo second = crew(2);
        // Offered before refresh, which reads the provider; the take button starts disabled and
        // the listener is told to disable confirmation once.
        offer(first, second);
        CrewListenerHost crews = show(new CrewListenerHost(host));
        crews.setListener(recorder.as(CrewListenerHost.Listener.class));
        crews.refresh();
        TextView take = find(crews, R.string.crew_list_pick);
        assertFalse(take.isEnabled());
        assertEquals(1, recorder.count("disableConfirmButton"));

        crews.setLocked(true);
        // Rows are found by the crew_list_item text formatted with 2; while locked, the tap is
        // ignored.
        find(crews, host.getString(R.string.crew_list_item, 2)).performClick();
        assertFalse(recorder.calls.contains("selectCrew"));
        crews.setLocked(false);
        find(crews, host.getString(R.string.crew_list_item, 2)).performClick();
        assertSame(second, recorder.args.get("selectCrew")[0]);
        // The exact sequence after a tap: selectCrew with the tapped crew, then the footer
        // enabled, then the map points reset.
        assertEquals(Arrays.asList("disableConfirmButton", "selectCrew", "setFooterEnabled", "resetMapPoints"), recorder.calls);
        assertTrue(take.isEnabled());
        take.performClick();
        assertEquals(1, recorder.count("onCrewPicked"));

        crews.showSelectedCrew();
        // After showSelectedCrew only the picked crew's row stays.
        assertNull(find(crews, host.getString(R.string.crew_list_item, 1)));
        // Refreshing with an offer that no longer has the picked crew disables taking it again.
        offer(first);
        crews.refresh();
        assertFalse(take.isEnabled());

        offer();
        crews.reset();
        // With no crews, the empty-list row becomes a retry that asks the listener to load crews.
        find(crews, R.string.crew_list_empty).performClick();
        assertEquals(1, recorder.count("loadCrews"));
    }

    // ---- the chat ----

    @Test
    public void theCrewsMessagesCountAsUnreadUntilTheChatOpens() {
        ChatView chat = show(new ChatView(host));
        chat.setListener(recorder.as(ChatView.Listener.class));
        // Two of the three messages are from the crew, so the unread count is 2; the client's own
        // message is shown through the chat_from_me format.
        chat.setMessages(Arrays.asList(message(true, "here"), message(false, "coming"), message(true, "waiting")));
        assertEquals(2, chat.getUnreadCount());
        assertNotNull(find(chat, host.getString(R.string.chat_from_me, "coming")));

        chat.setDisplayState(DisplayableView.DisplayState.VISIBLE);
        // Making the chat visible marks everything read.
        assertEquals(0, chat.getUnreadCount());
        chat.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        chat.setMessages(Arrays.asList(message(true, "here"), message(false, "coming"), message(true, "waiting"),
                message(true, "I'm leaving")));
        // Four messages now, three from the crew; only the one added since the chat was last seen
        // counts, so 1.
        assertEquals(1, chat.getUnreadCount());
        chat.open();
        assertEquals(0, chat.getUnreadCount());
        // Opening subscribes to the current order once and clears the count.
        assertEquals(1, recorder.count("subscribeToCurrentOrder"));

        chat.setInternetAvailable(false);
        assertEquals(View.VISIBLE, find(chat, R.string.chat_offline).getVisibility());
        find(chat, R.string.chat_close).performClick();
        assertEquals(1, recorder.count("closeChat"));
    }

    /**
     * Builds a chat message with only the sender flag and text set; other fields keep their
     * defaults.
     */
    private static CreatedOrder.ChatMessage message(boolean fromCrew, String text) {
        CreatedOrder.ChatMessage message = new CreatedOrder.ChatMessage();
        message.fromCrew = fromCrew;
        message.text = text;
        return message;
    }

    // ---- the cancel panel, the auction panel, the drivers' list, the map header ----

    @Test
    public void theCancelPanelAsksAboutItsStateAndReportsTheCancellation() {
        CrewDisplayView cancel = show(new CrewDisplayView(host));
        cancel.setListener(recorder.as(CrewDisplayView.Listener.class));
        cancel.setDisplayState(DisplayableView.DisplayState.VISIBLE);
        cancel.setCancelState(OrderState.AUTO_SEARCH_CANCELED);
        // The AUTO_SEARCH_CANCELED state shows the auto-search question.
        assertNotNull(find(cancel, R.string.cancel_panel_auto_search_question));

        TextView confirm = find(cancel, R.string.cancel_panel_confirm);
        confirm.performClick();
        // Confirming disables the footer before handling the cancel, then shows the cancelling
        // text and disables confirm against a second tap.
        assertEquals(Arrays.asList("disableFooterButton", "handleCancel"), recorder.calls);
        assertNotNull(find(cancel, R.string.cancel_panel_cancelling));
        assertFalse(confirm.isEnabled());

        // A new cancel state re-enables confirm and switches to the order question.
        cancel.setCancelState(OrderState.ORDER_CANCELED);
        assertNotNull(find(cancel, R.string.cancel_panel_order_question));
        assertTrue(confirm.isEnabled());
        find(cancel, R.string.cancel_panel_keep).performClick();
        // Keeping the order hides the panel: state HIDDEN, visibility GONE, and one onPanelHidden.
        assertEquals(DisplayableView.DisplayState.HIDDEN, cancel.getDisplayState());
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals(1, recorder.count("onPanelHidden"));
    }

    @Test
    public void theRaiseWaitsForTheAuctionsStateAndAFailedChangeIsShown() {
        DisplayableView auction = show(new DisplayableView(host));
        auction.setDisplayState(DisplayableView.DisplayState.VISIBLE);
        // The raise button is found by the auction_accelerate text formatted with 50.
        TextView raise = find(auction, host.getString(R.string.auction_accelerate, 50));
        auction.showError(new Exception("refused"));
        assertTrue(shown(find(auction, R.string.auction_update_error)));

        // While listening for order-state updates, a started auction with a pending state request
        // keeps the raise disabled until refresh brings the state.
        auction.setListenOrderStateUpdate(true);
        auction.startAuction();
        auction.requestAuctionState();
        assertFalse(raise.isEnabled());
        auction.refresh();
        assertTrue(raise.isEnabled());
        assertNotNull(find(auction, R.string.auction_running));

        // Tapping the running label collapses the panel and hides the raise; reset expands it
        // again and sets the last acceleration value back to 0.
        find(auction, R.string.auction_running).performClick();
        assertTrue(auction.isCollapsed());
        assertFalse(shown(raise));
        auction.reset();
        assertFalse(auction.isCollapsed());
        assertEquals(0.0, auction.getLastAccelerationValue(), 0);
    }

    @Test
    public void aDriverIsAskedAtTheClientsPriceAndIsTheAcceptedCrewOnceAsked() {
        // An order whose single offer is parsed from JSON; that offer object is what the view
        // should later report as accepted.
        CreatedOrder order = ServerApi.GSON.fromJson("{\"offers\":[{\"crew_id\":5}]}", CreatedOrder.class);
        AppController.getInstance().setCurrentOrder(order);
        CrewInfo crew = order.getOffers().get(0);
        SlideView slide = show(new SlideView(host));
        slide.setListener(recorder.as(SlideView.Listener.class));
        // Collapsing a closed slide returns false; after it has been opened it returns true.
        assertFalse(slide.collapse());

        find(slide, R.string.auction_list_title).performClick();
        assertTrue(slide.isOpened());
        TextView row = find(slide, host.getString(R.string.crew_list_item, 1));
        // Without a price entered, tapping the driver's row sends no price selection.
        row.performClick();
        assertFalse(recorder.calls.contains("onAuctionCostSelected"));

        // Types 350 into every edit field on the slide; the next tap reports 350 as an int.
        for (TextView view : texts(slide)) if (view instanceof EditText) view.setText("350");
        row.performClick();
        assertEquals(350, recorder.args.get("onAuctionCostSelected")[0]);
        assertNull(slide.getAcceptedCrew());
        // Only after the request is marked is the offer's crew the accepted one, and the
        // asked-driver text names its row label.
        slide.markCrewRequested(0L);
        assertSame(crew, slide.getAcceptedCrew());
        assertNotNull(find(slide, host.getString(R.string.auction_crew_asked, host.getString(R.string.crew_list_item, 1))));

        assertTrue(slide.collapse());
        assertFalse(slide.isOpened());
    }

    @Test
    public void theMapHeaderShowsThePointAndWaitsForTheClientsPlace() {
        ClickListenerHost header = show(new ClickListenerHost(host));
        header.setListener(recorder.as(ClickListenerHost.Listener.class));
        assertNotNull(find(header, R.string.map_header_no_point));
        assertFalse(find(header, R.string.map_header_finish).isEnabled());

        find(header, R.string.map_header_locate_me).performClick();
        // The locate request goes to the listener; leaving location mode then shows the locating
        // text until a location arrives.
        header.setLocationMode(false);
        assertEquals(1, recorder.count("onLocateRequested"));
        assertNotNull(find(header, R.string.map_header_locating));
        // A Location with an empty provider name; only latitude and longitude matter here.
        Location location = new Location("");
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        header.setLocation(location);
        // Coordinates are shown with five decimals: 55.75 becomes "55.75000".
        assertNotNull(find(header, "55.75000, 37.62000"));

        // In DRIVER_LOCATION mode the header, once refreshed, offers to locate the driver; info
        // and back each reach the listener once.
        header.setWorkMode(ClickListenerHost.WorkMode.DRIVER_LOCATION);
        header.refresh();
        assertNotNull(find(header, R.string.map_header_locate_driver));
        find(header, R.string.map_header_info).performClick();
        find(header, R.string.map_header_back).performClick();
        assertEquals(1, recorder.count("showInfoDialog"));
        assertEquals(1, recorder.count("closeMyLocation"));
    }

    @Test
    public void theFooterButtonStrikesThePriceWithoutTheDiscountAndFadesWhenDisabled() {
        // Null is passed as the second constructor argument.
        FooterButtonView footer = show(new FooterButtonView(host, null));
        footer.setText("Pay 380");
        footer.setWithoutDiscountPrice("~500");
        TextView old = find(footer, "~500");
        assertTrue(shown(old));
        // The price without the discount is struck through; setting it to null hides it again.
        assertTrue((old.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        footer.setWithoutDiscountPrice(null);
        assertFalse(shown(old));
        footer.setEnabled(false);
        // A disabled footer fades to half opacity.
        assertEquals(0.5f, footer.getAlpha(), 0f);
    }

    // ---- the dialogs ----

    @Test
    public void theDialogsTellTheScreenTheClientsAnswer() {
        Recorder hint = new Recorder();
        // The hint dialog reports to a separate recorder through OrdersListener.Callback; the
        // positive button sets the static acceleration state to ACCELERATION_USED and sends one
        // state callback.
        AccelerationHintDialog acceleration = new AccelerationHintDialog(new AccelerationHintDialog.Params(50));
        acceleration.setListener(hint.as(OrdersListener.Callback.class));
        acceleration.display(host.getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AccelerationHelper.AccelerationState.ACCELERATION_USED, AccelerationHelper.getState());
        assertEquals(Arrays.asList("onAccelerationState"), hint.calls);

        // The negative button of the cost confirmation reports only onDecline.
        new ConfirmDialog(420, recorder.as(ConfirmDialog.Listener.class)).show(host.getSupportFragmentManager(), "COST");
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("onDecline"), recorder.calls);

        List<String> closed = new ArrayList<>();
        OrderAbortedDialog aborted = new OrderAbortedDialog();
        aborted.setReason("The driver's car broke down");
        aborted.setOnCloseListener(() -> closed.add("aborted"));
        aborted.show(host.getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
        idle();
        // The reason is shown in the alert's standard message view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
        assertEquals("The driver's car broke down",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        CancelOrderDialog cancelled = new CancelOrderDialog();
        cancelled.setCallback(() -> closed.add("cancelled"));
        cancelled.show(host.getSupportFragmentManager(), "ORDER_CANCEL_DIALOG_TAG");
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // Both dialogs ran their close callbacks on the positive button, in the order they were
        // shown.
        assertEquals(Arrays.asList("aborted", "cancelled"), closed);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void theWorkCopyIsTheCurrentOrdersUntilTheEditsAreDropped() {
        CreatedOrder order = new CreatedOrder();
        AppController.getInstance().setCurrentOrder(order);
        // Never attached to the activity; the work copy does not need the view to be shown.
        OrderContentView content = new OrderContentView(host);
        UpdatedOrder copy = content.getUpdatedOrderWorkCopy();
        // The work copy is built once and then returned as the same instance on every call.
        assertSame(copy, content.getUpdatedOrderWorkCopy());
        content.restoreOrder();
        assertNotNull(content.getUpdatedOrderWorkCopy());
        // restoreOrder drops the edits: the next call builds a new copy, and it is never null.
        assertFalse(copy == content.getUpdatedOrderWorkCopy());
    }
}
