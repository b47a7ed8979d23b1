/*
 * Checks when RateAppManager asks for a rating and offers sharing. The rating depends on a
 * first-launch time, which the tests write into the "rate_app" preferences. Sharing depends on the
 * client set in ClientManager having a referral code.
 */
package rating;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import client.ClientManager;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/** When the finish screen asks for a rating and offers sharing. */
@RunWith(RobolectricTestRunner.class)
public class RateAppManagerTest {

    private final RateAppManager manager = RateAppManager.getInstance();

    private static void launchedDaysAgo(int days) {
        // commit writes synchronously, so the manager reads the new time at once. days * 24 * 60 *
        // 60 is int arithmetic and becomes long only when multiplied by 1000L.
        TaxophoneApplication.getApplication().getSharedPreferences("rate_app", Context.MODE_PRIVATE).edit()
                .putLong(RateAppManager.FIRST_LAUNCH, System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L).commit();
    }

    @Test
    public void asksForARatingFromTheThirdDayUntilTheClientDeclines() {
        // One day short of RATE_AFTER_DAYS, no rating is asked for.
        launchedDaysAgo(RateAppManager.RATE_AFTER_DAYS - 1);
        assertFalse(manager.shouldAskRate());
        launchedDaysAgo(RateAppManager.RATE_AFTER_DAYS);
        assertTrue(manager.shouldAskRate() && manager.isRateEnabled());

        manager.disableRateRequest();
        // Declining switches the rating request off.
        assertFalse(manager.isRateEnabled());
    }

    @Test
    public void offersSharingOnceToAClientWithACodeToShare() {
        ClientManager.getInstance().setClient(null, null);
        assertFalse(manager.isSharingEnabled());
        ClientManager.getInstance().setClient(ServerApi.GSON.fromJson("{\"id\": 5}", ClientInfo.class), "t");
        // A client without ref_code_for_sharing gets no sharing.
        assertFalse(manager.isSharingEnabled());
        ClientManager.getInstance().setClient(ServerApi.GSON.fromJson("{\"id\": 5, \"ref_code_for_sharing\": \"REF5\"}", ClientInfo.class), "t");
        assertTrue(manager.isSharingEnabled() && manager.shouldShowSharing());

        manager.setSharingShown();
        // Once shown, sharing is not offered again.
        assertFalse(manager.shouldShowSharing());
    }
}
