package dialogs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The dialogs the main screen opens, shown in a plain host activity and answered by pressing their buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenDialogsTest {

    private FragmentActivity activity;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void host() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private AlertDialog shown() {
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        shown().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void showMailError(MailErrorDialog.ErrorType type) {
        MailErrorDialog dialog = new MailErrorDialog(type);
        dialog.setListener((back, received) -> heard.add("back " + back + ", received " + received));
        dialog.showDialog(activity.getSupportFragmentManager(), null, activity);
    }

    @Test
    public void mailErrorDialogSendsTheClientToTheProfileOrRetriesTheInvoice() {
        showMailError(MailErrorDialog.ErrorType.NO_MAIL_ERROR);
        press(DialogInterface.BUTTON_POSITIVE);
        showMailError(MailErrorDialog.ErrorType.REQUEST_ERROR);
        press(DialogInterface.BUTTON_POSITIVE);
        showMailError(MailErrorDialog.ErrorType.REQUEST_SUCCESS);
        assertEquals("only closes", View.GONE, shown().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("back false, received true", "back true, received false", "back false, received false"), heard);

        activity.finish();
        showMailError(MailErrorDialog.ErrorType.NO_MAIL_ERROR);
        shadowOf(getMainLooper()).idle();
        assertTrue("not shown over a finishing screen", activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
