/*
 * Shows the main screen's dialogs in a FragmentActivity built by Robolectric and answers them by
 * clicking their buttons or list items. Listener callbacks are written to heard, so each test can
 * check what was reported and in what order. shown runs the main looper before it reads
 * ShadowDialog's latest dialog, and press runs it again after the click, so every step acts on the
 * dialog the step before it opened.
 */
package dialogs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.idleUntil;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import roadevents.RoadEventsManager;
import roadevents.RoadEventsStore;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.SignedIn;
import server.TaxiServer;

/** The dialogs the main screen opens, shown in a plain host activity and answered by pressing their buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenDialogsTest {

    private TaxiServer server;
    private FragmentActivity activity;
    /**
     * Collects callbacks across every dialog shown within one test, in the order they arrive.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void host() throws Exception {
        server = SignedIn.startServer();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }


    private AlertDialog shown() {
        // A dialog fragment is added through a transaction posted to the main looper, so without
        // this idle the latest dialog could still be the previous one.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        // The cast assumes the view with this id is a TextView.
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    private void press(int button) {
        shown().getButton(button).performClick();
        // Lets the dismissal and the listener run before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    private void showMailError(MailErrorDialog.ErrorType type) {
        MailErrorDialog dialog = new MailErrorDialog(type);
        // Records both flags of each answer, so the three dialog types can be told apart in heard.
        dialog.setListener((retry, openProfile) -> heard.add("retry " + retry + ", openProfile " + openProfile));
        dialog.showDialog(activity.getSupportFragmentManager(), null, activity);
    }

    @Test
    public void mailErrorDialogSendsTheClientToTheProfileOrRetriesTheInvoice() {
        showMailError(MailErrorDialog.ErrorType.NO_MAIL_ERROR);
        // With no mail address set, the positive button sends the client to the profile.
        press(DialogInterface.BUTTON_POSITIVE);
        showMailError(MailErrorDialog.ErrorType.REQUEST_ERROR);
        // After a failed request, the positive button retries.
        press(DialogInterface.BUTTON_POSITIVE);
        showMailError(MailErrorDialog.ErrorType.REQUEST_SUCCESS);
        assertEquals("only closes", View.GONE, shown().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // The negative button reports both flags false.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("retry false, openProfile true", "retry true, openProfile false", "retry false, openProfile false"), heard);

        activity.finish();
        // After finish, showing the dialog must add no fragment.
        showMailError(MailErrorDialog.ErrorType.NO_MAIL_ERROR);
        shadowOf(getMainLooper()).idle();
        assertTrue("not shown over a finishing screen", activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void crewCardShowsTheCrewAndTellsWhenItCloses() {
        OrdersListener card = new OrdersListener();
        card.setListener(() -> heard.add("closed"));
        // Gson's fromJson reads unquoted names and single-quoted strings, so this shorter JSON
        // form parses.
        card.setCrew(ServerApi.GSON.fromJson("{id: 12, driver_phone: '+79120000012'}", CrewInfo.class));
        card.show(activity.getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
        // The title is the crew_dialog_title text formatted with crew id 12.
        assertEquals(activity.getString(ru.zenrenix.taxophone.R.string.crew_dialog_title, 12), text(shown(), androidx.appcompat.R.id.alertTitle));
        assertTrue(card.isDialogShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("closed"), heard);
    }

    @Test
    public void longPressDialogMarksARoadEventThatTheEventDialogThenShows() {
        RoadEventsManager.getInstance().load(ServerApi.GSON.fromJson("{id: 'omsk'}", CityInfo.class));
        // load works in the background, so the test waits until the manager reports it is enabled
        // before going on.
        idleUntil(() -> RoadEventsManager.getInstance().isEnabled());
        CrewTypesListener marking = new CrewTypesListener();
        marking.setListener(new CrewTypesListener.Callback() {
            @Override
            public void onMapRefreshRequested() {
                heard.add("refresh the map");
            }
        });
        marking.setPosition(new MapGeoPosition(54.98, 73.37));
        marking.showDialog(activity.getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", activity);
        android.widget.ListView types = shown().getListView();
        // Clicks the type at position 1 of the list, which the assertions below show to be
        // road_works.
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        // The map refresh comes after the new event has been saved, so waiting for it makes the
        // event safe to read.
        idleUntil(() -> heard.contains("refresh the map"));
        // The newly marked event is the last one in the store.
        RoadEvent event = RoadEventsStore.getInstance().getRoadEvents().get(RoadEventsStore.getInstance().getRoadEvents().size() - 1);
        assertEquals("road_works", event.getType());
        assertEquals(54.98, event.getLatitude(), 1e-9);

        RoadEventDialog view = new RoadEventDialog();
        view.setRoadEvent(event);
        view.showDialog(activity.getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", activity);
        // The event dialog shows the event's type as its message.
        assertEquals("road_works", text(shown(), android.R.id.message));
    }
}
